package com.velvovik.mediation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.annotation.AnyThread
import androidx.annotation.CallSuper
import androidx.annotation.EmptySuper
import androidx.annotation.WorkerThread

import com.velvovik.internal.ClassFinder
import com.velvovik.internal.ManagerReference
import com.velvovik.internal.content.CallbackTask
import com.velvovik.internal.content.ContentWrapper
import com.velvovik.internal.content.PaidEvent
import com.velvovik.internal.impl.InvalidMediationAdapter
import com.velvovik.internal.mediation.DefaultMediationInfo
import com.velvovik.internal.mediation.LoadListener
import com.velvovik.internal.mediation.MediationManager2
import com.velvovik.internal.services.AdsServices
import com.velvovik.sdk.base.TaskScheduler
import com.velvovik.sdk.nativead.NativeAd2
import com.cleversolutions.ads.AdPaidCallback

import java.lang.ref.WeakReference

/**
 * Base for one network's ad within mediation. The content and load listeners are held weakly, so
 * this agent does not keep them alive. Once they are collected or cleared, callbacks to them are
 * skipped.
 */
@Suppress("SpellCheckingInspection")
abstract class MediationAgent(placementId: String)
    : BaseMediationAd(placementId, DefaultMediationInfo()), MediationInitListener {

    private val contentListenerRef = ManagerReference<ContentWrapper>(null)
    private val loadListenerRef = ManagerReference<LoadListener>(null)

    private var showWithoutNetwork = true

    fun isShowWithoutNetwork(): Boolean {
        return showWithoutNetwork
    }

    fun setShowWithoutNetwork(enable: Boolean) {
        showWithoutNetwork = enable
    }

    var isWaitForPayments = false

    /**
     * -1.0 means no price has been set yet.
     */
    final override var cpm = -1.0

    /**
     * Prefers the manager's context when it is an Activity; otherwise uses the platform's current
     * activity.
     */
    fun findActivity(): Activity {
        var ref = manager?.context
        return if (ref is Activity) ref
        else AdsServices.platform.activity
    }

    internal fun getContentListener(): ContentWrapper? {
        return contentListenerRef.reference?.get()
    }

    internal fun setContentListener(value: ContentWrapper?) {
        contentListenerRef.reference = when (value) {
            null -> null
            else -> WeakReference<ContentWrapper>(value)
        }
    }

    /**
     * Never null: falls back to the platform context when there is no manager or it has no
     * context.
     */
    val context: Context
        get() {
            val manager = manager
            if (manager != null) {
                val context = manager.context
                if (context != null) return context
            }
            return AdsServices.platform.context
        }

    internal open fun initManager(manager: MediationManager2, cpm: Double, netInfo: MediationInfo) {
        // Cleared so a reused agent does not carry the previous failure message.
        error = ""
        this.manager = manager
        networkInfo = netInfo
        // Only a value above -0.1 replaces the price, so -1.0 and -0.1 keep the current cpm, while
        // 0.0 is accepted.
        if (cpm > -0.1) this.cpm = cpm
    }

    internal fun getLoadListener(): LoadListener? {
        return loadListenerRef.reference?.get()
    }

    internal fun setLoadListener(value: LoadListener?) {
        loadListenerRef.reference = when (value) {
            null -> null
            else -> WeakReference<LoadListener>(value)
        }
    }

    /**
     * Requesting an ad from a network.
     *
     * This is called from a network worker (non-UI) thread.
     */
    abstract fun requestAd()

    @WorkerThread
    final override fun beginRequest() {
        super.beginRequest()

        // A missing load listener only produces a warning; the request still goes ahead.
        if (getLoadListener() == null) {
            warning("Request listener not set")
        }
        requestAd()
    }

    /**
     * Handles a successful load of the ad.
     *
     * This is called from a mediation wrapper worker (non-UI) thread.
     *
     * @see [onRequestFailed]
     */
    @WorkerThread
    final override fun onRequestSuccess() {
        manager?.let {
            if (AdsServices.debugLogs) {
                val msg = "${it.displayName} [${networkInfo.identifier}] Loaded [$lastResponseTime ms]"
                Log.println(Log.DEBUG, "CAS.AI", msg)
            }
        }
        super.onRequestSuccess()
        // A success without a cached ad is turned into a failure with code 0 and delay -1, so
        // listeners never receive an uncached ad as loaded.
        if (!isAdCached()) {
            onRequestFailed("Loaded but not cached", 0, -1)
            return
        }
        // Unregistered before the load listener is told, as on every failure path.
        manager?.unregister(this)

        getLoadListener()?.onLoaded(this)
    }

    /**
     * Notify that the ad has been loaded.
     */
    @CallSuper
    open fun onAdLoaded() {
        TaskScheduler.post(ContentActionTask(this, 0, null, 6))
    }

    /**
     * Occurs when the request fails with internal code.
     *
     * This is called from a mediation wrapper worker (non-UI) thread.
     *
     * @param [message] Description of the failure.
     * @param [code] Describes Mediation SDK method error type.
     *
     * @see [onRequestSuccess]
     */
    @WorkerThread
    final override fun onRequestFailed(message: String, code: Int, delay: Int) {
        manager?.let {
            if (AdsServices.debugLogs) {
                val msg = "${it.displayName} [${networkInfo.identifier}] Failed to load: $message [$lastResponseTime ms]"
                Log.println(Log.VERBOSE, "CAS.AI", msg)
            }
        }
        super.onRequestFailed(message, code, delay)
        manager?.unregister(this)

        val contentListener = getContentListener()
        val loadListener = getLoadListener()
        // Non-banners, and banners with no content listener, report to the content listener when
        // one exists and stop there, so the load listener is not called. With no content listener
        // the agent is reported missing, then the load listener is called. A banner with a content
        // listener only notifies the load listener.
        if ((this !is BannerMediationAgent) || contentListener == null) {
            if (contentListener != null) {
                // Code 2 is passed on as an Error; every other code becomes an
                // IllegalStateException.
                var adapted = if (code == 2) {
                    Error(message)
                } else {
                    IllegalStateException(message)
                }
                contentListener.onFailed(this, adapted)
                return
            } else {
                ClassFinder.reportMissing(this)
            }
        }
        loadListener?.onFailed(this)
    }

    /**
     * Notify that the ad failed to load.
     * A missing message is replaced with the description of the code.
     */
    @CallSuper
    open fun onAdFailedToLoad(message: String?, code: Int, delay: Int = -1) {
        val task = Runnable {
            // A null message is replaced with the description for the code.
            onRequestFailed(message ?: ClassFinder.errorMessage(code), code, delay)
        }
        // Delay 0 goes through TaskScheduler.execute; any other value, including the default -1,
        // goes through post.
        if (delay == 0) {
            TaskScheduler.execute(task)
            return
        }
        TaskScheduler.post(task)
    }

    fun onAdFailedToLoad(code: Int) {
        onAdFailedToLoad(null, code, -1)
    }

    /**
     * Load ad assets like a text, images and video from the local cache, if needed extra ad data.
     *
     * @param [ad] Native ad with need load assets.
     */
    open fun onNativeAdLoaded(ad: NativeAd2) {
        onAdLoaded()
    }

    /**
     * On timeout only the load listener is told; the content listener gets no failure.
     */
    internal final override fun onRequestTimeout() {
        super.onRequestTimeout()
        log("Load timeout", true)
        manager?.unregister(this)
        getLoadListener()?.onFailed(this)
    }

    /**
     * Occurs when an ad has been clicked.
     */
    fun onAdClicked() {
        getContentListener()?.let {
            log("Click")
            CallbackTask(it.callback).post(0, Unit)

            // Flag 8 marks that a click was recorded: the callback receives every click, but the
            // "Click" event is sent once per content.
            if ((it.flags and 8) != 8) {
                it.flags = it.flags or 8
                it.onEvent("Click", this)
            }
        }
    }

    /**
     * Occurs when the ad is closed.
     */
    open fun onAdClosed() {
        getContentListener()?.let {
            // The close is handled 200 ms later rather than at once.
            TaskScheduler.postDelayed(200, ContentActionTask(this, 4, it, 4))
        }
    }

    /**
     * Notifies the content listener that the user has completed viewing the reward ad.
     */
    fun onAdCompleted() {
        getContentListener()?.complete()
    }

    /**
     * Notify that the ad failed to show.
     */
    fun onAdFailedToShow(error: Throwable) {
        val content = getContentListener()
        // Without a content listener the show failure is only logged.
        if (content != null) {
            TaskScheduler.post(ContentActionTask(this, 12, content, error))
            return
        }
        warning("Show failed skipped because Content Listener is Null")
    }

    fun onAdNotReadyToShow() {
        onAdFailedToShow(Error("Ad not ready"))
    }

    /**
     * Notify that the ad has been displayed.
     */
    open fun onAdShown() {
        getContentListener()?.onShown(this)
    }

    /**
     * Notify that the ad has shown before receiving the payment confirmation.
     *
     * **Deprecated** Please use `onAdShown`
     */
    @Deprecated("Please use onShown", level = DeprecationLevel.ERROR)
    open fun onAdShownNotPaid() {
        isWaitForPayments = true
        getContentListener()?.onShown(this)
    }

    protected open fun onRequestMainThread() {
    }

    protected fun requestMainThread() {
        TaskScheduler.postNow(ContentActionTask(this, 11, null, 6))
    }

    /**
     * Called when the network requested by [initNetwork] is initialized.
     *
     * Must be overridden when [initNetwork] is used.
     *
     * @see [initNetwork]
     */
    @WorkerThread
    @EmptySuper
    override fun onMediationInitialized(wrapper: MediationAdapter) {
        // Throws by default, so any agent that calls initNetwork must override this.
        throw NotImplementedError()
    }

    @WorkerThread
    fun initNetwork(net: String) {
        // Unknown network: called back at once with an invalid adapter. Already initialized:
        // called back at once on the calling thread. Otherwise this agent is passed as the
        // listener for when initialization ends.
        val target = AdsServices.adapters.find(net)
        if (target == null)
            onMediationInitialized(InvalidMediationAdapter(net, "Not found"))
        else if (target.isInitialized)
            onMediationInitialized(target)
        else {
            log("Wait end of initialization $net")
            target.initialize(this)
        }
    }

    /**
     * Notify that the ad revenue has been paid.
     */
    fun onAdRevenuePaid(revenue: Double, accuracy: Int) {
        val content = getContentListener() ?: return
        // While flag 2 is set on the content, no paid event is sent.
        if ((content.flags and 2) == 2) return
        val event: PaidEvent
        // A positive revenue is reported as given; zero or negative falls back to the agent's own
        // data.
        if (revenue > 0) {
            // cpm is per thousand impressions, so a cpm of 2.0 gives 0.002 for one impression.
            val ecpm = cpm / 1000.0
            if (ecpm - revenue > ecpm / 5.0) {
                log("Revenue fell more than 10%")
            }
            event = PaidEvent(adType, network, identifier,
                    creativeIdentifier, accuracy, revenue)
        } else {
            event = PaidEvent(this)
        }
        content.onPaid(this, event)
        val paidCallback = content.callback
        // Only callbacks that implement AdPaidCallback receive the paid event.
        if (paidCallback is AdPaidCallback) {
            CallbackTask(paidCallback).post(6, event)
        }
    }

    /**
     * Same as the variant above, but always builds the event from the agent's own data.
     */
    fun onAdRevenuePaid() {
        val content = getContentListener() ?: return
        if ((content.flags and 2) == 2) return
        val event = PaidEvent(this)
        content.onPaid(this, event)
        val paidCallback = content.callback
        if (paidCallback is AdPaidCallback) {
            CallbackTask(paidCallback).post(6, event)
        }
    }

    protected open fun onDestroyMainThread(target: Any) {
    }

    @AnyThread
    protected fun destroyMainThread(view: Any?) {
        // A null view is ignored, and a scheduling error is logged rather than thrown. Removal
        // runs after 15 ms.
        if (view != null) try {
            TaskScheduler.runDelayed(15L, ContentActionTask(this, 22, view, 4))
        } catch (th: Throwable) {
            warning(th.toString())
        }
    }

    @WorkerThread
    protected fun setFooterECPM() {
        // -0.1 is kept apart from the -1.0 default; initManager would not overwrite it with -0.1
        // or lower.
        cpm = -0.1
        priceAccuracy = 2
    }

    /**
     * Log warning message with network identifier
     *
     * @see [log]
     */
    fun warning(message: String) {
        // Nothing is logged while no manager is attached.
        val manager = manager ?: return
        val msg = "${manager.displayName} [${networkInfo.identifier}] $message"
        Log.println(Log.WARN, "CAS.AI", msg)
    }

    /**
     * Log debug message with network identifier
     *
     * @see [warning]
     */
    fun log(message: String) {
        log(message, false)
    }

    fun log(message: String, isError: Boolean) {
        val manager = manager ?: return
        val debugLog = AdsServices.debugLogs
        if (debugLog) {
            val msg = "${manager.displayName} [${networkInfo.identifier}] $message"
            // Written only when debug logs are on; errors go to VERBOSE, the rest to DEBUG.
            Log.println(if (isError) Log.VERBOSE else Log.DEBUG, "CAS.AI", msg)
        }
    }

    fun logAnalytics(eventName: String, content: Bundle) {
        val analytics = AdsServices.analytics
        // While analytics flag 8 is set, events are dropped.
        if ((analytics.flags and 8) != 8)
            analytics.send(eventName, content)
    }

    override fun disposeAd() {
        super.disposeAd()
        // Listeners are cleared so that no callback reaches them after disposal.
        setContentListener(null)
        setLoadListener(null)

        log("Disposed", true)
    }

    open fun isAdCached(): Boolean {
        // Status code 3 is what counts as cached here; subclasses may add conditions.
        return statusCode == 3
    }

    abstract fun showAd(activity: Activity)

}
