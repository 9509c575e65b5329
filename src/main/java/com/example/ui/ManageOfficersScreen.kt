/*
 * Lets the user manage sharing and access from one list. There are four sections: sharing the
 * user's own dashboard with an officer at viewer or editor level, the shares others have given
 * this user, role assignments by email, and the user records. Each section collects its own
 * view-model flow, keeps its form in local state and calls the view model directly. A successful
 * share or role assignment clears its email field. Incoming shares are drawn by
 * ManageOfficersCardContent, which is given the share, whether its owner's dashboard is the active
 * one, the view model, the user's email state and the context.
 */
package com.example.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

@Composable
fun ManageOfficersScreen(viewModel: FaiiyaViewModel) {
    val context = LocalContext.current
    // Kept as the State object rather than unwrapped, because ManageOfficersCardContent takes it
    // in that form.
    val myEmail = viewModel.currentUserEmail.collectAsState()
    val active by viewModel.selectedDashboardEmail.collectAsState()
    val outgoing by viewModel.outgoingShares.collectAsState()
    val incoming by viewModel.incomingShares.collectAsState()
    val roles by viewModel.allAssignedRoles.collectAsState()
    val users by viewModel.allUsers.collectAsState()
    var shareEmail by remember { mutableStateOf("") }
    var accessLevel by remember { mutableStateOf("viewer") }
    var roleEmail by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("viewer") }
    FaiiyaScreen(viewModel, "Manage officers") {
        heading("Share my dashboard")
        item { Field("Officer email", shareEmail) { shareEmail = it; viewModel.clearAuthError() } }
        item { Choice(listOf("viewer", "editor"), accessLevel) { accessLevel = it } }
        // Only a successful share clears the email field. The chosen access level stays in place
        // for the next share.
        item { Button(onClick = { viewModel.shareDashboardWithUser(shareEmail, accessLevel) { shareEmail = "" } }, Modifier.fillMaxWidth()) { Text("Share") } }
        status(viewModel)
        outgoing.forEach { share ->
            val other = if (share.accessLevel == "editor") "viewer" else "editor"
            row(share.sharedWithEmail, "Access: ${share.accessLevel} · Status: ${share.status}") {
                // The row's trailing lambda fills its actions Row, so both buttons sit under the
                // share's two lines.
                TextButton(onClick = { viewModel.updateShareAccessLevel(share.shareId, other) {} }) { Text("Make $other") }
                TextButton(onClick = { viewModel.revokeShare(share.shareId) {} }) { Text("Revoke", color = errorRed) }
            }
        }
        heading("Shared with me")
        incoming.forEach { share ->
            item {
                Card(Modifier.fillMaxWidth()) {
                    // The flag is true when this share's owner is the dashboard being viewed,
                    // compared without regard to case. Content is called with the card content as
                    // receiver.
                    with(ManageOfficersCardContent(share, active.equals(share.ownerEmail, ignoreCase = true), viewModel, myEmail, context)) { Content() }
                }
            }
        }
        heading("Roles")
        // Unlike the share field, typing here does not clear authError.
        item { Field("Role email", roleEmail) { roleEmail = it } }
        item { Choice(listOf("admin", "editor", "viewer"), role) { role = it } }
        item { Button(onClick = { viewModel.assignRoleToEmail(roleEmail, role) { roleEmail = "" } }, Modifier.fillMaxWidth()) { Text("Assign role") } }
        roles.forEach { r ->
            row(r.email, "Role: ${r.role}") {
                // Role rows act by email, while the user rows below act by uid.
                TextButton(onClick = { viewModel.removeAssignedRole(r.email) {} }) { Text("Remove", color = errorRed) }
            }
        }
        heading("Users")
        users.forEach { u ->
            row(u.fullName, "${u.email} · ${u.role}") {
                TextButton(onClick = { viewModel.deleteUserRecord(u.uid) {} }) { Text("Delete", color = errorRed) }
            }
        }
    }
}
