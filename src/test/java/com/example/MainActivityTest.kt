package com.example

import org.junit.Test

class MainActivityTest : AppTest() {
    override fun start() {}

    @Test
    fun startShowsSplashThenLogin() {
        compose.mainClock.autoAdvance = false
        seen("Faiiya")
        compose.mainClock.advanceTimeBy(1500)
        seen("Email")
        seen("Password")
        seen("Sign in with Google")
    }

    @Test
    fun startWithASignedInUserOpensTheDashboard() {
        super.start()
        register("ann@example.com")
        // A fresh start: a new view model in a new activity, the user still signed in.
        compose.runOnUiThread { compose.activity.viewModelStore.clear() }
        compose.activityRule.scenario.recreate()
        seen("Dashboard of ann@example.com")
    }
}
