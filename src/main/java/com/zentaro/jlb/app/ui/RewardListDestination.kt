/*
 * Hosts the reward list screen, whose back callback pops the root controller's back stack like the
 * other list destinations.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.mine.RewardListScreen

internal class RewardListDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        RewardListScreen(onBack = { rootNavController.popBackStack() })
    }
}
