/*
 * Two read-only views built on the view model's flows. The dashboard shows the financial summary,
 * links to the working screens, and the projects that others share with the user. Reports breaks
 * the same summary down by cash and transfer, then lists each payment, disbursement and cash
 * deposit. Neither screen does any arithmetic of its own: values are taken from the flows and only
 * formatted, amounts through money.
 */
package com.example.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

@Composable
fun DashboardScreen(viewModel: FaiiyaViewModel) {
    val active by viewModel.selectedDashboardEmail.collectAsState()
    val offline by viewModel.isOfflineMode.collectAsState()
    val summary by viewModel.financialSummary.collectAsState()
    val shared by viewModel.sharedProjectsWithStats.collectAsState()
    FaiiyaScreen(viewModel, "Dashboard") {
        item { Text("Dashboard of $active", color = textGray) }
        if (offline) item { Text("Offline mode", color = errorRed) }
        // fulfillmentRate is a Float percentage shown with one decimal, so 75f appears as 75.0%.
        figures(
            "Projects" to summary.totalProjects.toString(),
            "Pledgers" to summary.totalPledgers.toString(),
            "Amount pledged" to money(summary.totalAmountPledged),
            "Amount paid" to money(summary.totalAmountPaid),
            "Outstanding" to money(summary.totalOutstanding),
            "Fulfilment rate" to "%.1f%%".format(summary.fulfillmentRate)
        )
        // RecordPayment and RecordDisbursement are built with no arguments here. Their screens
        // show the pledger search or the project list only when the preselected id is null.
        navButtons(
            viewModel,
            "Projects" to Screen.ProjectsList,
            "Record payment" to Screen.RecordPayment(),
            "Record disbursement" to Screen.RecordDisbursement(),
            "Cash deposits" to Screen.CashDeposit,
            "Reports" to Screen.Reports,
            "Manage officers" to Screen.ManageOfficers,
            "Profile" to Screen.Profile
        )
        // The heading appears only when something is shared. Each shared project's card opens its
        // details by projectId and shows its owner and its paid total against the target.
        if (shared.isNotEmpty()) heading("Shared with me")
        shared.forEach { p ->
            row(p.project.projectName, "Owner: ${p.project.createdBy}", "Paid ${money(p.totalPaid)} of ${money(p.project.targetAmount)}",
                onClick = { viewModel.navigateTo(Screen.ProjectDetails(p.project.projectId)) })
        }
    }
}

@Composable
fun ReportsScreen(viewModel: FaiiyaViewModel) {
    val summary by viewModel.financialSummary.collectAsState()
    val payments by viewModel.allPaymentsExposed.collectAsState()
    val disbursements by viewModel.allDisbursementsExposed.collectAsState()
    val deposits by viewModel.allCashDepositsExposed.collectAsState()
    FaiiyaScreen(viewModel, "Reports") {
        // Every balance here is read from the summary as already computed, so changing how one is
        // derived means changing the summary, not this list.
        figures(
            "Cash received" to money(summary.cashReceived),
            "Transfer received" to money(summary.transferReceived),
            "Total deposited" to money(summary.totalDeposited),
            "Cash in hand" to money(summary.cashInHand),
            "Total disbursed" to money(summary.totalDisbursed),
            "Disbursed in cash" to money(summary.disbursedCash),
            "Disbursed by transfer" to money(summary.disbursedTransfer),
            "Cash on the ground" to money(summary.cashOnGround),
            "Transfer on the ground" to money(summary.transferOnGround),
            "Money on the ground" to money(summary.moneyOnGround)
        )
        heading("Payments")
        paymentRows(payments)
        heading("Disbursements")
        // Disbursements have no row helper in MoneyScreens, so their rows are built inline: amount
        // and recipient as the bold line, then method and description.
        disbursements.forEach { row("${money(it.amount)} to ${it.disbursedTo}", "${it.paymentMethod}: ${it.description}") }
        heading("Cash deposits")
        depositRows(deposits)
    }
}
