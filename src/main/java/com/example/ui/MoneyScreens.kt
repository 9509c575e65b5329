/*
 * The money screens: adding a pledger, a pledger's details, recording payments and disbursements,
 * and cash deposits. Each form keeps its fields as text in local state. On save it parses the
 * amount with amountOf, stops with a local message if that fails, then calls the view model and
 * navigates back only from the success callback. Pledger lookups go through allPledgersGlobal,
 * while the pick lists come from narrower flows. paymentRows and depositRows are shared with
 * ReportsScreen.
 */
package com.example.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.data.CashDeposit
import com.example.data.Payment

/**
 * One card per payment: the amount and method as the title, then the reference.
 */
fun LazyListScope.paymentRows(payments: List<Payment>) =
    payments.forEach { row("${money(it.amount)} by ${it.paymentMethod}", "Reference: ${it.referenceNumber}") }

fun LazyListScope.depositRows(deposits: List<CashDeposit>) =
    deposits.forEach { row("${money(it.amount)} at ${it.bankName}", "Reference: ${it.referenceNumber}") }

@Composable
fun AddPledgerScreen(viewModel: FaiiyaViewModel, projectId: String) {
    var fullName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var parish by remember { mutableStateOf("") }
    var pledged by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    FaiiyaScreen(viewModel, "Add pledger") {
        item { Field("Full name", fullName) { fullName = it } }
        item { Field("Phone", phone) { phone = it } }
        item { Field("Email", email) { email = it } }
        item { Field("Parish", parish) { parish = it } }
        item { Field("Pledged amount", pledged, number = true) { pledged = it; message = null } }
        saveButton(viewModel, "Save pledger") {
            // An amount that does not parse sets the message and returns from the save lambda, so
            // nothing reaches the view model.
            val amount = amountOf(pledged) { message = it } ?: return@saveButton
            // On success the form is popped first and the new pledger's details are opened, so the
            // details take this form's place and back returns to the screen before it.
            viewModel.addPledgerToProject(projectId, fullName, phone, email, parish, amount) { pledgerId ->
                viewModel.navigateBack()
                viewModel.navigateTo(Screen.PledgerDetails(pledgerId))
            }
        }
        status(viewModel, message)
    }
}

@Composable
fun PledgerDetailsScreen(viewModel: FaiiyaViewModel, pledgerId: String) {
    val pledgers by viewModel.allPledgersGlobal.collectAsState()
    // The flow is remembered per pledgerId, so recomposition reuses it. Until it emits, the list
    // is empty.
    val payments by remember(pledgerId) { viewModel.getPaymentsForPledger(pledgerId) }.collectAsState(emptyList())
    val pledger = pledgers.find { it.pledgerId == pledgerId }
    FaiiyaScreen(viewModel, pledger?.fullName ?: "Pledger") {
        // Until the pledger is found in allPledgersGlobal (for example, not yet loaded, or after
        // deletion), the title reads Pledger and the body stays empty.
        if (pledger == null) return@FaiiyaScreen
        figures(
            "Phone" to pledger.phone,
            "Email" to pledger.email,
            "Parish" to pledger.parish,
            "Pledged" to money(pledger.pledgedAmount),
            "Paid" to money(pledger.totalPaid),
            "Balance" to money(pledger.balance)
        )
        // Passes both ids, so RecordPaymentScreen hides its search and limits itself to this
        // pledger.
        if (viewModel.canWrite()) navButtons(viewModel, "Record payment" to Screen.RecordPayment(pledgerId, pledger.projectId))
        // Deletion navigates back only after the view model reports success.
        if (viewModel.canDelete()) item { DeleteButton("this pledger") { viewModel.deletePledger(pledgerId) { viewModel.navigateBack() } } }
        heading("Payments")
        paymentRows(payments)
    }
}

