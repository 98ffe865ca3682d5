/*
 * Stores the text, image and media details of a native ad as filled in by a network adapter, and
 * serves them back through the NativeAd2 getters. Subclasses must supply destroy, createNativeView
 * and registerView. createMediaView builds a simple image view from the stored main image.
 * createContentView wraps everything in a NativeAdView bound to a given AdSize. It then reports
 * the outcome to the owning MediationAgent: onAdLoaded when binding succeeds, or onAdFailedToLoad
 * followed by destroy when anything throws.
 */
package com.velvovik.mediation

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.velvovik.internal.ImageLoader
import com.velvovik.internal.bind
import com.velvovik.sdk.nativead.NativeAd2
import com.velvovik.sdk.nativead.NativeAdView

import ads.AdSize

import java.lang.ref.WeakReference

abstract class NativeMediationAd : NativeAd2() {

    private var adLabel = "Ad"
    private var title: String? = null
    private var storeName: String? = null
    private var advertiser: String? = null
    private var description: String? = null

    private var rating: Double? = null

    private var price: String? = null

    private var icon: Drawable? = null
    private var iconUri: Uri? = null

    private var mainImage: Drawable? = null
    private var mainImageUri: Uri? = null

    private var hasVideo = false

    private var domain: String? = null
    private var installs: String? = null

    private var mediaAutoplay = true

    /**
     * The default aspect ratio is 16:9 (16 / 9 ≈ 1.7777778) until an adapter sets a different one.
     */
    private var aspectRatio = 1.7777778f
    private var preferredHeight = 120

    override fun getTitle() = title

    open fun setTitle(title: String?) {
        this.title = title
    }

    override fun getStore() = storeName

    open fun setStore(value: String?) {
        storeName = value
    }

    override fun getAdvertiser() = advertiser

    open fun setAdvertiser(value: String?) {
        advertiser = value
    }

    override fun getBody() = description

    open fun setBody(body: String?) {
        description = body
    }

    override fun getAdLabel() = adLabel

    open fun setAdLabel(value: String) {
        adLabel = value
    }

    override fun getIcon() = icon

    open fun setIcon(drawable: Drawable?) {
        icon = drawable
    }

    override fun getIconUri() = iconUri

    open fun setIconUri(icon: Uri?) {
        iconUri = icon
    }

    open fun getMainImage() = mainImage

    open fun setMainImage(drawable: Drawable?) {
        mainImage = drawable
    }

    open fun getMainImageUri() = mainImageUri

    open fun setMainImageUri(uri: Uri?) {
        mainImageUri = uri
    }

    override fun getRating() = rating

    open fun setRating(rating: Double?) {
        this.rating = rating
    }

    override fun getPrice() = price

    open fun setPrice(value: String?) {
        price = value
    }

    override fun getDomain() = domain

    open fun setDomain(value: String?) {
        domain = value
    }

    override fun getInstalls() = installs

    open fun setInstalls(value: String?) {
        installs = value
    }

    /**
     * Integer division truncates the count, and anything below 1000 clears the value. For example,
     * 999 gives null, 25 400 gives "25K" and 3 500 000 gives "3M".
     */
    fun setInstallCount(value: Int) {
        setInstalls(
            when {
                value < 1000 -> null
                value < 1000000 -> "${value / 1000}K"
                else -> "${value / 1000000}M"
            }
        )
    }

    open fun hasVideo() = hasVideo

    open fun setHasMediaView(value: Boolean) {
        hasVideo = value
    }

    open fun setMediaAutoplay(value: Boolean) {
        mediaAutoplay = value
    }

    open fun getAspectRatio(): Float {
        return aspectRatio
    }

    open fun setAspectRatio(value: Float) {
        aspectRatio = value
    }

    fun getPreferredHeight(): Int {
        return preferredHeight
    }

    fun setPreferredHeight(value: Int) {
        preferredHeight = value
    }

    abstract override fun destroy()

    abstract fun createNativeView(context: Context): View

    abstract fun registerView(view: NativeAdView)

    open fun createMediaView(context: Context): View? {
        // A ready drawable takes priority over a URI. The URI path hands loading to ImageLoader,
        // and when neither is set there is no media view.
        getMainImage()?.let { drawable ->
            val view = ImageView(context)
            view.setImageDrawable(drawable)
            return view
        }

        getMainImageUri()?.let { uri ->
            val view = ImageView(context)
            ImageLoader.load(uri, view)
            return view
        }
        return null
    }

    fun renderInto(container: ViewGroup, toView: NativeAdView) {
        toView.attachTo(container)
    }

    /**
     * The view is built on the application context of the agent's context. Any throwable from
     * building or binding is reported through onAdFailedToLoad with code 0 and the default delay
     * of -1, so the failure is posted rather than executed at once. The native ad is then
     * destroyed; a failure while destroying is only logged as a warning, and null is returned.
     */
    fun createContentView(agent: MediationAgent, size: AdSize): View? {
        return try {
            val context = agent.context.applicationContext
            val view = NativeAdView(context)
            bind(view, this, size)

            // The view keeps only a weak reference to this ad, so holding the view does not by
            // itself keep the native ad alive.
            view.pendingAd = WeakReference(this)

            // The loaded notification is sent only after binding succeeds, so a failure in bind
            // never reaches onAdLoaded.
            agent.onAdLoaded()
            view
        } catch (th: Throwable) {
            agent.onAdFailedToLoad(th.message, 0)
            try {
                destroy()
            } catch (inner: Throwable) {
                agent.warning("Destroy Native content failed: $inner")
            }
            null
        }
    }

}
