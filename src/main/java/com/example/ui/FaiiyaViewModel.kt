/*
 * Holds the app's session, navigation and Firestore-backed data for the UI, and checks permissions
 * before each project, pledger, payment, deposit and disbursement write is handed to the
 * repository. Sign-in methods call Firebase Auth, then loadOrCreateUserProfile reads or builds the
 * users document and fills the current-user flows. Those flows set selectedDashboardEmail to the
 * user's own email and reset navigation to the dashboard. Listener flows over users,
 * assigned_roles and dashboard_shares feed incomingShares, which canWrite and canDelete read
 * synchronously. Repository flows are combined with selectedDashboardEmail and the search and
 * category filters, so switching dashboards refilters the dashboard-scoped lists.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AssignedRole
import com.example.data.CashDeposit
import com.example.data.DashboardShare
import com.example.data.Disbursement
import com.example.data.FaiiyaRepository
import com.example.data.FaiiyaSummary
import com.example.data.Payment
import com.example.data.Pledger
import com.example.data.Project
import com.example.data.ProjectWithStats
import com.example.data.UserRecord
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Source
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

/**
 * Takes the repository as its only constructor dependency but also calls FirebaseAuth and
 * Firestore directly for users, role assignments and shares; project, pledger, payment, deposit
 * and disbursement data go through the repository.
 */
class FaiiyaViewModel(private val repository: FaiiyaRepository) : ViewModel() {

