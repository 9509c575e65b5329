package com.example.ui

import com.example.data.CashDeposit

// Filters the cash-deposit list to those recorded by the given email
// (case-insensitive).
internal fun filterCashDepositsByRecorder(deposits: List<CashDeposit>, dashEmail: String): List<CashDeposit> = deposits.filter { it.recordedBy.equals(dashEmail, true) }
