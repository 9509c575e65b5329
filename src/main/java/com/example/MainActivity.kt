/*
 * Sets up Firebase when the activity is created, then builds the repository, view model and
 * Compose screen, in that order. Firebase options come from build-config fields when the key and
 * app id are usable. Otherwise the default app is created from bundled resources, but only if no
 * app exists yet. Any failure in that step is logged and does not stop the screen from being
 * built.
 */
package com.example

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import com.example.data.FaiiyaRepository
import com.example.ui.FaiiyaAppContent
import com.example.ui.FaiiyaViewModel
import com.example.ui.FaiiyaViewModelFactory
import com.example.ui.theme.MyApplicationTheme
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Initialize Firebase with custom BuildConfig options if set, otherwise from google-services.json if not yet initialized
        try {
            val customApiKey = com.example.BuildConfig.FIREBASE_API_KEY
            val customAppId = com.example.BuildConfig.FIREBASE_APP_ID
            val customProjectId = com.example.BuildConfig.FIREBASE_PROJECT_ID
            val customStorageBucket = com.example.BuildConfig.FIREBASE_STORAGE_BUCKET

            // Custom options are chosen only when both the API key and the app id are non-blank
            // and differ from the literal strings checked here. The project id and storage bucket
            // are passed on without any check, even if blank.
            val hasCustomConfig = customApiKey.isNotBlank() && 
                                  customApiKey != "YOUR_FIREBASE_API_KEY" &&
                                  customAppId.isNotBlank() &&
                                  customAppId != "YOUR_FIREBASE_APP_ID"

            // Looked up before any initialization and consulted only in the fallback branch, so a
            // default app that already exists is not initialized a second time.
            val existingApps = FirebaseApp.getApps(this)
            if (hasCustomConfig) {
                val options = FirebaseOptions.Builder()
                    .setApiKey(customApiKey)
                    .setApplicationId(customAppId)
                    .setProjectId(customProjectId)
                    .setStorageBucket(customStorageBucket)
                    .build()
                FirebaseApp.initializeApp(this, options)
                android.util.Log.i("MainActivity", "FirebaseApp initialized dynamically with custom BuildConfig options")
            } else if (existingApps.isEmpty()) {
                FirebaseApp.initializeApp(this)
                android.util.Log.i("MainActivity", "FirebaseApp initialized automatically with default google-services.json")
            } else {
                android.util.Log.i("MainActivity", "FirebaseApp was already initialized automatically")
            }
        } catch (e: Exception) {
            // Catching every Exception means startup always continues to the view model and UI.
            // The error goes only to the log.
            android.util.Log.e("MainActivity", "FirebaseApp initialization failed during setup", e)
        }

        val repository = FaiiyaRepository()
        val factory = FaiiyaViewModelFactory(repository)
        // ViewModelProvider keeps the view model across configuration changes. On recreation the
        // factory is not called, so the repository built just above is then left unused.
        val viewModel = ViewModelProvider(this, factory)[FaiiyaViewModel::class.java]

        setContent {
            MyApplicationTheme {
                FaiiyaAppContent(viewModel)
            }
        }
    }
}
