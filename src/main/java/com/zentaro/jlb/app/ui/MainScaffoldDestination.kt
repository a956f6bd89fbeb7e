/*
 * Shows the main scaffold, passing along the same root controller that the other destination
 * classes use.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

internal class MainScaffoldDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // The scaffold receives the controller itself, not callbacks as the other screens do.
        MainScaffold(rootNavController = rootNavController)
    }
}
