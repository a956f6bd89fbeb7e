/*
 * Hosts the money record list screen; going back pops the root controller's back stack.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.mine.GetMoneyListScreen

internal class GetMoneyListDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The boolean result of popBackStack is dropped, so a failed pop goes unreported.
        GetMoneyListScreen(onBack = { rootNavController.popBackStack() })
    }
}
