// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth, neither served nor
// reachable here): email/password and Google accounts kept in memory, one set per FirebaseApp, with
// only the members that the project calls. Errors come back as failed tasks with a message.
package com.google.firebase.auth

import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import java.util.IdentityHashMap
import java.util.UUID

class FirebaseAuthException(message: String) : Exception(message)

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?)

class AuthResult internal constructor(val user: FirebaseUser?)

class AuthCredential internal constructor(internal val idToken: String)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) = AuthCredential(idToken ?: "")
}

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String?)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkEmail(email)
        if (password.length < 6) throw FirebaseAuthException("The password must be at least 6 characters long.")
        if (accounts.containsKey(email.lowercase())) throw FirebaseAuthException("An account already uses this email address.")
        signIn(newAccount(email, null, password))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = attempt {
        checkEmail(email)
        val account = accounts[email.lowercase()] ?: throw FirebaseAuthException("No account uses this email address.")
        if (account.password != password) throw FirebaseAuthException("Wrong password for this account.")
        signIn(account)
    }

    /** Reads the email and name from the Google ID token's claims; creates the account on first use. */
    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> = attempt {
        // The token's claims are read without checking its signature, unlike Firebase, which
        // verifies the Google ID token.
        val claims = try {
            JSONObject(String(Base64.decode(credential.idToken.split('.')[1], Base64.URL_SAFE)))
        } catch (e: Exception) {
            throw FirebaseAuthException("The Google ID token can't be read.")
        }
        val email = claims.optString("email")
        checkEmail(email)
        signIn(accounts[email.lowercase()] ?: newAccount(email, claims.optString("name").ifBlank { null }, null))
    }

    /**
     * No email is sent here, unlike Firebase, which mails a reset link.
     */
    fun sendPasswordResetEmail(email: String): Task<Void?> = attempt {
        checkEmail(email)
        if (!accounts.containsKey(email.lowercase())) throw FirebaseAuthException("No account uses this email address.")
        null
    }

    fun signOut() {
        currentUser = null
    }

    /**
     * Tasks come back already complete, while Firebase's complete later.
     */
    private fun <T> attempt(action: () -> T): Task<T> = synchronized(this) {
        try {
            Tasks.forResult(action())
        } catch (e: FirebaseAuthException) {
            Tasks.forException(e)
        }
    }

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw FirebaseAuthException("The email address is empty or badly formed.")
    }

    private fun newAccount(email: String, displayName: String?, password: String?) =
        Account(FirebaseUser(UUID.randomUUID().toString(), email, displayName), password).also { accounts[email.lowercase()] = it }

    private fun signIn(account: Account): AuthResult {
        currentUser = account.user
        return AuthResult(account.user)
    }

    companion object {
        private val instances = IdentityHashMap<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        fun getInstance(): FirebaseAuth = synchronized(instances) { instances.getOrPut(FirebaseApp.getInstance()) { FirebaseAuth() } }
    }
}
