/*
 * Hosts the app's navigation and the small building blocks every screen uses. FaiiyaAppContent
 * reads the view model's navigation stack, shows the screen on top, and routes back presses to
 * navigateBack. FaiiyaScreen gives each screen a top bar and a LazyColumn, and a screen fills that
 * column through LazyListScope helpers such as heading, figures, row, status and saveButton, each
 * adding its own items. The form helpers (Field, Choice, DeleteButton and amountOf) keep no state
 * of their own beyond a delete dialog's flag. Values move upward through callbacks.
 */
package com.example.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ui.theme.ErrorRed
import com.example.ui.theme.PrimaryGold
import com.example.ui.theme.PrimaryNavy
import com.example.ui.theme.SecondaryWhite
import com.example.ui.theme.SuccessGreen
import com.example.ui.theme.TextDark
import com.example.ui.theme.TextLight

// The theme's colours under the names that the screens and ManageOfficersCardContent use.
val textDark = TextDark
val textGray = TextLight
val primaryNavy = PrimaryNavy
val primaryGold = PrimaryGold
val successGreen = SuccessGreen
val errorRed = ErrorRed
val primaryWhite = SecondaryWhite

/** Shows the screen on top of the navigation stack; system back pops it. */
@Composable
fun FaiiyaAppContent(viewModel: FaiiyaViewModel) {
    val stack by viewModel.navigationStack.collectAsState()
    // The stack must never be empty, because last() throws on an empty list.
    val screen = stack.last()
    // Enabled only above the root, so a system back press on the first screen is left to the
    // platform's default handling.
    BackHandler(enabled = stack.size > 1) { viewModel.navigateBack() }
    // An error belongs to the screen that caused it.
    LaunchedEffect(screen) { viewModel.clearAuthError() }
    // Screens that carry an id are matched by type and pass the id on to their composable. Object
    // screens are matched by equality.
    when (screen) {
        Screen.Splash -> SplashScreen(viewModel)
        Screen.Login -> LoginScreen(viewModel)
        Screen.Register -> RegisterScreen(viewModel)
        Screen.ForgotPassword -> ForgotPasswordScreen(viewModel)
        Screen.Profile -> ProfileScreen(viewModel)
        Screen.Dashboard -> DashboardScreen(viewModel)
        Screen.Reports -> ReportsScreen(viewModel)
        Screen.ProjectsList -> ProjectsListScreen(viewModel)
        is Screen.ProjectDetails -> ProjectDetailsScreen(viewModel, screen.projectId)
        is Screen.AddEditProject -> AddEditProjectScreen(viewModel, screen.projectId)
        is Screen.AddPledger -> AddPledgerScreen(viewModel, screen.projectId)
        is Screen.PledgerDetails -> PledgerDetailsScreen(viewModel, screen.pledgerId)
        is Screen.RecordPayment -> RecordPaymentScreen(viewModel, screen.preselectedPledgerId, screen.preselectedProjectId)
        is Screen.RecordDisbursement -> RecordDisbursementScreen(viewModel, screen.preselectedProjectId)
        Screen.CashDeposit -> CashDepositScreen(viewModel)
        Screen.ManageOfficers -> ManageOfficersScreen(viewModel)
    }
}

/** A screen's frame: a top bar with a back arrow below the first screen, and its items in a column. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FaiiyaScreen(viewModel: FaiiyaViewModel, title: String, content: LazyListScope.() -> Unit) {
    // Reads the same stack as FaiiyaAppContent, so the back arrow shows exactly when the system
    // back handler is enabled.
    val stack by viewModel.navigationStack.collectAsState()
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    if (stack.size > 1) {
                        // Calls the same navigateBack as the system back handler, so both kinds of
                        // back press pop the stack in the same way.
                        IconButton(onClick = { viewModel.navigateBack() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = primaryNavy,
                    titleContentColor = primaryWhite,
                    navigationIconContentColor = primaryWhite
                )
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}

@Composable
fun Field(label: String, value: String, number: Boolean = false, password: Boolean = false, onChange: (String) -> Unit) {
    // number only switches the keyboard to Decimal and does not filter the text. That is why
    // amounts are parsed again with amountOf on save.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
        modifier = Modifier.fillMaxWidth()
    )
}

/** One chip an option, the selected one marked. */
@Composable
fun Choice(options: List<String>, selected: String, onSelect: (String) -> Unit) {
    // A chip is marked by plain string equality, so a selected value that is not among the options
    // marks no chip.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(option) })
        }
    }
}

