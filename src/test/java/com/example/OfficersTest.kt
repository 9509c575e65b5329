package com.example

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Test

class OfficersTest : AppTest() {
    private fun switchAccount(email: String) {
        compose.runOnUiThread { viewModel.logoutUser() }
        register(email)
    }

    /** The owner shares with guest@example.com at [level]; the guest signs in and opens Manage officers. */
    private fun shareWithGuest(level: String) {
        register("own@example.com")
        addProject("Hall")
        back()
        click("Manage officers")
        type("Officer email", "guest@example.com")
        // Level names appear more than once on this screen; the share picker's comes first and the
        // role picker's last, as aFirstSignInTakesTheAssignedRole uses.
        compose.onAllNodesWithText(level).onFirst().performClick()
        click("Share")
        seen("Access: $level · Status: pending")
        switchAccount("guest@example.com")
        click("Manage officers")
        seen("own@example.com")
    }

    private fun acceptAndSwitchIn() {
        compose.onNodeWithContentDescription("Accept").performClick()
        click("ACTIVE IN")
        seen("EXIT ACTIVE")
        back()
        // With the shared dashboard active, the Dashboard is titled with the owner's email.
        seen("Dashboard of own@example.com")
    }

    @Test
    fun editorAcceptsSwitchesInWritesAndSwitchesBack() {
        shareWithGuest("editor")
        acceptAndSwitchIn()
        seen("Projects: 1")
        seen("Owner: own@example.com")
        addProject("Annex")
        seen("Annex")
        seen("Hall")
        back()
        click("Manage officers")
        click("EXIT ACTIVE")
        seen("ACTIVE IN")
        back()
        seen("Dashboard of guest@example.com")
        // Back on the guest's own dashboard, Hall and Annex are not counted.
        seen("Projects: 0")
    }

    @Test
    fun viewerIsRefusedWrites() {
        shareWithGuest("viewer")
        acceptAndSwitchIn()
        click("Projects")
        seen("Hall")
        gone("Add project")
        click("Hall")
        gone("Edit")
        gone("Delete")
        // A direct call that bypasses the hidden buttons; Projects: 1 at the end shows it added
        // nothing.
        compose.runOnUiThread { viewModel.createProject("Sneaky", "", 10.0) {} }
        back(2)
        click("Record payment")
        seen("View-only access to this dashboard")
        back()
        seen("Projects: 1")
    }

    @Test
    fun rejectAnInvitation() {
        shareWithGuest("viewer")
        compose.onNodeWithContentDescription("Reject").performClick()
        seen("REJECTED")
        gone("ACTIVE IN")
        back()
        gone("Shared with me")
    }

    @Test
    fun changeAShareLevelAndRevokeIt() {
        register("own@example.com")
        click("Manage officers")
        type("Officer email", "nobody")
        click("Share")
        seen("Invalid email address")
        type("Officer email", "guest@example.com")
        click("Share")
        click("Make editor")
        seen("Access: editor · Status: pending")
        click("Revoke")
        gone("guest@example.com")
    }

    @Test
    fun assignAndRemoveARole() {
        register("own@example.com")
        click("Manage officers")
        // Typed in mixed case, the email is listed in lowercase.
        type("Role email", "Clerk@Example.com")
        click("admin")
        click("Assign role")
        seen("clerk@example.com")
        seen("Role: admin")
        click("Remove")
        gone("clerk@example.com")
    }

    @Test
    fun aFirstSignInTakesTheAssignedRole() {
        register("own@example.com")
        click("Manage officers")
        type("Role email", "gina@example.com")
        compose.onAllNodesWithText("editor").onLast().performClick()
        click("Assign role")
        compose.runOnUiThread { viewModel.logoutUser() }
        // The first Google sign-in with this email takes the assigned role rather than viewer.
        googleSignIn("gina@example.com")
        click("Profile")
        seen("Role: editor")
    }

    @Test
    fun deleteAUserRecord() {
        register("own@example.com", name = "Owen")
        click("Manage officers")
        seen("Owen")
        click("Delete")
        gone("Owen")
    }
}
