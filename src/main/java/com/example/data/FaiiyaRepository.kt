/*
 * Keeps the app's projects, pledgers, payments, cash deposits and disbursements in a named
 * Firestore database and turns them into live totals. Each collection is exposed as a cold Flow
 * backed by a snapshot listener, and two combined flows recompute per-project and overall figures
 * whenever any of their source flows emits. Writes go straight to Firestore; most of them call
 * onSuccess as soon as the write is issued, and createPayment instead waits for its batch or
 * transaction. The offlineMode flag set by setOfflineMode is shared state: it toggles Firestore's
 * network and decides whether createPayment also updates the pledger.
 */
package com.example.data

import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreSettings
import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine

class FaiiyaRepository {

    /**
     * Uses the database named "main" on the default Firebase app rather than the default database,
     * so every collection below lives there.
     */
    private val firestore = FirebaseFirestore.getInstance(FirebaseApp.getInstance(), "main")

    // Whether the Firestore network is currently disabled
    private val _offlineMode = MutableStateFlow(false)
    val offlineMode: StateFlow<Boolean> = _offlineMode.asStateFlow()

    /**
     * Firestore throws if settings are assigned after the instance has been used, so the catch
     * keeps construction from failing and leaves whatever settings were already active.
     */
    init {
        // Enable persistence
        try {
            val settings = FirebaseFirestoreSettings.Builder()
                .setPersistenceEnabled(true)
                .build()
            firestore.firestoreSettings = settings
        } catch (e: Exception) {
            // Ignored
        }
    }

    // --- SNAPSHOT FLOWS ---

