/*
 * Puts a search text button into a top bar row. The class holds the query, loading and results
 * states so the button can start a search without owning them. A click passes all three states to
 * doSearch and then hides the software keyboard when a controller exists.
 */
package com.zentaro.jlb.app.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.bytedance.sdk.djx.model.DJXDrama

internal class SearchTopBarAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<DJXDrama>>,
) {
    @Composable
    fun RowScope.Content() {
        // The click lambda is rebuilt only when keyboardController changes, so it keeps the state
        // objects it first captured.
        val onClick = remember<() -> Unit>(keyboardController) {
            {
                // 顶栏搜索按钮：触发搜索并收起键盘
                doSearch(query, loading, items)
                // With a null controller the search still runs, and only hiding the keyboard is
                // skipped.
                keyboardController?.hide()
            }
        }
        TextButton(onClick = onClick) {
            Text("搜索")
        }
    }
}
