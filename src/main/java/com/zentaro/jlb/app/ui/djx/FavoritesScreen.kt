/*
 * Shows the user's favorited dramas from the DJX SDK in a two-column grid, loaded page by page.
 * The local loadPage requests one page and writes the result into remembered state. An initial
 * effect resets that state and loads page 1, and a full-width footer cell at the end of the grid
 * asks for the next page each time the list grows. The loading and items state decide whether a
 * spinner, an empty message or the grid is shown. Tapping a cell hands the drama's id and index to
 * onItemClick.
 */
package com.zentaro.jlb.app.ui.djx

import android.util.Log
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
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
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.IDJXService
import com.bytedance.sdk.djx.model.DJXDrama
import com.bytedance.sdk.djx.model.DJXError
import com.bytedance.sdk.djx.model.DJXOthers
import com.zentaro.jlb.app.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FavoritesScreen(onBack: () -> Unit, onItemClick: (Long, Int) -> Unit) {
    val context = LocalContext.current
    // Holds the last page that loaded successfully, not the one in flight, so the footer requests
    // page.intValue + 1.
    val page = remember { mutableIntStateOf(1) }
    val items = remember { mutableStateOf<List<DJXDrama>>(emptyList()) }
    val hasMore = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // Also used as the end-of-list test: a page shorter than this means nothing follows.
    val pageSize = 10

    // Skips while a request is running; later pages only load while more are expected
    fun loadPage(p: Int) {
        // Page 1 skips the hasMore check, so a fresh load still runs after the end was reached.
        if (loadingMore.value || (!hasMore.value && p != 1)) return
        loadingMore.value = true
        DJXSdk.service()?.getFavorList(p, pageSize, object : IDJXService.IDJXCallback<List<DJXDrama>> {
            override fun onSuccess(data: List<DJXDrama>?, others: DJXOthers?) {
                Log.d("aaa", "收藏列表 ： " + data)
                val list = data ?: emptyList()
                // Page 1 replaces the list and later pages append to it. For example, pages of 10
                // and then 4 give 14 items.
                items.value = if (p == 1) list else items.value + list
                // For example, 10 results give true, while 4, an empty list or null data give
                // false, which removes the footer.
                hasMore.value = list.size >= pageSize
                page.intValue = p
                // Clearing loading here ends the full-screen spinner after the first response, and
                // later pages leave it false.
                loading.value = false
                loadingMore.value = false
            }

            override fun onError(code: DJXError) {
                // Only the flags change, so items, page and hasMore keep their previous values
                // after a failure.
                loading.value = false
                loadingMore.value = false
            }
        })
    }

    // The Unit key runs this once when the screen enters composition, and it resets every piece of
    // state before requesting page 1.
    LaunchedEffect(Unit) { page.intValue = 1; items.value = emptyList(); hasMore.value = true; loading.value = true; loadPage(1) }

    Scaffold(
        topBar = { TopAppBar(title = { }, navigationIcon = { IconButton(onClick = onBack) { Text("返回") } }, colors = TopAppBarDefaults.topAppBarColors()) }
    ) { padding ->
        when {
            // loading is true only for the first load, so later pages show the small footer
            // spinner instead.
            loading.value -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            items.value.isEmpty() -> Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) { Text("暂无收藏", style = MaterialTheme.typography.bodyMedium) }
            else -> {
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    modifier = Modifier.fillMaxSize().padding(padding),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Reading the list once keeps the item count and the indexing on the same
                    // snapshot.
                    val list = items.value
                    items(list.size) { index ->
                        val d = list[index]
                        Column(Modifier.fillMaxWidth().clickable { onItemClick(d.id, d.index) }) {
                            AsyncImage(
                                model = ImageRequest.Builder(context).data(d.coverImage).crossfade(true).build(),
                                contentDescription = d.title,
                                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).aspectRatio(9f / 16f),
                                placeholder = painterResource(R.mipmap.djx_image_default),
                                error = painterResource(R.mipmap.djx_image_default),
                                contentScale = ContentScale.Crop
                            )
                            // A null title shows as blank text.
                            Text(d.title ?: "", style = MaterialTheme.typography.bodyMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    if (hasMore.value) {
                        // Spanning both columns puts the footer on its own row below the last
                        // cell.
                        item(span = { GridItemSpan(2) }) {
                            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                // The lazy grid composes this cell only when it comes near the
                                // viewport, and the effect restarts whenever the list size
                                // changes. For example, after 10 items arrive it loads page 2, and
                                // at 20 items it loads page 3. After an error the size stays the
                                // same, so the effect does not run again.
                                LaunchedEffect(items.value.size) { loadPage(page.intValue + 1) }
                                if (loadingMore.value) {
                                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
