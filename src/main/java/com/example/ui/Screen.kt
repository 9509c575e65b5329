/*
 * Lists the fixed set of destinations the UI can show; screens without arguments are singleton
 * objects, while screens that need an id or optional preselection carry it as data-class fields,
 * so a when over Screen can be exhaustive.
 */
package com.example.ui

sealed class Screen {
    object Splash : Screen()
    object Login : Screen()
    object Register : Screen()
    object ForgotPassword : Screen()
    object Dashboard : Screen()
    data class ProjectDetails(val projectId: String) : Screen()
    data class AddEditProject(val projectId: String? = null) : Screen()
    object ProjectsList : Screen()
    data class PledgerDetails(val pledgerId: String) : Screen()
    data class AddPledger(val projectId: String) : Screen()
    object CashDeposit : Screen()
    object ManageOfficers : Screen()
    object Reports : Screen()
    object Profile : Screen()
    /**
     * Both preselections default to null, so this screen can also be opened without any context.
     */
    data class RecordPayment(
        val preselectedPledgerId: String? = null,
        val preselectedProjectId: String? = null
    ) : Screen()
    data class RecordDisbursement(
        val preselectedProjectId: String? = null
    ) : Screen()
}
