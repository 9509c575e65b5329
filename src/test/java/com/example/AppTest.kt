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

    fun register(email: String, password: String = "secret1", name: String = "Ann Officer", phone: String = "0800") {
        click("Create an account")
        type("Email", email)
        type("Password", password)
        type("Full name", name)
        type("Phone", phone)
        click("Register")
        seen("Dashboard of $email")
    }
}
