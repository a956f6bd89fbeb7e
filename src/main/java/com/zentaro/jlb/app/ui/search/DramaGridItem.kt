/*
 * Draws one cell of a drama grid: a cropped 9:16 cover image above a one-line title, with the
 * whole cell clickable. The grid passes in an index, and the cell uses it to read its drama from
 * the list the class holds. Clicks go to a remembered DramaClickAction, which reports that drama's
 * id and index.
 */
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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

class DramaGridItem(
    private val items: List<DJXDrama>,
    private val onItemClick: (Long, Int) -> Unit,
) {
    @Composable
    fun LazyGridItemScope.Content(index: Int) {
        // The index must lie within items; an index past the end throws instead of drawing an
        // empty cell.
        val drama = items[index]
        // 点击剧集：回调 onItemClick(id, index)
        val clickAction = remember(onItemClick, drama) { DramaClickAction(onItemClick, drama) }
        Column(
            modifier = Modifier.fillMaxWidth().clickable(onClick = clickAction),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The same default mipmap shows while the cover loads and when loading fails. Crop
            // fills the 9:16 frame and trims covers of other proportions.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(drama.coverImage)
                    .crossfade(true)
                    .build(),
                contentDescription = drama.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .aspectRatio(9f / 16f),
                placeholder = painterResource(R.mipmap.djx_image_default),
                error = painterResource(R.mipmap.djx_image_default),
                contentScale = ContentScale.Crop
            )
            // A null title becomes an empty line, and a long title is cut to one line ending in an
            // ellipsis.
            Text(
                text = drama.title.orEmpty(),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
