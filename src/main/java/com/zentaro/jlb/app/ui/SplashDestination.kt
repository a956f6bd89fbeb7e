/*
 * Shows the splash screen and, once it signals, replaces it with the main route.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.splash.SplashScreen

internal class SplashDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        SplashScreen(onNavigate = {
            rootNavController.navigate("main") {
                // Removing splash inclusively before main is added means Back from main cannot
                // return to the splash screen.
                popUpTo("splash") { inclusive = true }
            }
        })
    }
}
