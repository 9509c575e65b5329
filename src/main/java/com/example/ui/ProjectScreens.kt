/*
 * Three Compose screens for projects (a filtered list, a details page and an add/edit form) read
 * the view model's flows with collectAsState, so they recompose on each emission. Details and the
 * form find their project by id in allProjectsWithStatsGlobal. Write and delete controls appear
 * only when canWrite or canDelete allow them. Saves and deletes navigate back from their
 * completion callbacks.
 */
package com.example.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
fun ProjectsListScreen(viewModel: FaiiyaViewModel) {
    // No filtering happens here: the typed search and category reach the view model through the
    // two flows set below, and the screen draws whatever this flow emits.
    val projects by viewModel.projectsWithStatsExposed.collectAsState()
    val query by viewModel.projectSearchQuery.collectAsState()
    val category by viewModel.projectCategoryFilter.collectAsState()
    FaiiyaScreen(viewModel, "Projects") {
        item { Field("Search projects", query) { viewModel.projectSearchQuery.value = it } }
        item { Field("Category", category) { viewModel.projectCategoryFilter.value = it } }
        if (viewModel.canWrite()) {
            item { Button(onClick = { viewModel.navigateTo(Screen.AddEditProject()) }, Modifier.fillMaxWidth()) { Text("Add project") } }
        }
        projects.forEach { p ->
            row(p.project.projectName, "Paid ${money(p.totalPaid)} of ${money(p.project.targetAmount)}",
                onClick = { viewModel.navigateTo(Screen.ProjectDetails(p.project.projectId)) }) {
                LinearProgressIndicator(progress = { p.progressPercentage }, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
fun ProjectDetailsScreen(viewModel: FaiiyaViewModel, projectId: String) {
    // Looked up in the unfiltered global list, so the page still finds its project when the list
    // screen's search or category would hide it.
    val all by viewModel.allProjectsWithStatsGlobal.collectAsState()
    // Keyed on projectId so recompositions reuse one flow instead of calling getPledgersForProject
    // again and restarting collection; the list is empty until the first emission.
    val pledgers by remember(projectId) { viewModel.getPledgersForProject(projectId) }.collectAsState(emptyList())
    val payments by remember(projectId) { viewModel.getPaymentsForProject(projectId) }.collectAsState(emptyList())
    val stats = all.find { it.project.projectId == projectId }
    FaiiyaScreen(viewModel, stats?.project?.projectName ?: "Project") {
        // stats is null until the global list holds this id, for example before loading or after a
        // delete; then only the fallback title is drawn.
        if (stats == null) return@FaiiyaScreen
        // Progress truncates after scaling: 500 paid of a 5,000 target gives 0.1, shown as 10%,
        // and 0.999 would show 99%.
        figures(
            "Description" to stats.project.description,
            "Target" to money(stats.project.targetAmount),
            "Pledged" to money(stats.totalPledged),
            "Paid" to money(stats.totalPaid),
            "Outstanding" to money(stats.outstanding),
            "Progress" to "${(stats.progressPercentage * 100).toInt()}%",
            "Pledgers" to stats.pledgerCount.toString(),
            "Cash received" to money(stats.cashReceived),
            "Transfer received" to money(stats.transferReceived),
            "Disbursed" to money(stats.totalDisbursed),
            "Money on the ground" to money(stats.moneyOnGround)
        )
        if (viewModel.canWrite()) {
            navButtons(
                viewModel,
                "Edit" to Screen.AddEditProject(projectId),
                "Add pledger" to Screen.AddPledger(projectId),
                "Record payment" to Screen.RecordPayment(preselectedProjectId = projectId),
                "Record disbursement" to Screen.RecordDisbursement(projectId)
            )
        }
        if (viewModel.canDelete()) {
            // navigateBack runs only from deleteProject's callback, so the screen is left only
            // once the delete reports back.
            item { DeleteButton("this project") { viewModel.deleteProject(projectId) { viewModel.navigateBack() } } }
        }
        heading("Pledgers")
        pledgers.forEach { p ->
            row(p.fullName, "Pledged ${money(p.pledgedAmount)}", onClick = { viewModel.navigateTo(Screen.PledgerDetails(p.pledgerId)) })
        }
        heading("Payments")
        paymentRows(payments)
    }
}

@Composable
fun AddEditProjectScreen(viewModel: FaiiyaViewModel, projectId: String?) {
    val all by viewModel.allProjectsWithStatsGlobal.collectAsState()
    val project = all.find { it.project.projectId == projectId }?.project
    // Keyed on whether the project was found: in edit mode the key flips to true once the global
    // list holds it, seeding the fields from stored values, and later emissions leave typed text
    // alone; in add mode the fields start empty.
    var name by remember(project != null) { mutableStateOf(project?.projectName ?: "") }
    var description by remember(project != null) { mutableStateOf(project?.description ?: "") }
    var target by remember(project != null) { mutableStateOf(project?.targetAmount?.toString() ?: "") }
    var message by remember { mutableStateOf<String?>(null) }
    FaiiyaScreen(viewModel, if (projectId == null) "Add project" else "Edit project") {
        item { Field("Project name", name) { name = it } }
        item { Field("Description", description) { description = it } }
        item { Field("Target amount", target, number = true) { target = it; message = null } }
        saveButton(viewModel, "Save") {
            // A null from amountOf stops the save; the error text it reports lands in message,
            // which status shows below.
            val amount = amountOf(target) { message = it } ?: return@saveButton
            if (project != null) {
                viewModel.updateProject(project.copy(projectName = name, description = description, targetAmount = amount)) { viewModel.navigateBack() }
            } else {
                viewModel.createProject(name, description, amount) { viewModel.navigateBack() }
            }
        }
        status(viewModel, message)
    }
}
