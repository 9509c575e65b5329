/*
 * Records one amount a pledger paid toward a project; every field has a default, and both
 * timestamps default to construction time.
 */
package com.example.data

data class Payment(
    val paymentId: String = "",
    val projectId: String = "",
    val pledgerId: String = "",
    val amount: Double = 0.0,
    val paymentMethod: String = "",
    val referenceNumber: String = "",
    val paymentDate: Long = System.currentTimeMillis(),
    val createdBy: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
