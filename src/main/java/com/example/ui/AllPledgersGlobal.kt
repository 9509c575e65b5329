package com.example.ui

import com.example.data.Payment
import com.example.data.Pledger

// Unscoped version of [filterPledgersByCreatorAndQuery]: every pledger,
// regardless of creator, with the same paid/remaining computation.
internal fun withPledgedBalances(pledgers: List<Pledger>, payments: List<Payment>): List<Pledger> = pledgers.map { p ->
        val paid = payments.filter { it.pledgerId == p.pledgerId }.sumOf { it.amount }
        // Overpaying clamps to zero: pledged 100 with 130 paid gives remaining 0, not -30.
        val remaining = maxOf(0.0, p.pledgedAmount - paid)
        p.copy(totalPaid = paid, balance = remaining)
    }
