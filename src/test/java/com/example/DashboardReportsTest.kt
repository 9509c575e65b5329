/*
 * Checks the dashboard summary and the Reports figures against worked totals, creating records
 * through the UI or straight through the view model and repository. Direct calls use project p1
 * and pledger none, which nothing here creates, yet their amounts still count, while records
 * created by another email stay out of this dashboard's totals.
 */
package com.example

import com.example.data.CashDeposit
import com.example.data.FaiiyaRepository
import com.example.data.Payment
import com.example.data.Pledger
import org.junit.Test

class DashboardReportsTest : AppTest() {
    @Test
    fun dashboardShowsTheActiveDashboardsSummary() {
        register("ann@example.com")
        addProject("Hall")
        click("Hall")
        addPledger("Ada", "2000")
        pay("500")
        // pay ends on the pledger's details, so three backs pass the project details and the
        // Projects list to reach the Dashboard.
        back(3)
        seen("Projects: 1")
        seen("Pledgers: 1")
        seen("Amount pledged: 2,000.00")
        seen("Amount paid: 500.00")
        seen("Outstanding: 1,500.00")
        // 500 paid of 2,000 pledged is 25.0%.
        seen("Fulfilment rate: 25.0%")
    }

    @Test
    fun reportsShowPaymentsDepositsAndDisbursements() {
        register("ann@example.com")
        addProject("Hall")
        click("Hall")
        addPledger("Ada", "2000")
        pay("1000", "Cash", "R-1")
        pay("400", "Transfer", "R-2")
        back(3)
        click("Cash deposits")
        type("Amount", "300")
        type("Bank", "First Bank")
        click("Save deposit")
        click("Record disbursement")
        click("Hall")
        type("Amount", "200")
        type("Disbursed to", "Builder")
        click("Save disbursement")
        click("Reports")
        seen("Cash received: 1,000.00")
        seen("Transfer received: 400.00")
        seen("Total deposited: 300.00")
        // The expected figures work out as: cash in hand 1,000 cash − 300 deposited − 200
        // disbursed = 500; transfer on the ground 400 + 300 deposited = 700; money on the ground
        // 1,400 paid − 200 disbursed = 1,200.
        seen("Cash in hand: 500.00")
        seen("Total disbursed: 200.00")
        seen("Transfer on the ground: 700.00")
        seen("Money on the ground: 1,200.00")
        seen("400.00 by Transfer")
        seen("200.00 to Builder")
        seen("300.00 at First Bank")
    }

    @Test
    fun summaryCountsOnlyTheActiveDashboardAndOtherMethodsInNeitherTotal() {
        register("ann@example.com")
        val me = "ann@example.com"
        // Another dashboard's records, written straight through the repository.
        val repository = FaiiyaRepository()
        repository.createPledger(Pledger(pledgedAmount = 9000.0, createdBy = "zed@example.com"), {}, {})
        repository.createPayment(Payment(amount = 900.0, paymentMethod = "Cash", createdBy = "zed@example.com"), {}, {})
        repository.createCashDeposit(CashDeposit(amount = 90.0, recordedBy = "zed@example.com"), {}, {})
        viewModel.addPledgerToProject("p1", "Ada", "", "", "", 2000.0) {}
        // The lowercase cash is still counted as cash received below.
        viewModel.recordPayment("p1", "none", 1000.0, "cash", "") {}
        viewModel.recordPayment("p1", "none", 400.0, "Transfer", "") {}
        // A cheque counts in amount paid, 1,500, but in neither cash nor transfer received.
        viewModel.recordPayment("p1", "none", 100.0, "Cheque", "") {}
        viewModel.recordCashDeposit(300.0, "Bank", "") {}
        viewModel.recordDisbursement("p1", 200.0, "Builder", "Cash", "") {}
        viewModel.recordDisbursement("p1", 100.0, "Mason", "Transfer", "") {}
        seen("Dashboard of $me")
        seen("Amount pledged: 2,000.00")
        seen("Amount paid: 1,500.00")
        seen("Fulfilment rate: 75.0%")
        click("Reports")
        seen("Cash received: 1,000.00")
        seen("Transfer received: 400.00")
        seen("Total deposited: 300.00")
        seen("Cash in hand: 500.00")
        // 400 transfer + 300 deposited − 100 disbursed by Transfer = 600, and 1,500 paid − 300
        // disbursed = 1,200 on the ground.
        seen("Transfer on the ground: 600.00")
        seen("Money on the ground: 1,200.00")
    }

    @Test
    fun balancesClampAtZeroAndNoPledgeGivesZeroRate() {
        register("ann@example.com")
        viewModel.recordPayment("p1", "none", 100.0, "Cash", "") {}
        viewModel.recordCashDeposit(500.0, "Bank", "") {}
        viewModel.recordDisbursement("p1", 1000.0, "Builder", "Transfer", "") {}
        // Nothing is pledged, so outstanding 0 − 100 clamps to 0 and the rate is 0.0%.
        seen("Outstanding: 0.00")
        seen("Fulfilment rate: 0.0%")
        click("Reports")
        // Cash in hand 100 − 500, transfer on the ground 500 − 1,000 and money on the ground 100 −
        // 1,000 all clamp to 0.
        seen("Cash in hand: 0.00")
        seen("Transfer on the ground: 0.00")
        seen("Money on the ground: 0.00")
    }
}
