package com.example.ui

import com.example.data.Disbursement

// Filters the disbursement list to those created by the given email
// (case-insensitive).
internal fun filterDisbursementsByCreator(disbursements: List<Disbursement>, dashEmail: String): List<Disbursement> = disbursements.filter { it.createdBy.equals(dashEmail, true) }
