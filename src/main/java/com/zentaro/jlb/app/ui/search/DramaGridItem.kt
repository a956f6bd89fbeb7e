package com.zentaro.jlb.app.ui.search

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.bytedance.sdk.djx.model.DJXDrama
import com.zentaro.jlb.app.R

/**
 * Cell content for a lazy grid. Each index reads from the items list captured here.
 */
class DramaGridItem(
  private val items: List<DJXDrama>,
  private val onItemClick: (Long, Int) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
    // Bits 0x6 describe scope and bits 0x30 describe index. When the caller leaves them unset,
    // they are filled from composer.changed: 0x4 or 0x20 means changed, 0x2 or 0x10 means the
    // same.
    if ((changed and 0x6) == 0) {
      dirty = dirty or
        (if (composer.changed(scope)) 0x4 else 0x2)
    }
    if ((changed and 0x30) == 0) {
      dirty = dirty or
        (if (composer.changed(index)) 0x20 else 0x10)
    }
    // Skips only when both arguments are unchanged (masked 0x93 equals 0x92) and the composer
    // permits skipping.
    if ((dirty and 0x93) == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(
        699_646_206,
        dirty,
        -1,
        "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)",
      )
    }
    // index must be within items, so this must be the same list the grid counted.
    val drama = items[index]
    composer.startReplaceGroup(-1_767_725_715)
    val modifier = Modifier.fillMaxWidth()
    composer.startReplaceGroup(220_071_841)
    // The non-short-circuit or makes both changed checks run every time, which keeps each stored
    // comparison value current.
    val invalid = composer.changed(onItemClick) or
      (composer.changedInstance(drama))
    val remembered = composer.rememberedValue()
    // 点击剧集：回调 onItemClick(id, index)
    val clickAction: () -> Unit = if (invalid || remembered === Composer.Companion.Empty) {
      val action = DramaClickAction(onItemClick, drama)
      composer.updateRememberedValue(action)
      action
    } else {
      @Suppress("UNCHECKED_CAST")
      (remembered as () -> Unit)
    }
    composer.endReplaceGroup()
    // The cover is cropped to 9:16 with 6 dp corners. The default image shows while loading and on
    // failure. A null title becomes empty text, cut to one line with an ellipsis.
    Column(
      modifier = modifier.clickable(onClick = clickAction),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
      content = {
        val context = LocalContext.current
        AsyncImage(
          model = ImageRequest
            .Builder(context)
            .data(drama.coverImage)
            .crossfade(enable = true)
            .build(),
          contentDescription = drama.title,
          modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .aspectRatio(9f / 16f),
          placeholder = painterResource(R.mipmap.djx_image_default),
          error = painterResource(R.mipmap.djx_image_default),
          contentScale = ContentScale.Crop,
          composer = composer,
          changed = 0,
          changed1 = 6,
        )
        Text(
          text = drama.title.orEmpty(),
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.bodyMedium,
          composer = composer,
          changed = 0,
          changed1 = 3120,
          i = 55_294,
        )
      },
    )
    // Closes the group opened before the drama lookup. Every start must keep a matching end.
    composer.endReplaceGroup()
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
