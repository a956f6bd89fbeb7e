/*
 * Wraps GrowthSection as a lazy-list item and passes it the view model's current user info.
 */
package com.zentaro.jlb.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zentaro.jlb.app.model.ProfileViewModel

class GrowthItem(
    private val pvm: ProfileViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        GrowthSection(pvm.userInfo)
    }
}
