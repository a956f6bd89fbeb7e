/*
 * Hosts the about screen, turning its back and open-web callbacks into navigation on the root
 * controller.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.mine.AboutScreen

internal class AboutDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        AboutScreen(
            onBack = { rootNavController.popBackStack() },
            onOpenWeb = { title, url -> rootNavController.navigate("web?title=${encode(title)}&url=${encode(url)}") },
        )
    }
}
