/*
 * Sign-in paths driven through the UI from the Login screen: registration, password sign-in after
 * a wrong password, Google sign-in through the google.account property, offline mode, password
 * reset and logout.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Test

class AuthTest : AppTest() {
    @Test
    fun registerStoresProfileAndOpensDashboard() {
        register("ann@example.com", name = "Ann Officer", phone = "0801")
        click("Manage officers")
        seen("Ann Officer")
        // A freshly registered account is listed with the viewer role.
        seen("ann@example.com · viewer")
    }

    @Test
    fun signInWithPasswordAndWrongPasswordShowsError() {
        register("bob@example.com")
        // logoutUser is called directly; waitForIdle lets the Login screen appear before typing.
        viewModel.logoutUser()
        compose.waitForIdle()
        type("Email", "bob@example.com")
        type("Password", "wrong-one")
        click("Sign in")
        seen("Wrong password for this account.")
        type("Password", "secret1")
        click("Sign in")
        seen("Dashboard of bob@example.com")
    }

    @Test
    fun signInWithGoogle() {
        googleSignIn("gina@example.com")
        seen("Dashboard of gina@example.com")
        click("Profile")
        // The name comes from the account picker, which uses the part of the email before the @.
        seen("Name: gina")
    }

    @Test
    fun continueOffline() {
        type("Email", "olu@example.com")
        type("Full name", "Olu Offline")
        click("editor")
        click("Continue offline")
        seen("Dashboard of olu@example.com")
        seen("Offline mode")
        click("Profile")
        seen("Role: editor")
    }

    @Test
    fun forgotPasswordForKnownAndEmptyEmail() {
        register("cara@example.com")
        click("Profile")
        click("Log out")
        click("Forgot password?")
        click("Send reset link")
        // With the Email field empty, the reset fails with the email format error.
        seen("The email address is empty or badly formed.")
        type("Email", "cara@example.com")
        click("Send reset link")
        seen("A reset link was sent to cara@example.com")
    }

    @Test
    fun profileLogsOut() {
        register("dan@example.com", name = "Dan")
        click("Profile")
        seen("Email: dan@example.com")
        click("Log out")
        seen("Sign in with Google")
        assertEquals("", viewModel.currentUserEmail.value)
    }
}
