/*
 * Adds one NavigationBarItem per entry of bottomNavItems to the caller's row. An item is marked
 * selected when the current destination, or any graph containing it, has that route. A tap
 * navigates the tab controller with pop-up, single-top and restore options.
 */
package com.zentaro.jlb.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination

/**
 * 底部导航栏：每个 bottomNavItems 一项，切换的是 Tabs 导航器
 */
@Composable
fun RowScope.bottomBarItems(currentDestination: NavDestination?, tabNavController: NavController) {
    // The whole hierarchy is checked, so a screen nested under a tab's graph still highlights that
    // tab.
    bottomNavItems.forEach { item ->
        NavigationBarItem(
            selected = currentDestination?.hierarchy?.any { it.route == item.route } == true,
            onClick = {
                tabNavController.navigate(item.route) {
                    // Pops back to the start tab and keeps each tab's state, so switching never
                    // stacks tabs.
                    popUpTo(tabNavController.graph.findStartDestination().id) {
                        saveState = true
                    }
                    launchSingleTop = true
                    // Brings back what saveState stored for the target tab when it was left.
                    restoreState = true
                }
            },
            icon = { Icon(item.icon, contentDescription = item.label) },
            label = { Text(item.label) }
        )
    }
}
