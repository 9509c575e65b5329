/*
 * Lets the lifecycle library build a FaiiyaViewModel, which needs the repository passed to its
 * constructor.
 */
package com.example.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.example.data.FaiiyaRepository

class FaiiyaViewModelFactory(private val repository: FaiiyaRepository) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(FaiiyaViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return FaiiyaViewModel(repository) as T
        }
        // Requests for classes that FaiiyaViewModel cannot be assigned to end here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
