/*
 * Compose screens for getting in and handling the account: a splash that waits for the view
 * model's auth loading to finish, sign-in by password, by Google token or with an offline profile,
 * registration, password reset, and the profile view. Each screen keeps its form in remembered
 * local state and hands the values to FaiiyaViewModel. The success callbacks passed in are empty
 * or only set a local note, so leaving these screens after a sign-in is up to the view model.
 * Failures come back through authError and are shown by status, and typing into most fields clears
 * them.
 */
package com.example.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.google.accountpicker.GoogleAccountPicker
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(viewModel: FaiiyaViewModel) {
    val loading by viewModel.authLoading.collectAsState()
    // A signed-in user's profile load moves the view model to the Dashboard itself.
    LaunchedEffect(loading) {
        // LaunchedEffect restarts each time loading changes. If loading turns true again during
        // the one-second delay, the running coroutine is cancelled, so the jump to Login happens
        // only after loading has stayed false for the full second.
        if (!loading) {
            delay(1000)
            viewModel.resetNavigation(Screen.Login)
        }
    }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("Faiiya", style = MaterialTheme.typography.displayMedium, color = primaryNavy)
    }
}

@Composable
fun LoginScreen(viewModel: FaiiyaViewModel) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    var role by remember { mutableStateOf("admin") }
    var message by remember { mutableStateOf<String?>(null) }
    // Wraps each text-field change: it applies the change, then clears the local message and the
    // view model's authError, so an old failure disappears as soon as the user types. The role
    // chips do not go through it.
    val edit: (() -> Unit) -> Unit = { change -> change(); message = null; viewModel.clearAuthError() }
    FaiiyaScreen(viewModel, "Faiiya") {
        item { Field("Email", email) { edit { email = it } } }
        item { Field("Password", password, password = true) { edit { password = it } } }
        // Only the email is trimmed, and the password is sent exactly as typed. The empty callback
        // means this screen does no navigation itself after a sign-in.
        item { Button(onClick = { viewModel.loginUser(email.trim(), password) {} }, Modifier.fillMaxWidth()) { Text("Sign in") } }
        item {
            // When pickIdToken returns null, a local note is shown and the view model is never
            // called. The status item displays that note only while authError is null.
            OutlinedButton(onClick = {
                val token = GoogleAccountPicker.pickIdToken()
                if (token == null) message = "No Google account on this device" else viewModel.signInWithGoogleToken(token) {}
            }, Modifier.fillMaxWidth()) { Text("Sign in with Google") }
        }
        status(viewModel, message)
        heading("Or continue offline")
        item { Field("Full name", fullName) { edit { fullName = it } } }
        item { Choice(listOf("admin", "editor", "viewer"), role) { role = it } }
        // The offline path takes no password. It uses the email field, the full name and the
        // chosen role, which starts as admin.
        item { OutlinedButton(onClick = { viewModel.loginLocalOffline(email.trim(), fullName, role) }, Modifier.fillMaxWidth()) { Text("Continue offline") } }
        item { TextButton(onClick = { viewModel.navigateTo(Screen.Register) }) { Text("Create an account") } }
        item { TextButton(onClick = { viewModel.navigateTo(Screen.ForgotPassword) }) { Text("Forgot password?") } }
    }
}

@Composable
fun RegisterScreen(viewModel: FaiiyaViewModel) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var fullName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // There is no local message on this screen, so an edit clears only authError.
    val edit: (() -> Unit) -> Unit = { change -> change(); viewModel.clearAuthError() }
    FaiiyaScreen(viewModel, "Create an account") {
        item { Field("Email", email) { edit { email = it } } }
        item { Field("Password", password, password = true) { edit { password = it } } }
        item { Field("Full name", fullName) { edit { fullName = it } } }
        item { Field("Phone", phone) { edit { phone = it } } }
        item { Button(onClick = { viewModel.registerUser(email, password, fullName, phone) {} }, Modifier.fillMaxWidth()) { Text("Register") } }
        status(viewModel)
    }
}

@Composable
fun ForgotPasswordScreen(viewModel: FaiiyaViewModel) {
    var email by remember { mutableStateOf("") }
    var sent by remember { mutableStateOf<String?>(null) }
    FaiiyaScreen(viewModel, "Reset password") {
        // Editing the address clears the success note along with authError, so the note never
        // names an address that is no longer in the field.
        item { Field("Email", email) { email = it; sent = null; viewModel.clearAuthError() } }
        item {
            // The note is built inside the success callback, so it appears only once
            // sendPasswordReset reports success. If authError is set, status shows the error
            // instead of the note.
            Button(onClick = { viewModel.sendPasswordReset(email.trim()) { sent = "A reset link was sent to ${email.trim()}" } }, Modifier.fillMaxWidth()) {
                Text("Send reset link")
            }
        }
        // The note is passed in successGreen, while the error keeps the red that status uses for
        // it.
        status(viewModel, sent, successGreen)
    }
}

@Composable
fun ProfileScreen(viewModel: FaiiyaViewModel) {
    val name by viewModel.currentUserName.collectAsState()
    val email by viewModel.currentUserEmail.collectAsState()
    val phone by viewModel.currentUserPhone.collectAsState()
    val role by viewModel.currentUserRole.collectAsState()
    val offline by viewModel.isOfflineMode.collectAsState()
    FaiiyaScreen(viewModel, "Profile") {
        figures("Name" to name, "Email" to email, "Phone" to phone, "Role" to role)
        // Offline mode adds only this label. The figures and the logout button stay the same in
        // both modes.
        if (offline) item { Text("Offline mode", color = errorRed) }
        item { Button(onClick = { viewModel.logoutUser() }, Modifier.fillMaxWidth()) { Text("Log out") } }
    }
}
