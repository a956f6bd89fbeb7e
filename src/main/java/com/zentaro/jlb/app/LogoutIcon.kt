/*
 * Draws a clickable logout icon whose click launches UserManager.logout on the scope given at
 * construction, so logging out runs as a coroutine instead of inside the click handler.
 */
package com.zentaro.jlb.app

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.zentaro.jlb.app.manager.UserManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LogoutIcon(private val scope: CoroutineScope, private val context: Context) {

    @Composable
    operator fun invoke() {
        // Keyed on scope and context, the lambda is rebuilt only when either changes, so
        // recompositions reuse one click handler.
        val onClick = remember(scope, context) {
            {
                scope.launch {
                    UserManager.logout(context)
                }
                // Ends with Unit so the lambda is () -> Unit as clickable requires, rather than
                // returning the launched Job.
                Unit
            }
        }

        Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = "退出登录",
            modifier = Modifier.clickable(onClick = onClick),
            tint = MaterialTheme.colorScheme.onPrimaryContainer
        )
    }
}
