/*
 * Holds totals across projects: pledged, paid and outstanding amounts, splits by cash and
 * transfer, deposits, disbursements and money still on hand.
 */
package com.example.data

/**
 * Every field defaults to zero, so a no-argument instance means no data; fulfillmentRate is a
 * Float, money values are Double.
 */
data class FaiiyaSummary(
    val totalProjects: Int = 0,
    val totalPledgers: Int = 0,
    val totalAmountPledged: Double = 0.0,
    val totalAmountPaid: Double = 0.0,
    val totalOutstanding: Double = 0.0,
    val cashReceived: Double = 0.0,
    val transferReceived: Double = 0.0,
    val cashInHand: Double = 0.0,
    val totalDeposited: Double = 0.0,
    val fulfillmentRate: Float = 0f,
    val totalDisbursed: Double = 0.0,
    val disbursedCash: Double = 0.0,
    val disbursedTransfer: Double = 0.0,
    val cashOnGround: Double = 0.0,
    val transferOnGround: Double = 0.0,
    val moneyOnGround: Double = 0.0
)
