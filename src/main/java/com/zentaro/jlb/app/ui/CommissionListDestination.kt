/*
 * Hosts the commission list screen and turns its back and money callbacks into root controller
 * navigation.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.mine.CommissionListScreen

internal class CommissionListDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        CommissionListScreen(
            onBack = { rootNavController.popBackStack() },
            onMoneyClick = { rootNavController.navigate("money/2") },
        )
    }
}
