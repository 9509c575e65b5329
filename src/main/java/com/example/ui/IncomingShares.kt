package com.example.ui

import com.example.data.DashboardShare

// Filters the [DashboardShare] list down to the grants this user has
// received (i.e. `sharedWithEmail == myEmail`, case-insensitive).
internal fun filterIncomingShares(shares: List<DashboardShare>, myEmail: String): List<DashboardShare> = shares.filter { it.sharedWithEmail.equals(myEmail, true) }
