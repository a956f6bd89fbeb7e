/*
 * Wraps UserInfoCard as a lazy-list item, passing the view model's user info and the caller's
 * login and money click handlers.
 */
package com.zentaro.jlb.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.zentaro.jlb.app.model.ProfileViewModel

class UserInfoItem(
    private val pvm: ProfileViewModel,
    private val onLoginClick: () -> Unit,
    private val onMoneyClick: () -> Unit
) {
    @Composable
    fun LazyItemScope.Content() {
        UserInfoCard(pvm.userInfo, onLoginClick, onMoneyClick)
    }
}
