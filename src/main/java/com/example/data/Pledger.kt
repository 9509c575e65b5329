/*
 * Holds one pledger's record within a project: contact details, amount pledged, amount paid so far
 * and balance, plus creator and creation time.
 */
package com.example.data

/**
 * Every field has a default, so a no-argument instance can be built; balance is stored as given,
 * not computed here from the other two amounts.
 */
data class Pledger(
    val pledgerId: String = "",
    val projectId: String = "",
    val fullName: String = "",
    val phone: String = "",
    val email: String = "",
    val parish: String = "",
    val pledgedAmount: Double = 0.0,
    val totalPaid: Double = 0.0,
    val balance: Double = 0.0,
    val createdBy: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
