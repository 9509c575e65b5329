package com.example.data

/**
 * A signed-in user's profile in the users collection, keyed by the auth uid. Every field is
 * defaulted for a no-argument constructor.
 */
data class UserRecord(
    val uid: String = "",
    val fullName: String = "",
    val email: String = "",
    val phone: String = "",
    val role: String = "viewer",
    val createdAt: Long = System.currentTimeMillis(),
    val lastLogin: Long = System.currentTimeMillis()
)
