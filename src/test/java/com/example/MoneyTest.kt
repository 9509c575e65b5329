/*
 * Pledger and money flows through the UI: adding a pledger, payments online and offline, pledger
 * search on the payment form, deposits, disbursements and deletion. stored reads one field of a
 * pledger document from the Firestore instance named main, so a test can compare what was written
 * with what the screens show.
 */
package com.example

import com.example.data.FaiiyaRepository
import com.example.data.Pledger
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Test

class MoneyTest : AppTest() {
    /**
     * Takes the get task's result at once, expecting it to be complete; getDouble gives null for a
     * missing field.
     */
    private fun stored(pledgerId: String, field: String) = FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "main")
        .collection("pledgers").document(pledgerId).get().result.getDouble(field)

    private fun hallWithPledger(name: String = "Ada", pledged: String = "2000") {
        addProject("Hall")
        click("Hall")
        addPledger(name, pledged)
    }

    @Test
    fun addAPledgerAndSeeItsDetails() {
        register("ann@example.com")
        addProject("Hall")
        click("Hall")
        click("Add pledger")
        type("Full name", "Ada Obi")
        type("Phone", "0803")
        type("Email", "ada@example.com")
        type("Parish", "St Paul")
        type("Pledged amount", "2000")
        click("Save pledger")
        seen("Phone: 0803")
        seen("Email: ada@example.com")
        seen("Parish: St Paul")
        seen("Pledged: 2,000.00")
        // With nothing paid, the balance equals the pledge.
        seen("Balance: 2,000.00")
    }

    @Test
    fun paymentOnlineUpdatesThePledgerInATransaction() {
        register("ann@example.com")
        hallWithPledger()
        pay("500", "Transfer", "T-1")
        seen("Paid: 500.00")
        seen("Balance: 1,500.00")
        seen("500.00 by Transfer")
        val pledgerId = viewModel.allPledgersGlobal.value.single().pledgerId
        assertEquals(500.0, stored(pledgerId, "totalPaid"))
        // The pledger document itself is updated: 0 + 500 paid, and 2,000 − 500 balance.
        assertEquals(1500.0, stored(pledgerId, "balance"))
    }

    @Test
    fun transactionStartsFromTheStoredPledgerClampsAndWritesForAMissingOne() {
        register("ann@example.com")
        // Seeds pl1 straight in the repository with 600 of 1,000 already paid.
        FaiiyaRepository().updatePledger(Pledger(pledgerId = "pl1", pledgedAmount = 1000.0, totalPaid = 600.0, createdBy = "ann@example.com"), {}, {})
        viewModel.recordPayment("p1", "pl1", 500.0, "Cash", "") {}
        viewModel.recordPayment("p1", "ghost", 70.0, "Cash", "") {}
        // 600 stored + 500 = 1,100 paid, and 1,000 − 1,100 clamps the balance to 0; the payment
        // for the absent pledger ghost is still written and shows in Reports.
        assertEquals(1100.0, stored("pl1", "totalPaid"))
        assertEquals(0.0, stored("pl1", "balance"))
        click("Reports")
        seen("70.00 by Cash")
    }

    @Test
    fun paymentOfflineIsListedAtOnce() {
        type("Email", "olu@example.com")
        click("Continue offline")
        hallWithPledger()
        pay("300")
        back()
        seen("300.00 by Cash")
        // The screen shows 300 paid while the stored totalPaid stays 0 below, so this figure does
        // not come from that field.
        seen("Paid: 300.00")
        // The batch writes the payment alone.
        assertEquals(0.0, stored(viewModel.allPledgersGlobal.value.single().pledgerId, "totalPaid"))
    }

    @Test
    fun pledgerSearchByNamePhoneEmailOrParish() {
        register("ann@example.com")
        hallWithPledger("Ada")
        // Back to Hall's details, so the second pledger joins the same project.
        back()
        click("Add pledger")
        type("Full name", "Bayo")
        type("Phone", "0907")
        type("Email", "bayo@example.com")
        type("Parish", "St Mark")
        type("Pledged amount", "100")
        click("Save pledger")
        back(3)
        click("Record payment")
        // Phone, part of the email, lowercase parish and a name prefix each match Bayo alone.
        listOf("0907", "bayo@", "mark", "bay").forEach { query ->
            type("Search pledgers", query)
            seen("Bayo")
            gone("Ada")
        }
        click("Bayo")
        seen("Pledger: Bayo")
        type("Amount", "40")
        click("Save payment")
        click("Reports")
        seen("40.00 by Cash")
    }

    @Test
    fun depositAndDisbursementAreListedAndABadAmountIsNotRecorded() {
        register("ann@example.com")
        click("Cash deposits")
        type("Amount", "250")
        type("Bank", "First Bank")
        type("Reference", "D-1")
        click("Save deposit")
        click("Cash deposits")
        seen("250.00 at First Bank")
        back()
        addProject("Hall")
        click("Hall")
        click("Record disbursement")
        // The letter o makes the amount invalid.
        type("Amount", "1o0")
        click("Save disbursement")
        seen("Enter a valid amount")
        type("Amount", "100")
        click("Save disbursement")
        seen("Disbursed: 100.00")
    }

    @Test
    fun deleteAPledger() {
        register("ann@example.com")
        hallWithPledger()
        click("Delete")
        click("Confirm")
        seen("Pledgers: 0")
        gone("Ada")
    }
}
