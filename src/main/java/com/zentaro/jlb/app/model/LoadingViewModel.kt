/*
 * Holds one Compose-observable loading flag, which the two methods set to true or false so that
 * bound UI recomposes.
 */
package com.zentaro.jlb.app.model

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class LoadingViewModel : ViewModel() {
    val isLoading = mutableStateOf(false)

    fun showLoading() {
        isLoading.value = true
    }

    fun hideLoading() {
        isLoading.value = false
    }
}
