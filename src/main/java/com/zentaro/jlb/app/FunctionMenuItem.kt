/*
 * Shows a titled function menu as a lazy-list item. The view model supplies the grid entries for
 * the given context, and FunctionGrid reports back the title of the tapped entry. A tap on the
 * contact entry sets the shared showContact state to true, so the caller can open its dialog.
 * Every other title goes to onMenuClick unchanged.
 */
package com.zentaro.jlb.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import android.content.Context

import com.zentaro.jlb.app.model.ProfileViewModel

/**
 * showContact belongs to the caller; this item only ever sets it to true, so hiding the dialog is
 * up to whoever reads it.
 */
class FunctionMenuItem(
    private val pvm: ProfileViewModel,
    private val context: Context,
    private val onMenuClick: (String) -> Unit,
    private val showContact: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "功能菜单",
                modifier = Modifier.padding(bottom = 12.dp),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            // The contact entry opens the contact dialog instead of being forwarded
            FunctionGrid(items = pvm.getFunctionItems(context)) { title ->
                if (title == "联系方式") showContact.value = true else onMenuClick(title)
            }
        }
    }
}
