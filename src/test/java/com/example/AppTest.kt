package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.example.ui.FaiiyaViewModel
import com.google.firebase.FirebaseApp
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Drives the app from MainActivity as a user would; each test gets a fresh Firebase app and so fresh stores. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    val viewModel: FaiiyaViewModel get() = ViewModelProvider(compose.activity)[FaiiyaViewModel::class.java]

    /** Past the Splash, on the Login screen. */
    @Before
    open fun start() = compose.mainClock.advanceTimeBy(1500)

    @After
    fun clearFirebase() = FirebaseApp.clearInstancesForTest()

    fun type(label: String, text: String) {
        compose.onNodeWithText(label).performTextReplacement(text)
    }

    fun click(text: String) {
        compose.onNodeWithText(text).performClick()
    }

    fun seen(text: String) {
        compose.onNodeWithText(text).assertExists()
    }

    fun gone(text: String) {
        compose.onNodeWithText(text).assertDoesNotExist()
    }

    fun register(email: String, password: String = "secret1", name: String = "Ann Officer", phone: String = "0800") {
        click("Create an account")
        type("Email", email)
        type("Password", password)
        type("Full name", name)
        type("Phone", phone)
        click("Register")
        seen("Dashboard of $email")
    }

    /** From the Login screen, with [email] as the device's Google account. */
    fun googleSignIn(email: String) {
        System.setProperty("google.account", email)
        try {
            click("Sign in with Google")
        } finally {
            System.clearProperty("google.account")
        }
    }

    fun back(times: Int = 1) = repeat(times) {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** From the Dashboard; ends on the Projects list. */
    fun addProject(name: String, target: String = "5000", description: String = "") {
        click("Projects")
        click("Add project")
        type("Project name", name)
        type("Description", description)
        type("Target amount", target)
        click("Save")
    }

    /** From a project's details; ends on the new pledger's details. */
    fun addPledger(name: String, pledged: String) {
        click("Add pledger")
        type("Full name", name)
        type("Pledged amount", pledged)
        click("Save pledger")
    }

    /** From a pledger's details; ends back there once the payment is acknowledged. */
    fun pay(amount: String, method: String = "Cash", reference: String = "") {
        click("Record payment")
        type("Amount", amount)
        click(method)
        type("Reference", reference)
        click("Save payment")
    }
}