    private val auth = FirebaseAuth.getInstance()
    /**
     * Uses the Firestore database named main in the default app, not the default database; every
     * collection read or written in this class goes to it.
     */
    private val firestore = FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "main")

    // Navigation Stack Management
    private val _navigationStack = MutableStateFlow<List<Screen>>(listOf(Screen.Splash))
    /**
     * The last element is the current screen. It starts with Splash alone and is always replaced
     * with a new list, never mutated, so each change emits.
     */
    val navigationStack: StateFlow<List<Screen>> = _navigationStack.asStateFlow()

    /**
     * Empty means no one is signed in; canWrite and canDelete return false while it is empty.
     */
    private val _currentUserEmail = MutableStateFlow("")
    val currentUserEmail: StateFlow<String> = _currentUserEmail.asStateFlow()

    /**
     * The dashboard owner whose data is shown and written. Every sign-in path sets it to the
     * user's own email, and selectDashboard switches it to another owner. New records take it as
     * createdBy or recordedBy.
     */
    private val _selectedDashboardEmail = MutableStateFlow("")
    val selectedDashboardEmail: StateFlow<String> = _selectedDashboardEmail.asStateFlow()

    /**
     * Starts as admin until a profile is loaded; logoutUser sets viewer, and withAssignedRole
     * gives viewer to new profiles with no assignment.
     */
    private val _currentUserRole = MutableStateFlow("admin")
    val currentUserRole: StateFlow<String> = _currentUserRole.asStateFlow()

    private val _currentUserName = MutableStateFlow("")
    val currentUserName: StateFlow<String> = _currentUserName.asStateFlow()

    private val _currentUserPhone = MutableStateFlow("")
    val currentUserPhone: StateFlow<String> = _currentUserPhone.asStateFlow()

    /**
     * True while a sign-in, registration or reset call is in flight; each success and failure path
     * of those calls sets it back to false.
     */
    private val _authLoading = MutableStateFlow(false)
    val authLoading: StateFlow<Boolean> = _authLoading.asStateFlow()

    /**
     * Last error message from auth, sharing, role and repository calls; cleared at the start of
     * each auth call and by clearAuthError.
     */
    private val _authError = MutableStateFlow<String?>(null)
    val authError: StateFlow<String?> = _authError.asStateFlow()

    /**
     * Set only by loginLocalOffline and cleared by logoutUser; it also decides how
     * addPledgerToProject makes pledger ids.
     */
    private val _isOfflineMode = MutableStateFlow(false)
    val isOfflineMode: StateFlow<Boolean> = _isOfflineMode.asStateFlow()

    /**
     * If Firebase Auth still holds a user from an earlier session, the profile is loaded at once,
     * and authLoading stays true until that load calls back.
     */
    init {
        val user = auth.currentUser
        if (user != null) {
            _authLoading.value = true
            loadOrCreateUserProfile(user.uid, user.email ?: "", user.displayName ?: "User") {
                _authLoading.value = false
            }
        }
        // Runs on every construction, signed in or not; nothing waits on its callback.
        repository.seedInitialDataIfEmpty { /* Seeded initial data completed */ }
    }

    // Collections Flow
    val allUsers: StateFlow<List<UserRecord>> = callbackFlow {
        // Live listener on the users collection. A null snapshot, which comes with a listener
        // error, is skipped, so the last list stays. WhileSubscribed(5000) keeps the listener for
        // five seconds after the last collector leaves, so a quick screen change does not
        // re-register it.
        val listenerRegistration = firestore.collection("users")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    trySend(snapshot.toObjects(UserRecord::class.java))
                }
            }
        // Removes the Firestore listener when collection stops; without it the listener would keep
        // running after the flow ends.
        awaitClose { listenerRegistration.remove() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allAssignedRoles: StateFlow<List<AssignedRole>> = callbackFlow {
        // Same listener pattern for role assignments, whose document ids are the cleaned emails
        // written by assignRoleToEmail.
        val listenerRegistration = firestore.collection("assigned_roles")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    trySend(snapshot.toObjects(AssignedRole::class.java))
                }
            }
        awaitClose { listenerRegistration.remove() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allDashboardShares: StateFlow<List<DashboardShare>> = callbackFlow {
        // Started Eagerly rather than WhileSubscribed: canWrite and canDelete read
        // incomingShares.value synchronously, so this chain must stay live even when no screen
        // collects it, or the checks would see the empty initial list.
        val listenerRegistration = firestore.collection("dashboard_shares")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    trySend(snapshot.toObjects(DashboardShare::class.java))
                }
            }
        awaitClose { listenerRegistration.remove() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Recomputed whenever the share list or the signed-in email changes; filterOutgoingShares
     * receives the full list and that email.
     */
    val outgoingShares: StateFlow<List<DashboardShare>> = combine(allDashboardShares, _currentUserEmail) { shares, email ->
        filterOutgoingShares(shares, email)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Eager for the same reason as allDashboardShares; this is the list the permission checks
     * search.
     */
    val incomingShares: StateFlow<List<DashboardShare>> = combine(allDashboardShares, _currentUserEmail) { shares, email ->
        filterIncomingShares(shares, email)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Search queries and filters
    val pledgerSearchQuery = MutableStateFlow("")
    /**
     * Starts at All; its value goes to filterProjectsWithStats together with the search query and
     * the selected dashboard.
     */
    val projectCategoryFilter = MutableStateFlow("All")
    val projectSearchQuery = MutableStateFlow("")

    /**
     * FinancialSummaryFlow receives the five repository lists and selectedDashboardEmail in this
     * order; an empty FaiiyaSummary() is shown until it first emits.
     */
    val financialSummary: StateFlow<FaiiyaSummary> = FinancialSummaryFlow(arrayOf(
        repository.allProjects,
        repository.allPledgers,
        repository.allPayments,
        repository.allCashDeposits,
        repository.allDisbursements,
        selectedDashboardEmail
    )).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), FaiiyaSummary())

    /**
     * Payments passed through filterPaymentsByCreator with the selected dashboard email, so
     * switching dashboards refilters this list without a new query.
     */
    val allPaymentsExposed: StateFlow<List<Payment>> = combine(
        repository.allPayments,
        selectedDashboardEmail
    ) { payments, email ->
        filterPaymentsByCreator(payments, email)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val allDisbursementsExposed: StateFlow<List<Disbursement>> = combine(
        repository.allDisbursements,
        selectedDashboardEmail
    ) { disbursements, email ->
        filterDisbursementsByCreator(disbursements, email)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Deposits go through filterCashDepositsByRecorder, matching the recordedBy field that
     * recordCashDeposit fills with the selected dashboard email.
     */
    val allCashDepositsExposed: StateFlow<List<CashDeposit>> = combine(
        repository.allCashDeposits,
        selectedDashboardEmail
    ) { deposits, email ->
        filterCashDepositsByRecorder(deposits, email)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * A change in pledgers, payments, the search text or the selected dashboard reruns
     * filterPledgersByCreatorAndQuery, which receives the payments along with the pledgers.
     */
    val allPledgersFiltered: StateFlow<List<Pledger>> = combine(
        repository.allPledgers,
        repository.allPayments,
        pledgerSearchQuery,
        selectedDashboardEmail
    ) { list, payments, query, activeEmail ->
        filterPledgersByCreatorAndQuery(list, payments, query, activeEmail)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val projectsWithStatsExposed: StateFlow<List<ProjectWithStats>> = combine(
        repository.allProjectsWithStats,
        projectSearchQuery,
        projectCategoryFilter,
        selectedDashboardEmail
    ) { projects, query, category, activeEmail ->
        filterProjectsWithStats(projects, query, category, activeEmail)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * No dashboard, search or category filter: every project the repository emits.
     */
    val allProjectsWithStatsGlobal: StateFlow<List<ProjectWithStats>> = repository.allProjectsWithStats
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Every pledger regardless of dashboard, passed with all payments to withPledgedBalances.
     */
    val allPledgersGlobal: StateFlow<List<Pledger>> = combine(
        repository.allPledgers,
        repository.allPayments
    ) { pList, payments ->
        withPledgedBalances(pList, payments)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Recomputed when projects or incoming shares change; sharedProjectsWithStats receives both
     * lists.
     */
    val sharedProjectsWithStats: StateFlow<List<ProjectWithStats>> = combine(
        repository.allProjectsWithStats,
        incomingShares
    ) { projects, shares ->
        sharedProjectsWithStats(projects, shares)
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    // Navigation Management
    fun navigateTo(screen: Screen) {
        // Appends without checking for duplicates, so navigating to the current screen twice
        // pushes it twice and needs two navigateBack calls to leave.
        val current = _navigationStack.value
        _navigationStack.value = current + screen
    }

    fun navigateBack() {
        val current = _navigationStack.value
        // The root screen is never popped: with one entry left the call does nothing, so the stack
        // is never empty.
        if (current.size > 1) {
            _navigationStack.value = current.dropLast(1)
        }
    }

    fun resetNavigation(screen: Screen) {
        // Replaces the whole stack, so back cannot reach earlier screens; successful sign-ins use
        // it with Dashboard and logout with Login.
        _navigationStack.value = listOf(screen)
    }

    fun selectDashboard(email: String) {
        // No check is made here; canWrite and canDelete later decide what the user may do on the
        // dashboard chosen by this value.
        _selectedDashboardEmail.value = email
    }

    // AUTHENTICATION APIs
    fun loginLocalOffline(email: String, fullName: String, selectedRole: String) {
        // Sets session state locally with no Auth or Firestore call; blank email and name are
        // replaced with fixed values, and the role is whatever the caller picked.
        _currentUserEmail.value = if (email.isBlank()) "demo@sample.example" else email
        _selectedDashboardEmail.value = _currentUserEmail.value
        _currentUserRole.value = selectedRole
        _currentUserName.value = if (fullName.isBlank()) "Demo User" else fullName
        _currentUserPhone.value = "+234800000000"
        _isOfflineMode.value = true
        // The repository is switched as well, so both treat the session as offline until
        // logoutUser switches them back.
        repository.setOfflineMode(true)
        resetNavigation(Screen.Dashboard)
    }

    /**
     * Tries three sources in turn: the server copy, then the local cache, then a profile built in
     * memory. The first two go through processSnapshot; only the last sets role admin without
     * looking at assigned_roles. Each path ends by setting the user flows, clearing authLoading,
     * resetting navigation to Dashboard and calling onSuccess.
     */
    private fun loadOrCreateUserProfile(uid: String, email: String, fullName: String, onSuccess: () -> Unit) {
        val docRef = firestore.collection("users").document(uid)
        
        // Load from server first
        docRef.get()
            .addOnSuccessListener { snap ->
                processSnapshot(docRef, onSuccess, email, fullName, uid, snap)
            }
            .addOnFailureListener {
                // Fall back to the local cache if the server read fails
                docRef.get(Source.CACHE)
                    .addOnSuccessListener { snap ->
                        processSnapshot(docRef, onSuccess, email, fullName, uid, snap)
                    }
                    .addOnFailureListener { e ->
                        // Both network and local cache failed: Create fallback local record in runtime
                        val fallbackEmail = email.trim().lowercase()
                        val fallbackFullName = if (fullName.isBlank()) email.substringBefore("@") else fullName
                        val fallbackRec = UserRecord(
                            uid = uid,
                            fullName = fallbackFullName,
                            email = fallbackEmail,
                            role = "admin",
                            createdAt = System.currentTimeMillis()
                        )
                        docRef.update("lastLogin", fallbackRec.lastLogin) // Sync the login time only; a full write would overwrite a stored profile
                        
                        // The phone flow is not set on this path, so it keeps whatever value it
                        // had.
                        _currentUserEmail.value = fallbackRec.email
                        _selectedDashboardEmail.value = fallbackRec.email
                        _currentUserRole.value = fallbackRec.role
                        _currentUserName.value = fallbackRec.fullName
                        _authLoading.value = false
                        resetNavigation(Screen.Dashboard)
                        onSuccess()
                    }
            }
    }

    /**
     * Shared by the server and cache reads. A stored profile is used as is; if the document is
     * missing or cannot be mapped to UserRecord, a new profile is built with the role from
     * withAssignedRole and written back.
     */
    private fun processSnapshot(
        docRef: DocumentReference,
        onSuccess: () -> Unit,
        email: String,
        fullName: String,
        uid: String,
        snap: DocumentSnapshot
    ) {
        if (snap.exists()) {
            val user = snap.toObject(UserRecord::class.java)
            // A null mapping falls through to the create path below, whose set replaces the whole
            // document.
            if (user != null) {
                _currentUserEmail.value = user.email
                _selectedDashboardEmail.value = user.email
                _currentUserRole.value = user.role
                _currentUserName.value = user.fullName
                _currentUserPhone.value = user.phone
                
                // Record the last login time without waiting for the write
                docRef.update("lastLogin", System.currentTimeMillis())
                _authLoading.value = false
                resetNavigation(Screen.Dashboard)
                onSuccess()
                // Returning here keeps the create path below from running after a stored profile
                // is found.
                return
            }
        }
        
        // User doesn't exist in users collection. Create a profile on the fly with the role assigned to this email
        val cleanEmail = email.trim().lowercase()
        val fallbackFullName = if (fullName.isBlank()) email.substringBefore("@") else fullName
        // The profile is built only when the role lookup completes, so the state below is set
        // after processSnapshot has already returned.
        withAssignedRole(cleanEmail) { role ->
            val newUser = UserRecord(
                uid = uid,
                fullName = fallbackFullName,
                email = cleanEmail,
                role = role,
                createdAt = System.currentTimeMillis()
            )
            docRef.set(newUser) // Fire and forget sync

            _currentUserEmail.value = newUser.email
            _selectedDashboardEmail.value = newUser.email
            _currentUserRole.value = newUser.role
            // Phone is not set here, so the phone flow keeps its prior value.
            _currentUserName.value = newUser.fullName
            _authLoading.value = false
            resetNavigation(Screen.Dashboard)
            onSuccess()
        }
    }

    // The role assigned to this email in assigned_roles; viewer when none is assigned or it can't be read.
    private fun withAssignedRole(cleanEmail: String, then: (String) -> Unit) {
        // A failed read or a missing document gives viewer; a stored record with role editor gives
        // editor.
        firestore.collection("assigned_roles").document(cleanEmail).get()
            .addOnCompleteListener { t ->
                then((if (t.isSuccessful) t.result.toObject(AssignedRole::class.java)?.role else null) ?: "viewer")
            }
    }

    /**
     * Turns the Google ID token into a Firebase credential, with no access token, and signs in. On
     * success the profile load takes over, calls onSuccess and clears authLoading; this method
     * clears it only on failure.
     */
    fun signInWithGoogleToken(idToken: String, onSuccess: () -> Unit) {
        _authLoading.value = true
        _authError.value = null
        val credential = GoogleAuthProvider.getCredential(idToken, null)
        auth.signInWithCredential(credential)
            .addOnSuccessListener { signOk ->
                val fuser = signOk.user
                val uid = fuser?.uid ?: ""
                val email = fuser?.email ?: ""
                // Display name, else the part of the email before @; loadOrCreateUserProfile
                // applies its own fallback only when this is blank.
                val fullName = fuser?.displayName ?: email.substringBefore("@")
                loadOrCreateUserProfile(uid, email, fullName, onSuccess)
            }
            .addOnFailureListener { e ->
                _authError.value = e.localizedMessage ?: "Google Sign-In failed"
                _authLoading.value = false
            }
    }

    /**
     * Same flow as Google sign-in but with email and password; the typed email is used only when
     * Auth returns no email.
     */
    fun loginUser(email: String, pword: String, onSuccess: () -> Unit) {
        _authLoading.value = true
        _authError.value = null
        auth.signInWithEmailAndPassword(email, pword)
            .addOnSuccessListener { signOk ->
                val fuser = signOk.user
                val uid = fuser?.uid ?: ""
                val fullEmail = fuser?.email ?: email
                val fullName = fuser?.displayName ?: fullEmail.substringBefore("@")
                loadOrCreateUserProfile(uid, fullEmail, fullName, onSuccess)
            }
            .addOnFailureListener { e ->
                _authError.value = e.localizedMessage ?: "Invalid Email or Password Credentials."
                _authLoading.value = false
            }
    }

    /**
     * Creates the Auth account with the trimmed, lowercased email, looks up any assigned role,
     * then writes the profile. Unlike the sign-in paths, the UI state is set only after the users
     * write succeeds.
     */
    fun registerUser(email: String, pword: String, fullName: String, phone: String, onSuccess: () -> Unit) {
        _authLoading.value = true
        _authError.value = null
        val cleanEmail = email.trim().lowercase()
        auth.createUserWithEmailAndPassword(cleanEmail, pword)
            .addOnSuccessListener { signOk ->
                val uid = signOk.user?.uid ?: ""
                // A role written earlier by assignRoleToEmail for this email is picked up here;
                // otherwise the user gets viewer.
                withAssignedRole(cleanEmail) { role ->
                    val newUser = UserRecord(
                        uid = uid,
                        fullName = fullName,
                        email = cleanEmail,
                        phone = phone,
                        role = role,
                        createdAt = System.currentTimeMillis(),
                        lastLogin = System.currentTimeMillis()
                    )
                    firestore.collection("users").document(uid).set(newUser)
                        .addOnSuccessListener {
                            _currentUserEmail.value = cleanEmail
                            _selectedDashboardEmail.value = cleanEmail
                            _currentUserRole.value = role
                            _currentUserName.value = fullName
                            _currentUserPhone.value = phone
                            _authLoading.value = false
                            resetNavigation(Screen.Dashboard)
                            onSuccess()
                        }
                        .addOnFailureListener { e ->
                            _authError.value = "Profile creation error: ${e.localizedMessage}"
                            _authLoading.value = false
                        }
                }
            }
            .addOnFailureListener { e ->
                _authError.value = e.localizedMessage ?: "Failed to Register user account"
                _authLoading.value = false
            }
    }

    /**
     * Guarded by canDelete, so it returns silently, with no onSuccess and no error, unless the
     * selected dashboard is the user's own or is shared with accepted editor access. The document
     * id is the cleaned email, so assigning again to the same email overwrites the earlier role.
     */
    fun assignRoleToEmail(email: String, role: String, onSuccess: () -> Unit) {
        if (!canDelete()) return
        val cleanEmail = email.trim().lowercase()
        val rec = AssignedRole(
            email = cleanEmail,
            role = role,
            assignedBy = _currentUserEmail.value,
            createdAt = System.currentTimeMillis()
        )
        firestore.collection("assigned_roles").document(cleanEmail).set(rec)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> _authError.value = e.localizedMessage }
    }

    fun removeAssignedRole(email: String, onSuccess: () -> Unit) {
        if (!canDelete()) return
        // Normalizes the email the same way so it deletes the document that assignRoleToEmail
        // wrote.
        firestore.collection("assigned_roles").document(email.trim().lowercase()).delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> _authError.value = e.localizedMessage }
    }

    /**
     * Deletes only the users document; this method makes no Auth call. A later sign-in by that uid
     * finds no document and gets a fresh profile through processSnapshot.
     */
    fun deleteUserRecord(uid: String, onSuccess: () -> Unit) {
        if (!canDelete()) return
        firestore.collection("users").document(uid).delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> _authError.value = e.localizedMessage }
    }

    fun sendPasswordReset(email: String, onSuccess: () -> Unit) {
        _authLoading.value = true
        _authError.value = null
        // The email is passed as typed, without trimming or lowercasing.
        auth.sendPasswordResetEmail(email)
            .addOnSuccessListener {
                _authLoading.value = false
                onSuccess()
            }
            .addOnFailureListener { e ->
                _authError.value = e.localizedMessage ?: "Reset email sending failed."
                _authLoading.value = false
            }
    }

    fun clearAuthError() {
        _authError.value = null
    }

    /**
     * With the email cleared, canWrite and canDelete return false until the next sign-in.
     * selectedDashboardEmail is not cleared here, but every sign-in path sets it again.
     */
    fun logoutUser() {
        auth.signOut()
        _currentUserEmail.value = ""
        _currentUserRole.value = "viewer"
        _currentUserName.value = ""
        _currentUserPhone.value = ""
        _isOfflineMode.value = false
        repository.setOfflineMode(false)
        resetNavigation(Screen.Login)
    }

    // Permissions Helpers
    fun canWrite(): Boolean {
        val activeEmail = _selectedDashboardEmail.value
        val currentEmail = _currentUserEmail.value
        if (activeEmail.isEmpty() || currentEmail.isEmpty()) return false
        
        if (activeEmail.equals(currentEmail, ignoreCase = true)) return true
        
        val share = incomingShares.value.find { 
            it.ownerEmail.equals(activeEmail, ignoreCase = true) && it.status.equals("accepted", ignoreCase = true) 
        }
        // Status is compared ignoring case, but accessLevel must be exactly editor; Editor gives
        // false.
        return share?.accessLevel == "editor"
    }

    /**
     * Same rule as canWrite: the user's own dashboard, or an accepted editor share from its owner.
     */
    fun canDelete(): Boolean {
        val activeEmail = _selectedDashboardEmail.value
        val currentEmail = _currentUserEmail.value
        if (activeEmail.isEmpty() || currentEmail.isEmpty()) return false
        
        if (activeEmail.equals(currentEmail, ignoreCase = true)) return true
        
        val share = incomingShares.value.find { 
            it.ownerEmail.equals(activeEmail, ignoreCase = true) && it.status.equals("accepted", ignoreCase = true) 
        }
        return share?.accessLevel == "editor"
    }

    // Sharing APIs
    fun shareDashboardWithUser(targetEmail: String, accessLevel: String, onSuccess: () -> Unit) {
        // Shares always come from the signed-in user's own email, not the selected dashboard. New
        // shares start pending and grant nothing in canWrite or canDelete until updateShareStatus
        // sets accepted.
        val ownerEmail = _currentUserEmail.value
        // The check runs on the raw input, so " a@b " passes and is then trimmed; any non-blank
        // string with an @ is accepted.
        if (targetEmail.isBlank() || !targetEmail.contains("@")) {
            _authError.value = "Invalid email address"
            return
        }
        
        val cleanTarget = targetEmail.trim().lowercase()
        // document() with no id makes a new auto id locally; storing it as shareId lets
        // updateShareStatus, revokeShare and updateShareAccessLevel address the document later.
        val docRef = firestore.collection("dashboard_shares").document()
        val rec = DashboardShare(
            shareId = docRef.id,
            ownerEmail = ownerEmail,
            sharedWithEmail = cleanTarget,
            accessLevel = accessLevel,
            status = "pending",
            createdAt = System.currentTimeMillis()
        )
        docRef.set(rec)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> _authError.value = e.localizedMessage }
    }

    fun updateShareStatus(shareId: String, newStatus: String, onSuccess: () -> Unit) {
        // Updates only the status field; the share methods here do not call canWrite or canDelete.
        firestore.collection("dashboard_shares").document(shareId).update("status", newStatus)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> _authError.value = e.localizedMessage }
    }

    fun revokeShare(shareId: String, onSuccess: () -> Unit) {
        // Once the listener drops the deleted share from allDashboardShares, incomingShares
        // updates and the permission checks stop finding it.
        firestore.collection("dashboard_shares").document(shareId).delete()
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> _authError.value = e.localizedMessage }
    }

    fun updateShareAccessLevel(shareId: String, newAccessLevel: String, onSuccess: () -> Unit) {
        // Changes take effect in canWrite and canDelete once the listener delivers the updated
        // share.
        firestore.collection("dashboard_shares").document(shareId).update("accessLevel", newAccessLevel)
            .addOnSuccessListener { onSuccess() }
            .addOnFailureListener { e -> _authError.value = e.localizedMessage }
    }

    // ACTION APIS
    fun createProject(name: String, description: String, targetAmount: Double, onSuccess: () -> Unit) {
        // Returns silently when canWrite is false, without calling onSuccess. createdBy is the
        // selected dashboard's email, so a project added while viewing a shared dashboard is
        // recorded under its owner.
        if (!canWrite()) return
        val project = Project(
            projectName = name,
            description = description,
            targetAmount = targetAmount,
            createdBy = _selectedDashboardEmail.value,
            createdAt = System.currentTimeMillis()
        )
        repository.createProject(project, onSuccess, { e -> _authError.value = e.localizedMessage })
    }

    fun updateProject(proj: Project, onSuccess: () -> Unit) {
        if (!canWrite()) return
        // The project is passed as given; createdBy is not reset here.
        repository.updateProject(proj, onSuccess, { e -> _authError.value = e.localizedMessage })
    }

    fun deleteProject(projectId: String, onSuccess: () -> Unit) {
        // Needs canDelete; a refusal returns without an error or onSuccess.
        if (!canDelete()) return
        repository.deleteProject(projectId, onSuccess, { e -> _authError.value = e.localizedMessage })
    }

    fun addPledgerToProject(
        projectId: String,
        fullName: String,
        phone: String,
        email: String,
        parish: String,
        pledgedAmount: Double,
        customPledgerId: String = "",
        onSuccess: (pledgerId: String) -> Unit
    ) {
        if (!canWrite()) return
        // Id chosen in order: a non-blank custom id; in offline mode pl_local_ plus the current
        // milliseconds; otherwise a Firestore auto id made locally by document(), with the same
        // local form if that throws.
        val generatedId = if (customPledgerId.isNotBlank()) customPledgerId else {
            if (_isOfflineMode.value) {
                "pl_local_${System.currentTimeMillis()}"
            } else {
                try { firestore.collection("pledgers").document().id } catch (e: Exception) { "pl_local_${System.currentTimeMillis()}" }
            }
        }
        val pledger = Pledger(
            pledgerId = generatedId,
            projectId = projectId,
            fullName = fullName,
            phone = phone,
            email = email,
            parish = parish,
            pledgedAmount = pledgedAmount,
            createdBy = _selectedDashboardEmail.value,
            createdAt = System.currentTimeMillis()
        )
        // onSuccess receives the id chosen above, whichever branch picked it.
        repository.createPledger(pledger, { onSuccess(generatedId) }, { e -> _authError.value = e.localizedMessage })
    }

    fun deletePledger(pledgerId: String, onSuccess: () -> Unit) {
        if (!canDelete()) return
        repository.deletePledger(pledgerId, onSuccess, { e -> _authError.value = e.localizedMessage })
    }

    fun recordPayment(
        projectId: String,
        pledgerId: String,
        amount: Double,
        method: String,
        reference: String,
        onSuccess: () -> Unit
    ) {
        // paymentDate and createdAt come from two separate clock reads, so they can differ by a
        // millisecond.
        if (!canWrite()) return
        val payment = Payment(
            projectId = projectId,
            pledgerId = pledgerId,
            amount = amount,
            paymentMethod = method,
            referenceNumber = reference,
            paymentDate = System.currentTimeMillis(),
            createdBy = _selectedDashboardEmail.value,
            createdAt = System.currentTimeMillis()
        )
        repository.createPayment(payment, onSuccess, { e -> _authError.value = e.localizedMessage })
    }

    fun recordCashDeposit(amount: Double, bank: String, reference: String, onSuccess: () -> Unit) {
        // Deposits are not tied to a project or pledger; the dashboard email goes into recordedBy
        // rather than createdBy.
        if (!canWrite()) return
        val deposit = CashDeposit(
            amount = amount,
            bankName = bank,
            referenceNumber = reference,
            depositDate = System.currentTimeMillis(),
            recordedBy = _selectedDashboardEmail.value,
            createdAt = System.currentTimeMillis()
        )
        repository.createCashDeposit(deposit, onSuccess, { e -> _authError.value = e.localizedMessage })
    }

    fun recordDisbursement(
        projectId: String,
        amount: Double,
        disbursedTo: String,
        method: String,
        description: String,
        onSuccess: () -> Unit
    ) {
        // Same guard and ownership rule as recordPayment; a disbursement is tied to a project but
        // not to a pledger.
        if (!canWrite()) return
        val disbursement = Disbursement(
            projectId = projectId,
            amount = amount,
            disbursedTo = disbursedTo,
            paymentMethod = method,
            description = description,
            disbursementDate = System.currentTimeMillis(),
            createdBy = _selectedDashboardEmail.value,
            createdAt = System.currentTimeMillis()
        )
        repository.createDisbursement(disbursement, onSuccess, { e -> _authError.value = e.localizedMessage })
    }

    // Extended feeds
    fun getPledgersForProject(projId: String): Flow<List<Pledger>> = repository.getPledgersForProject(projId)

    /**
     * These feeds return the repository flows unchanged, with no dashboard or search filter
     * applied.
     */
    fun getPaymentsForProject(projId: String): Flow<List<Payment>> = repository.getPaymentsForProject(projId)

    fun getPaymentsForPledger(pledgerId: String): Flow<List<Payment>> = repository.getPaymentsForPledger(pledgerId)
}
