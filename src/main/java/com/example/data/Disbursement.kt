/*
 * Records one amount paid out of a project to a recipient; every field has a default, and both
 * timestamps default to construction time.
 */
package com.example.data

data class Disbursement(
    val disbursementId: String = "",
    val projectId: String = "",
    val amount: Double = 0.0,
    val disbursedTo: String = "",
    val paymentMethod: String = "Transfer",
    val description: String = "",
    val disbursementDate: Long = System.currentTimeMillis(),
    val createdBy: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
