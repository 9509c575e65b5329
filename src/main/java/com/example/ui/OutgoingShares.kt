package com.example.ui

import com.example.data.DashboardShare

// Mirror of filterIncomingShares: keeps the shares this user granted
// (i.e. `ownerEmail == myEmail`, case-insensitive).
internal fun filterOutgoingShares(shares: List<DashboardShare>, myEmail: String): List<DashboardShare> = shares.filter { it.ownerEmail.equals(myEmail, true) }
