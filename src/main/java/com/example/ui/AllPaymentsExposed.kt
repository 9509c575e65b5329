package com.example.ui

import com.example.data.Payment

// Filters the payment list to those created by the given email
// (case-insensitive).
internal fun filterPaymentsByCreator(payments: List<Payment>, dashEmail: String): List<Payment> = payments.filter { it.createdBy.equals(dashEmail, true) }
