/*
 * Records one bank cash deposit. Deposit and creation times both default to construction time in
 * milliseconds.
 */
package com.example.data

data class CashDeposit(
    val depositId: String = "",
    val amount: Double = 0.0,
    val bankName: String = "",
    val referenceNumber: String = "",
    val depositDate: Long = System.currentTimeMillis(),
    val recordedBy: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
