package com.example.ui

import com.example.data.Payment
import com.example.data.Pledger

/**
 * Each pledger rescans the whole payment list, so cost grows with pledgers times payments; one
 * with no payments gets paid 0.
 */
internal fun filterPledgersByCreatorAndQuery(
    pledgers: List<Pledger>,
    payments: List<Payment>,
    q: String,
    dashEmail: String,
): List<Pledger> {
    // Keep only the pledgers created by the given email (case-insensitive).
    val byCreator = pledgers.filter { it.createdBy.equals(dashEmail, true) }
    // Recompute each pledger's paid total from its payments and the remaining
    // balance, which never goes below 0.
    val withBalance = byCreator.map { p ->
        val paid = payments.filter { it.pledgerId == p.pledgerId }.sumOf { it.amount }
        val remaining = maxOf(0.0, p.pledgedAmount - paid)
        p.copy(totalPaid = paid, balance = remaining)
    }
    // A whitespace-only query keeps every scoped pledger.
    return if (q.isNotBlank()) {
        withBalance.filter {
            it.fullName.contains(q, true) || it.phone.contains(q, true) || it.email.contains(q, true) || it.parish.contains(q, true)
        }
    } else {
        withBalance
    }
}
