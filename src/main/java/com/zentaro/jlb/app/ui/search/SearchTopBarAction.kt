package com.zentaro.jlb.app.ui.search

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.bytedance.sdk.djx.model.DJXDrama

internal class SearchTopBarAction(
    private val keyboardController: SoftwareKeyboardController?,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val items: MutableState<List<DJXDrama>>,
) : Function3<RowScope, Composer, Int, Unit> {
  override fun invoke(
    rowScope: RowScope,
    composer: Composer,
    changed: Int,
  ) {
    // When changed masked with 0x11 equals 0x10 and the composer allows skipping, the earlier
    // output is reused and nothing below runs.
    if (((changed and 0x11) == 0x10) && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        1_769_346_544,
        changed,
        -1,
        "com.zentaro.jlb.app.ui.search.SearchScreen.<anonymous>.<anonymous> (SearchScreen.kt:116)",
      )
    }
    composer.startReplaceGroup(-1_030_026_838)
    val controllerChanged = composer.changed(keyboardController)
    val controller = keyboardController
    val queryState = query
    val loadingState = loading
    val itemsState = items
    val remembered = composer.rememberedValue()
    val onClick: () -> Unit
    // The click lambda is stored in the composition and rebuilt only when keyboardController
    // changes or nothing is stored yet. query, loading and items are not compared, so the stored
    // lambda keeps the state objects it first captured.
    if (
      controllerChanged || remembered === Composer.Companion.Empty
    ) {
      // The search runs before the keyboard is hidden. A null controller only skips the hiding.
      val newValue: () -> Unit = {
        // 顶栏搜索按钮：触发搜索并收起键盘
        doSearch(queryState, loadingState, itemsState)
        controller?.hide()
      }
      composer.updateRememberedValue(newValue)
      onClick = newValue
    } else {
      // This slot only ever holds the lambda stored above, so the cast matches.
      onClick = @Suppress("UNCHECKED_CAST") (remembered as () -> Unit)
    }
    composer.endReplaceGroup()
    TextButton(
      onClick = onClick,
      content = `ComposableSingletons$SearchScreenKt`.`lambda-2`,
      composer = composer,
      changed = 805_306_368,
      i = 510,
    )
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