    val allProjects: Flow<List<Project>> = callbackFlow {
        // Each collector registers its own listener, and awaitClose removes it when that collector
        // is cancelled; newest projects come first because of the descending createdAt order.
        val listener = firestore.collection("projects")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) {
                    // The error is only logged; the flow stays open and keeps waiting for later
                    // snapshots.
                    Log.e("FirestoreError", "Listen failed for projects", error)
                }
                if (snapshot != null) {
                    // Every snapshot carries the full query result, so each emission replaces the
                    // whole list rather than adding a delta.
                    val projects = snapshot.toObjects(Project::class.java)
                    trySend(projects)
                }
            }
        awaitClose { listener.remove() }
    }

    /**
     * Same listener pattern as allProjects, but an error is neither logged nor sent, so a failed
     * listen simply produces no emission.
     */
    val allPledgers: Flow<List<Pledger>> = callbackFlow {
        val listener = firestore.collection("pledgers")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null) {
                    val pledgers = snapshot.toObjects(Pledger::class.java)
                    trySend(pledgers)
                }
            }
        awaitClose { listener.remove() }
    }

    val allPayments: Flow<List<Payment>> = callbackFlow {
        val listener = firestore.collection("payments")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null) {
                    val payments = snapshot.toObjects(Payment::class.java)
                    trySend(payments)
                }
            }
        awaitClose { listener.remove() }
    }

    val allCashDeposits: Flow<List<CashDeposit>> = callbackFlow {
        val listener = firestore.collection("cash_deposits")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null) {
                    val deposits = snapshot.toObjects(CashDeposit::class.java)
                    trySend(deposits)
                }
            }
        awaitClose { listener.remove() }
    }

    val allDisbursements: Flow<List<Disbursement>> = callbackFlow {
        val listener = firestore.collection("disbursements")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null) {
                    val disbursements = snapshot.toObjects(Disbursement::class.java)
                    trySend(disbursements)
                }
            }
        awaitClose { listener.remove() }
    }

    // Flow combination functions

    val allProjectsWithStats: Flow<List<ProjectWithStats>> = combine(
        allProjects,
        allPledgers,
        allPayments,
        allDisbursements
    ) { projects, pledgers, payments, disbursements ->
        projects.map { project ->
            val projectPledgers = pledgers.filter { it.projectId == project.projectId }
            val projectPayments = payments.filter { it.projectId == project.projectId }
            val projectDisbursements = disbursements.filter { it.projectId == project.projectId }

            val totalPledged = projectPledgers.sumOf { it.pledgedAmount }
            val totalPaid = projectPayments.sumOf { it.amount }
            // Clamped at zero, so overpayment does not go negative: pledged 1000 and paid 1200
            // give outstanding 0.
            val totalOutstanding = maxOf(0.0, totalPledged - totalPaid)
            val pledgersCount = projectPledgers.size
            // Method matching ignores case, so "cash" and "CASH" both count; a payment with any
            // other method still adds to totalPaid but to neither split.
            val cashCollected = projectPayments.filter { it.paymentMethod.equals("Cash", ignoreCase = true) }.sumOf { it.amount }
            val transferCollected = projectPayments.filter { it.paymentMethod.equals("Transfer", ignoreCase = true) }.sumOf { it.amount }
            
            val totalDisbursed = projectDisbursements.sumOf { it.amount }
            val disbursedCash = projectDisbursements.filter { it.paymentMethod.equals("Cash", ignoreCase = true) }.sumOf { it.amount }
            val disbursedTransfer = projectDisbursements.filter { it.paymentMethod.equals("Transfer", ignoreCase = true) }.sumOf { it.amount }
            
            // Paid minus disbursed, floored at zero: paid 800 and disbursed 150 give 650 on hand.
            val balanceOnHand = maxOf(0.0, totalPaid - totalDisbursed)

            ProjectWithStats(
                project = project,
                totalPledged = totalPledged,
                totalPaid = totalPaid,
                outstanding = totalOutstanding,
                pledgerCount = pledgersCount,
                cashReceived = cashCollected,
                transferReceived = transferCollected,
                totalDisbursed = totalDisbursed,
                disbursedCash = disbursedCash,
                disbursedTransfer = disbursedTransfer,
                moneyOnGround = balanceOnHand
            )
        }
    }

    /**
     * Totals cover every pledger, payment and disbursement, including records whose projectId
     * matches no existing project.
     */
    val financialSummary: Flow<FaiiyaSummary> = combine(
        allProjects,
        allPledgers,
        allPayments,
        allCashDeposits,
        allDisbursements
    ) { projects, pledgers, payments, deposits, disbursements ->
        val totalProjects = projects.size
        val totalPledgers = pledgers.size
        val totalAmountPledged = pledgers.sumOf { it.pledgedAmount }
        val totalAmountPaid = payments.sumOf { it.amount }
        val totalOutstanding = maxOf(0.0, totalAmountPledged - totalAmountPaid)

        val cashCollected = payments.filter { it.paymentMethod.equals("Cash", ignoreCase = true) }.sumOf { it.amount }
        val transferCollected = payments.filter { it.paymentMethod.equals("Transfer", ignoreCase = true) }.sumOf { it.amount }
        val totalDeposits = deposits.sumOf { it.amount }
        val totalDisbursed = disbursements.sumOf { it.amount }
        val disbursedCash = disbursements.filter { it.paymentMethod.equals("Cash", ignoreCase = true) }.sumOf { it.amount }
        val disbursedTransfer = disbursements.filter { it.paymentMethod.equals("Transfer", ignoreCase = true) }.sumOf { it.amount }

        // A deposit moves cash into the bank, so it is subtracted here and added to the transfer
        // side below. With cash 500, transfer 300, deposits 200, cash disbursed 100 and transfer
        // disbursed 50, cash on hand is 200 and transfer is 450, which add up to the 650 of
        // moneyOnGround.
        val cashOnHand = maxOf(0.0, cashCollected - totalDeposits - disbursedCash)
        val transferInBank = maxOf(0.0, transferCollected + totalDeposits - disbursedTransfer)
        val moneyOnGround = maxOf(0.0, totalAmountPaid - totalDisbursed)
        // Guarded so that no pledges gives 0 instead of dividing by zero; paid 750 of 1000 pledged
        // gives 75.0.
        val fulfillmentRate = if (totalAmountPledged > 0.0) {
            (totalAmountPaid / totalAmountPledged) * 100.0
        } else 0.0

        // cashInHand and cashOnGround are both filled from the same cashOnHand value.
        FaiiyaSummary(
            totalProjects = totalProjects,
            totalPledgers = totalPledgers,
            totalAmountPledged = totalAmountPledged,
            totalAmountPaid = totalAmountPaid,
            totalOutstanding = totalOutstanding,
            cashReceived = cashCollected,
            transferReceived = transferCollected,
            cashInHand = cashOnHand,
            totalDeposited = totalDeposits,
            fulfillmentRate = fulfillmentRate.toFloat(),
            totalDisbursed = totalDisbursed,
            disbursedCash = disbursedCash,
            disbursedTransfer = disbursedTransfer,
            cashOnGround = cashOnHand,
            transferOnGround = transferInBank,
            moneyOnGround = moneyOnGround
        )
    }

    // --- OFFLINE SIMULATOR ---

    fun setOfflineMode(enabled: Boolean) {
        // The flag is updated before the network call and does not wait on the returned Task, so
        // createPayment sees the new mode immediately.
        _offlineMode.value = enabled
        if (enabled) {
            firestore.disableNetwork()
        } else {
            firestore.enableNetwork()
        }
    }

    // --- CRUD OPERATIONS / TRANSACTIONS ---

    fun createProject(project: Project, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        // A blank id lets Firestore generate one locally; copying it into the object keeps the
        // stored projectId field equal to the document id, which the stats filters match on.
        val docRef = if (project.projectId.isBlank()) {
            firestore.collection("projects").document()
        } else {
            firestore.collection("projects").document(project.projectId)
        }
        val finalProject = project.copy(projectId = docRef.id)
        docRef.set(finalProject)
            .addOnFailureListener { onFailure(it) }
        // Runs right after the write is issued, without waiting for it; a later failure still
        // reaches onFailure, so a caller can receive both callbacks.
        onSuccess()
    }

    fun updateProject(project: Project, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        // set without merge replaces the whole document. projectId must be non-blank, because
        // Firestore rejects an empty document path with an exception thrown to the caller.
        firestore.collection("projects").document(project.projectId)
            .set(project)
            .addOnFailureListener { onFailure(it) }
        onSuccess()
    }

    fun deleteProject(projectId: String, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        // Only the project document is removed; its pledgers and payments stay, drop out of
        // allProjectsWithStats, and are still counted in financialSummary.
        firestore.collection("projects").document(projectId)
            .delete()
            .addOnFailureListener { onFailure(it) }
        onSuccess()
    }

    fun createPledger(pledger: Pledger, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        val docRef = if (pledger.pledgerId.isBlank()) {
            firestore.collection("pledgers").document()
        } else {
            firestore.collection("pledgers").document(pledger.pledgerId)
        }
        // Whatever totals the caller passed are discarded, so a new pledger always starts with
        // nothing paid and its whole pledge outstanding; createPayment advances both fields later.
        val finalPledger = pledger.copy(
            pledgerId = docRef.id,
            totalPaid = 0.0,
            balance = pledger.pledgedAmount // Initial balance is total pledged
        )
        docRef.set(finalPledger)
            .addOnFailureListener { onFailure(it) }
        onSuccess()
    }

    fun updatePledger(pledger: Pledger, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        // Replaces the stored totalPaid and balance with the values in the passed object, so the
        // caller must carry the current figures or payment totals written by createPayment are
        // overwritten.
        firestore.collection("pledgers").document(pledger.pledgerId)
            .set(pledger)
            .addOnFailureListener { onFailure(it) }
        onSuccess()
    }

    fun deletePledger(pledgerId: String, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        firestore.collection("pledgers").document(pledgerId)
            .delete()
            .addOnFailureListener { onFailure(it) }
        onSuccess()
    }

    // Records a payment; when online, also updates the pledger's totalPaid and balance in a transaction
    fun createPayment(payment: Payment, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        // document().id generates an id on the device without a network round trip, so both the
        // offline and online paths can use it.
        val docId = if (payment.paymentId.isBlank()) {
            firestore.collection("payments").document().id
        } else {
            payment.paymentId
        }
        val finalPayment = payment.copy(paymentId = docId)
        val paymentDocRef = firestore.collection("payments").document(docId)
        val pledgerDocRef = firestore.collection("pledgers").document(payment.pledgerId)

        // Read once at the start; toggling the mode while this call is in flight does not change
        // the path chosen.
        val isOffline = _offlineMode.value

        // Transactions need the server, so offline only the payment is written and is queued
        // locally; the pledger's totalPaid and balance are left as they were for that payment.
        if (isOffline) {
            // Offline: write only the payment, via a batch
            val batch = firestore.batch()
            batch.set(paymentDocRef, finalPayment)
            batch.commit()
                .addOnSuccessListener { onSuccess() }
                .addOnFailureListener { onFailure(it) }
        } else {
            // Online: write the payment and update the pledger in one transaction
            firestore.runTransaction { transaction ->
                val snapshot = transaction.get(pledgerDocRef)
                if (snapshot.exists()) {
                    // Missing fields read as 0.0, so a pledger without totalPaid is treated as
                    // having paid nothing yet.
                    val currentPledgedAmount = snapshot.getDouble("pledgedAmount") ?: 0.0
                    val currentTotalPaid = snapshot.getDouble("totalPaid") ?: 0.0
                    
                    val newTotalPaid = currentTotalPaid + payment.amount
                    // Example: pledged 1000, already paid 400, payment 250 give totalPaid 650 and
                    // balance 350; a payment of 700 instead gives 1100 and balance 0.
                    val newBalance = maxOf(0.0, currentPledgedAmount - newTotalPaid)

                    // Apply operations
                    transaction.set(paymentDocRef, finalPayment)
                    // update touches only these two fields and leaves the rest of the pledger
                    // document unchanged.
                    transaction.update(pledgerDocRef, mapOf(
                        "totalPaid" to newTotalPaid,
                        "balance" to newBalance
                    ))
                } else {
                    // Pledger not found, write only the payment
                    transaction.set(paymentDocRef, finalPayment)
                }
            }.addOnSuccessListener { onSuccess() }
                .addOnFailureListener { onFailure(it) }
        }
    }

    /**
     * Follows the createProject pattern; each stored deposit shifts money from cashInHand to
     * transferOnGround in financialSummary.
     */
    fun createCashDeposit(deposit: CashDeposit, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        val docRef = if (deposit.depositId.isBlank()) {
            firestore.collection("cash_deposits").document()
        } else {
            firestore.collection("cash_deposits").document(deposit.depositId)
        }
        val finalDeposit = deposit.copy(depositId = docRef.id)
        docRef.set(finalDeposit)
            .addOnFailureListener { onFailure(it) }
        onSuccess()
    }

    /**
     * Follows the createProject pattern; disbursements reduce the on-hand figures in both the
     * per-project stats and the summary.
     */
    fun createDisbursement(disbursement: Disbursement, onSuccess: () -> Unit, onFailure: (Exception) -> Unit) {
        val docRef = if (disbursement.disbursementId.isBlank()) {
            firestore.collection("disbursements").document()
        } else {
            firestore.collection("disbursements").document(disbursement.disbursementId)
        }
        val finalDisb = disbursement.copy(disbursementId = docRef.id)
        docRef.set(finalDisb)
            .addOnFailureListener { onFailure(it) }
        onSuccess()
    }

    /**
     * Each call returns a new flow with its own listener for one projectId; there is no orderBy,
     * so results come in Firestore's default document-id order rather than by createdAt.
     */
    fun getPledgersForProject(projectId: String): Flow<List<Pledger>> = callbackFlow {
        val listener = firestore.collection("pledgers")
            .whereEqualTo("projectId", projectId)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null) {
                    val pledgers = snapshot.toObjects(Pledger::class.java)
                    trySend(pledgers)
                }
            }
        awaitClose { listener.remove() }
    }

    fun getPaymentsForProject(projectId: String): Flow<List<Payment>> = callbackFlow {
        val listener = firestore.collection("payments")
            .whereEqualTo("projectId", projectId)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null) {
                    val payments = snapshot.toObjects(Payment::class.java)
                    trySend(payments)
                }
            }
        awaitClose { listener.remove() }
    }

    /**
     * Filters on pledgerId instead of projectId but otherwise behaves like getPaymentsForProject.
     */
    fun getPaymentsForPledger(pledgerId: String): Flow<List<Payment>> = callbackFlow {
        val listener = firestore.collection("payments")
            .whereEqualTo("pledgerId", pledgerId)
            .addSnapshotListener { snapshot, error ->
                if (snapshot != null) {
                    val payments = snapshot.toObjects(Payment::class.java)
                    trySend(payments)
                }
            }
        awaitClose { listener.remove() }
    }

    // --- SEEDING MECHANISM ---
    // Seeds nothing; completes immediately.
    fun seedInitialDataIfEmpty(onComplete: () -> Unit) {
        // Calls onComplete synchronously on the caller's thread without reading or writing
        // Firestore.
        onComplete()
    }
}
