/*
 * Holds a project's name, description, target amount and status, plus its creator and creation
 * time.
 */
package com.example.data

/**
 * Status defaults to "active", and createdAt takes the clock time at construction.
 */
data class Project(
    val projectId: String = "",
    val projectName: String = "",
    val description: String = "",
    val targetAmount: Double = 0.0,
    val status: String = "active",
    val createdBy: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
