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
}
