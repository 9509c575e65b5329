package com.example

// What the Android Gradle build would have generated. The custom Firebase options stay the
// placeholders that MainActivity treats as unset, so it goes on to the default app, whose options
// ship as string resources (res/values/strings.xml).
object BuildConfig {
    const val FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY"
    const val FIREBASE_APP_ID = "YOUR_FIREBASE_APP_ID"
    const val FIREBASE_PROJECT_ID = "YOUR_FIREBASE_PROJECT_ID"
    const val FIREBASE_STORAGE_BUCKET = "YOUR_FIREBASE_STORAGE_BUCKET"
}
