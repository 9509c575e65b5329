/*
 * Project screens through the UI: search and category filtering, editing with a bad amount,
 * deleting, and the details figures with their clamps. twoProjects leaves Church Hall and School
 * Fees, whose descriptions hold the words the category field is given below.
 */
package com.example

import org.junit.Test

class ProjectsTest : AppTest() {
    private fun twoProjects() {
        register("ann@example.com")
        addProject("Church Hall", description = "building work")
        back()
        addProject("School Fees", description = "education fund")
    }

    @Test
    fun findAProjectBySearchAndByCategory() {
        twoProjects()
        // Search ignores case: hall finds Church Hall.
        type("Search projects", "hall")
        seen("Church Hall")
        gone("School Fees")
        type("Search projects", "")
        type("Category", "education")
        seen("School Fees")
        gone("Church Hall")
    }

    @Test
    fun categoryAndSearchApplyTogetherAndOnlyAllSkipsCategory() {
        twoProjects()
        // Lowercase all is taken as a category that matches nothing; only All, below, turns the
        // category filter off.
        type("Category", "all")
        gone("Church Hall")
        gone("School Fees")
        type("Category", "building")
        // Search and category must both match, so building with school shows nothing.
        type("Search projects", "school")
        gone("School Fees")
        gone("Church Hall")
        type("Search projects", "church")
        seen("Church Hall")
        type("Category", "All")
        type("Search projects", "")
        seen("Church Hall")
        seen("School Fees")
    }

    @Test
    fun editAProject() {
        register("ann@example.com")
        addProject("Hall", "1000")
        click("Hall")
        click("Edit")
        type("Project name", "New Hall")
        type("Target amount", "lots")
        click("Save")
        seen("Enter a valid amount")
        type("Target amount", "2000")
        click("Save")
        back()
        seen("New Hall")
        seen("Paid 0.00 of 2,000.00")
        gone("Hall")
    }

    @Test
    fun deleteAProject() {
        register("ann@example.com")
        addProject("Hall")
        click("Hall")
        click("Delete")
        click("Confirm")
        seen("Add project")
        gone("Hall")
    }

    @Test
    fun projectDetailsShowItsFigures() {
        register("ann@example.com")
        addProject("Hall", "5000", "roof")
        click("Hall")
        addPledger("Ada", "2000")
        pay("500", "Cash", "R-9")
        back()
        seen("Description: roof")
        seen("Pledged: 2,000.00")
        seen("Paid: 500.00")
        seen("Outstanding: 1,500.00")
        // 500 paid of a 5,000 target is 10%.
        seen("Progress: 10%")
        seen("Pledgers: 1")
        seen("Cash received: 500.00")
        seen("Ada")
        seen("500.00 by Cash")
    }

    @Test
    fun figuresClampAtZeroAndProgressAtFull() {
        register("ann@example.com")
        // A zero target shows 0% progress.
        addProject("Zero", "0")
        click("Zero")
        seen("Progress: 0%")
        back(2)
        addProject("Small", "200")
        click("Small")
        addPledger("Ada", "100")
        pay("300")
        back()
        click("Record disbursement")
        type("Amount", "500")
        click("Save disbursement")
        // Pledge 100 − 300 paid and 300 paid − 500 disbursed both clamp to 0, while 300 paid of a
        // 200 target caps progress at 100%.
        seen("Outstanding: 0.00")
        seen("Money on the ground: 0.00")
        seen("Progress: 100%")
        seen("Disbursed: 500.00")
    }
}
