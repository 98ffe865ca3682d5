/*
 * Manages a banner ad that is shown as a view rather than launched full screen. Its chosen AdSize
 * is kept alongside a numeric sizeId, and the layout-param builders use that id to pick a standard
 * size or fall back to the raw one. The init block turns on showing without network for every
 * banner agent. initManager adopts the banner size supplied by the manager. An ad counts as cached
 * only while getView returns a view. On destroy, that view is detached from its parent on the main
 * thread.
 */
package com.velvovik.mediation

import android.app.Activity
import android.view.View
import android.view.ViewGroup

import androidx.annotation.EmptySuper
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread

import com.velvovik.internal.mediation.MediationManager2

import ads.AdSize

import java.util.concurrent.atomic.AtomicBoolean

abstract class BannerMediationAgent(placementId: String, enabled: Boolean)
    : MediationAgent(placementId) {

    constructor(placementId: String) : this(placementId, true)

    internal var refreshPaused = AtomicBoolean(false)

    init {
        setShowWithoutNetwork(true)
    }

    @MainThread
    @EmptySuper
    open fun create() {
    }

    /**
     * Getter to return a view need be displayed, or null otherwise.
     */
    abstract fun getView(): View?

    @Deprecated("unused", level = DeprecationLevel.ERROR)
    fun showFailed(error: String) {
        onAdFailedToLoad(error, 0, -1)
    }

    @Deprecated("unused")
    override fun showAd(activity: Activity) {
    }

    var sizeId = -1

    var size = AdSize.Banner
        set(value) {
            field = value
            // The field keeps the raw value, but sizeId is derived from the normalized one: 0, 1
            // or 2 for the three standard sizes and -1 otherwise. For example, a size that
            // normalizes to FullBanner gives sizeId 1.
            val fixed = value.normalized()
            sizeId = when {
                fixed == AdSize.Banner -> 0
                fixed == AdSize.FullBanner -> 1
                fixed == AdSize.LeaderBoard -> 2
                else -> -1
            }
        }

    fun createLayoutParams(): ViewGroup.LayoutParams {
        val context = context
        // Known ids rebuild the standard AdSize, so a custom size that normalized to a standard
        // one is laid out at that standard size. Id -1 uses the stored size as set.
        val size = when (sizeId) {
            0 -> AdSize.Banner
            1 -> AdSize.FullBanner
            2 -> AdSize.LeaderBoard
            else -> size
        }
        return ViewGroup.LayoutParams(
            size.width(context),
            size.height(context)
        )
    }

    fun createAdaptiveLayout(): ViewGroup.LayoutParams {
        val context = context
        val size = size
        val width = size.width(context)
        val adaptiveHeight = size.heightDp()
        // If the size's dp height is above 250 (for example 300), the LeaderBoard height is used
        // instead. At exactly 250 or less, the size's own height is kept.
        val adaptedHeight = if (adaptiveHeight > 250) {
            AdSize.LeaderBoard.height(context)
        } else {
            size.height(context)
        }
        return ViewGroup.LayoutParams(width, adaptedHeight)
    }

    fun createWrapContentParams(): ViewGroup.LayoutParams {
        return createLayoutParams()
    }

    final override fun initManager(manager: MediationManager2, cpm: Double, netInfo: MediationInfo) {
        super.initManager(manager, cpm, netInfo)

        // This assigns through the size setter, so sizeId is recomputed as well. A null result
        // leaves the current size unchanged.
        manager.fetchBannerAspects()?.let {
            size = it
        }
    }

    /**
     * Called after view being rendered on screen.
     */
    @WorkerThread
    @EmptySuper
    open fun impressionComplete() {
    }

    var refreshable: Boolean
        get() = true
        set(value) {}

    @WorkerThread
    override fun isAdCached(): Boolean {
        // Both the base cache status and an existing view are required. onRequestSuccess therefore
        // reports "Loaded but not cached" when the view is still null.
        return super.isAdCached() && getView() != null
    }

    fun setRefreshTimerPause(value: Boolean) {
        refreshPaused.set(value)
    }

    @MainThread
    @EmptySuper
    open fun pause() {
    }

    @MainThread
    @EmptySuper
    open fun resume() {
    }

    @MainThread
    override fun onDestroyMainThread(target: Any) {
        // Only a View target whose parent is a ViewGroup is handled. The view removed from that
        // parent is the one returned by getView, not the target itself.
        if (target is View) {
            val parent = target.parent
            if (parent is ViewGroup) {
                val view = getView()
                parent.removeView(view)
                log("View removed from parent on Destroy")
            }
        }
    }

    override fun onAdShown() {
    }

    override fun onAdClosed() {
    }

}
