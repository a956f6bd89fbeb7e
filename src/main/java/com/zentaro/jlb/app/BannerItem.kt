/*
 * Shows a banner ad as a lazy-list item. On first composition it asks the profile view model to
 * load the banner at a size based on screen width. Once the model reports a loaded ad, the ad's
 * native view is hosted in a FrameLayout through AndroidView. The update block empties the
 * container and takes the ad view out of any earlier parent before adding it, so the same view can
 * be attached again when the item is rebuilt.
 */
package com.zentaro.jlb.app

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.zentaro.jlb.app.model.ProfileViewModel

class BannerItem(
    private val pvm: ProfileViewModel,
    private val context: Context
) {
    @Composable
    fun LazyItemScope.Content() {
        val configuration = LocalConfiguration.current
        // Banner fills the screen width minus margins, keeping a 300:75 aspect ratio
        val adW = (configuration.screenWidthDp - 32).toFloat()
        // Integer division happens before the float conversion, e.g. a 360dp screen gives adW 328
        // and adH 328*75/300 = 82.
        val adH = ((configuration.screenWidthDp - 32) * 75 / 300).toFloat()
        // Keyed on Unit, so the load request runs when the item enters composition, not on each
        // recomposition.
        LaunchedEffect(Unit) {
            pvm.loadBannerOnce(
                context,
                "AD_SLOT_ID",
                adW, adH
            )
        }
        if (pvm.isBannerLoaded && pvm.getBannerAd() != null) {
            AndroidView(
                factory = { ctx ->
                    FrameLayout(ctx).apply {
                        id = View.generateViewId()
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(adH.dp)
                    .clip(RoundedCornerShape(6.dp)),
                update = { container ->
                    try {
                        // An Android View can have only one parent, so the container is emptied
                        // before the ad view is added again.
                        if (container.childCount > 0) {
                            container.removeAllViews()
                        }
                    } catch (_: Throwable) {}
                    // Detach the ad view from any previous parent before re-attaching it
                    pvm.getBannerAd()?.expressAdView?.let {
                        (it.parent as? ViewGroup)?.removeView(it)
                        // The ad view is added only if the removal above actually detached it.
                        if (it.parent == null) {
                            container.addView(it)
                        }
                    }
                }
            )
        }
    }
}
