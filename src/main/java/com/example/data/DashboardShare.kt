/*
 * Describes an owner sharing with another email, starting pending with viewer access.
 */
package com.example.data

data class DashboardShare(
    val shareId: String = "",
    val ownerEmail: String = "",
    val sharedWithEmail: String = "",
    val accessLevel: String = "viewer",
    val status: String = "pending",
    val createdAt: Long = System.currentTimeMillis()
)
