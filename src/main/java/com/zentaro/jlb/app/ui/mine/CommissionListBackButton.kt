/*
 * Wraps a back-arrow icon button in a class whose composable invoke draws it and forwards clicks
 * to the supplied callback.
 */
package com.zentaro.jlb.app.ui.mine

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Taking onBack in the constructor lets callers build the button once and render it by calling the
 * instance.
 */
class CommissionListBackButton(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onBack,
            content = {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        )
    }
}
