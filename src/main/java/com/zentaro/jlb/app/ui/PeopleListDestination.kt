/*
 * Hosts the people list screen, whose only action is back, handled by popping the root
 * controller's back stack.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.mine.PeopleListScreen

internal class PeopleListDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Pops whichever entry is on top when pressed, which is not necessarily this one.
        PeopleListScreen(onBack = { rootNavController.popBackStack() })
    }
}
