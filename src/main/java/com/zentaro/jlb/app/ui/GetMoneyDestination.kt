/*
 * Hosts the money screen, reading a type argument from the back stack entry and passing it on
 * together with back and record-list navigation.
 */
package com.zentaro.jlb.app.ui

import android.util.Log
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.zentaro.jlb.app.ui.mine.GetMoneyScreen

internal class GetMoneyDestination(
    private val rootNavController: NavHostController,
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val typeAsString = backStackEntry.arguments?.getString("type")
        val typeAsInt = typeAsString?.toIntOrNull()
        var type = 0
        // Falls back to 0 when the argument is absent or not an integer: "2" gives 2, while "x" or
        // null gives 0.
        if (typeAsString != null && typeAsInt != null) type = typeAsInt
        Log.d("aaa", "type : $type")
        GetMoneyScreen(
            type = type,
            onBack = { rootNavController.popBackStack() },
            onRecordClick = { rootNavController.navigate("getMoneyList") },
        )
    }
}