@Composable
fun RecordPaymentScreen(viewModel: FaiiyaViewModel, preselectedPledgerId: String?, preselectedProjectId: String?) {
    val all by viewModel.allPledgersGlobal.collectAsState()
    val found by viewModel.allPledgersFiltered.collectAsState()
    val query by viewModel.pledgerSearchQuery.collectAsState()
    // Starts as the preselected pledger and is replaced when a search row is tapped.
    var pledgerId by remember { mutableStateOf(preselectedPledgerId) }
    var amount by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("Cash") }
    var reference by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Looked up in the global list rather than the filtered one, so a chosen pledger stays shown
    // after the search text changes.
    val pledger = all.find { it.pledgerId == pledgerId }
    FaiiyaScreen(viewModel, "Record payment") {
        item { Text("Pledger: ${pledger?.fullName ?: "none chosen"}", color = textDark) }
        // The search is shown only when no pledger was preselected.
        if (preselectedPledgerId == null) {
            item { Field("Search pledgers", query) { viewModel.pledgerSearchQuery.value = it } }
            // When a project was preselected, results are narrowed to that project's pledgers.
            found.filter { preselectedProjectId == null || it.projectId == preselectedProjectId }.forEach { p ->
                row(p.fullName, "${p.parish} · balance ${money(p.balance)}", onClick = { pledgerId = p.pledgerId })
            }
        }
        item { Field("Amount", amount, number = true) { amount = it; message = null } }
        item { Choice(listOf("Cash", "Transfer"), method) { method = it } }
        item { Field("Reference", reference) { reference = it } }
        saveButton(viewModel, "Save payment") {
            val value = amountOf(amount) { message = it } ?: return@saveButton
            // Checks happen in order: the amount first, then the pledger. The project id is taken
            // from the chosen pledger, not from preselectedProjectId.
            if (pledger == null) message = "Choose a pledger"
            else viewModel.recordPayment(pledger.projectId, pledger.pledgerId, value, method, reference) { viewModel.navigateBack() }
        }
        status(viewModel, message)
    }
}

@Composable
fun RecordDisbursementScreen(viewModel: FaiiyaViewModel, preselectedProjectId: String?) {
    val all by viewModel.allProjectsWithStatsGlobal.collectAsState()
    val mine by viewModel.projectsWithStatsExposed.collectAsState()
    var projectId by remember { mutableStateOf(preselectedProjectId) }
    var amount by remember { mutableStateOf("") }
    var disbursedTo by remember { mutableStateOf("") }
    var method by remember { mutableStateOf("Cash") }
    var description by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // The chosen project is resolved from the global list, while the pick list below shows only
    // projectsWithStatsExposed.
    val project = all.find { it.project.projectId == projectId }?.project
    FaiiyaScreen(viewModel, "Record disbursement") {
        item { Text("Project: ${project?.projectName ?: "none chosen"}", color = textDark) }
        if (preselectedProjectId == null) {
            // Each row shows the project's money on the ground to guide the choice, and tapping a
            // row sets the project.
            mine.forEach { p -> row(p.project.projectName, "On the ground ${money(p.moneyOnGround)}", onClick = { projectId = p.project.projectId }) }
        }
        item { Field("Amount", amount, number = true) { amount = it; message = null } }
        item { Field("Disbursed to", disbursedTo) { disbursedTo = it } }
        item { Choice(listOf("Cash", "Transfer"), method) { method = it } }
        item { Field("Description", description) { description = it } }
        saveButton(viewModel, "Save disbursement") {
            val value = amountOf(amount) { message = it } ?: return@saveButton
            // As with payments, an invalid amount is reported before a missing project.
            if (project == null) message = "Choose a project"
            else viewModel.recordDisbursement(project.projectId, value, disbursedTo, method, description) { viewModel.navigateBack() }
        }
        status(viewModel, message)
    }
}

@Composable
fun CashDepositScreen(viewModel: FaiiyaViewModel) {
    val deposits by viewModel.allCashDepositsExposed.collectAsState()
    var amount by remember { mutableStateOf("") }
    var bank by remember { mutableStateOf("") }
    var reference by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    FaiiyaScreen(viewModel, "Cash deposits") {
        item { Field("Amount", amount, number = true) { amount = it; message = null } }
        item { Field("Bank", bank) { bank = it } }
        item { Field("Reference", reference) { reference = it } }
        saveButton(viewModel, "Save deposit") {
            val value = amountOf(amount) { message = it } ?: return@saveButton
            // A deposit belongs to no project, so only the amount, bank and reference are passed.
            viewModel.recordCashDeposit(value, bank, reference) { viewModel.navigateBack() }
        }
        status(viewModel, message)
        heading("Deposits")
        // The list below the form shows the same deposits as the Reports screen.
        depositRows(deposits)
    }
}
