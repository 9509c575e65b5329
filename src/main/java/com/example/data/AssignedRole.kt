/*
 * Links an email to a role, defaulting to viewer, stamped with creation time.
 */
package com.example.data

data class AssignedRole(
    val email: String = "",
    val role: String = "viewer",
    val assignedBy: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
