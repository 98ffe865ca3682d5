/*
 * Wraps a loaded Vungle NativeAd as a mediation native ad. Construction copies the ad's text,
 * rating and icon into the base fields. registerView binds the SDK ad to the host view's media,
 * icon and clickable views. releaseAd unregisters and drops the SDK ad, and registerView throws
 * after that.
 */
package com.velvovik.adapters.vungle

import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.velvovik.mediation.NativeMediationAd
import com.velvovik.sdk.nativead.NativeAdView
import com.vungle.ads.NativeAd
import com.vungle.ads.internal.ui.view.b_2
import kotlin.math.roundToInt

internal class VungleRenderedNativeAd(ad: NativeAd) : NativeMediationAd() {

    /**
     * Set to null by releaseAd, after which registerView throws UnsupportedOperationException; an
     * ad that cannot play throws IllegalStateException instead.
     */
    private var nativeAd: NativeAd? = ad

    init {
        ad.apply {
            // Empty SDK strings become null so absent fields stay unset; adSponsoredText feeds
            // both the advertiser and store fields.
            setTitle(adTitle.ifEmpty { null })
            setAdvertiser(adSponsoredText.ifEmpty { null })
            setBody(adBodyText.ifEmpty { null })
            setRating(adStarRating)
            setStore(adSponsoredText.ifEmpty { null })
            setIconUri(appIcon.ifEmpty { null }?.let { Uri.parse(it) })
            preferredHeight = 0
        }
    }

    override fun registerView(view: NativeAdView) {
        val ad = nativeAd ?: throw UnsupportedOperationException()
        if (!ad.canPlayAd()) throw IllegalStateException()

        // An existing b_2 child of the media frame is reused, and otherwise a new one is made.
        var mediaView = view.mediaView?.getChildAt(0) as? b_2
        if (mediaView == null) {
            mediaView = createMediaView(view.context)
        }

        val clickableViews = view.clickableViews
        clickableViews.add(mediaView)

        val choises = view.adChoicesView?.getChildAt(0)

        // Falls back to the whole ad view when no AdChoices frame is present
        ad.registerViewForInteraction(
            choises as? FrameLayout ?: view,
            mediaView,
            view.iconView,
            clickableViews
        )
    }

    override fun createMediaView(context: Context): b_2 {
        return b_2(context)
    }

    override fun releaseAd() {
        nativeAd?.unregisterView()
        nativeAd = null
    }

    override fun createNativeView(context: Context): View = FrameLayout(context).apply {
        // Twenty density-independent pixels converted to pixels; for example, density 2.75 gives a
        // 55 by 55 frame.
        val size = (context.resources.displayMetrics.density * 20f).roundToInt()
        layoutParams = ViewGroup.LayoutParams(size, size)
    }
}