/**
 * Adds thousands grouping and two decimals using the default locale. For example, 1234.5 becomes
 * 1,234.50 in an English locale.
 */
fun money(amount: Double) = "%,.2f".format(amount)

fun LazyListScope.heading(text: String) = item { Text(text, fontWeight = FontWeight.Bold, color = primaryNavy) }

/**
 * Each pair becomes its own list item, rendered as "label: value".
 */
fun LazyListScope.figures(vararg lines: Pair<String, String>) = lines.forEach { (label, value) ->
    item { Text("$label: $value", color = textDark) }
}

/** One button a link, each opening its screen. */
fun LazyListScope.navButtons(viewModel: FaiiyaViewModel, vararg links: Pair<String, Screen>) = links.forEach { (text, screen) ->
    item { OutlinedButton(onClick = { viewModel.navigateTo(screen) }, Modifier.fillMaxWidth()) { Text(text) } }
}

/** A card of lines, opening [onClick] when given. */
fun LazyListScope.row(vararg lines: String, onClick: (() -> Unit)? = null, actions: @Composable () -> Unit = {}) = item {
    val body: @Composable () -> Unit = {
        Column(Modifier.padding(12.dp).fillMaxWidth()) {
            // The first line is the title, bold and dark, and any further lines are grey. The
            // actions sit in a Row below them, and ManageOfficersScreen fills that Row through the
            // trailing lambda.
            lines.forEachIndexed { i, line -> Text(line, fontWeight = if (i == 0) FontWeight.Bold else null, color = if (i == 0) textDark else textGray) }
            Row { actions() }
        }
    }
    // Only a given onClick makes the card clickable. Otherwise the plain Card overload is used, so
    // the card does not respond to taps.
    if (onClick != null) Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) { body() } else Card(Modifier.fillMaxWidth()) { body() }
}

/** authLoading as progress, authError in red, and a screen's own [message]. */
fun LazyListScope.status(viewModel: FaiiyaViewModel, message: String? = null, messageColor: Color = errorRed) = item {
    val loading by viewModel.authLoading.collectAsState()
    val error by viewModel.authError.collectAsState()
    // The spinner and a text can show together.
    if (loading) CircularProgressIndicator()
    // authError takes precedence, so a screen's own message appears only while no auth error is
    // set.
    error?.let { Text(it, color = errorRed) } ?: message?.let { Text(it, color = messageColor) }
}

/** The form's action where the active dashboard may be written, else a note. */
fun LazyListScope.saveButton(viewModel: FaiiyaViewModel, text: String, onClick: () -> Unit) = item {
    // When canWrite is false, the user sees this note where the button would be, so onClick cannot
    // be reached.
    if (viewModel.canWrite()) Button(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(text) }
    else Text("View-only access to this dashboard", color = errorRed)
}

/** A button that asks before it deletes. */
@Composable
fun DeleteButton(what: String, onConfirm: () -> Unit) {
    // Each DeleteButton remembers its own flag, so every row's dialog opens independently.
    var asking by remember { mutableStateOf(false) }
    TextButton(onClick = { asking = true }) { Text("Delete", color = errorRed) }
    if (asking) {
        // Confirm closes the dialog before calling onConfirm. Cancel or a tap outside only closes
        // it.
        AlertDialog(
            onDismissRequest = { asking = false },
            title = { Text("Delete $what?") },
            confirmButton = { TextButton(onClick = { asking = false; onConfirm() }) { Text("Confirm") } },
            dismissButton = { TextButton(onClick = { asking = false }) { Text("Cancel") } }
        )
    }
}

/** Parses an amount; a text that isn't a number gives null and [onInvalid]. */
fun amountOf(text: String, onInvalid: (String) -> Unit): Double? =
    text.trim().toDoubleOrNull().also { if (it == null) onInvalid("Enter a valid amount") }
