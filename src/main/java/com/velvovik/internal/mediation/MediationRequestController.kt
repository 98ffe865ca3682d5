/*
 * Builds and runs one ad-load cycle for a single ad type. The constructor filters the remote unit
 * configs by their floors and sorts them. It turns each config it can into a bidding unit, puts
 * the rest into a waterfall, and wires both into a BiddingManager and a WaterfallManager.
 * startRequest starts the bidding request on the main scheduler and begins the waterfall;
 * resolveAuction then picks a winner, sends win or loss notices, or derives an error and schedules
 * a retry. The integer state field is shared by all these paths and decides whether the loaded and
 * failed callbacks fire.
 */
package com.velvovik.internal.mediation

import android.content.Context
import android.util.Log
import ads.AdSubType
import ads.AdType
import com.velvovik.internal.AdsServicesHelper
import com.velvovik.internal.LogTagged
import com.velvovik.internal.ManagerReference
import com.velvovik.internal.RemoteSettings
import com.velvovik.internal.bidding.BiddingManager
import com.velvovik.internal.bidding.BiddingRequest
import com.velvovik.internal.bidding.BiddingWinNotice
import com.velvovik.internal.bidding.CrossMediationBiddingUnit
import com.velvovik.internal.bidding.LogPrinter
import com.velvovik.internal.consent.DebugLog
import com.velvovik.internal.content.InterstitialTiming
import com.velvovik.internal.impl.ManagerImpl
import com.velvovik.internal.services.AdsServices
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInternalEvents
import com.velvovik.mediation.MediationUnit
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.CASJob
import com.velvovik.sdk.base.TaskScheduler
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdsSettings
import com.cleversolutions.ads.android.CAS
import java.lang.ref.WeakReference
import java.util.ArrayList

/**
 * floors is read in parallel with remoteData.unitConfigs: index i of floors applies to config i,
 * and a config whose floor is -0.1 or lower is dropped.
 */
open class MediationRequestController(
    @JvmField val type: AdType,
    remoteData: RemoteSettings,
    floors: FloatArray,
    @JvmField val subType: AdSubType?
) : LogTagged {

    /**
     * Until a manager is set, startRequest returns without doing anything; reset sets it back to
     * null, and createRequest passes it on to the next controller.
     */
    @JvmField
    var manager: ManagerImpl? = null
    /**
     * Set back to 0.0 by startRequest and resolveAuction, and raised only through applyFloor, so
     * it holds the highest floor applied during the current request.
     */
    @JvmField
    var requestFloor = 0.0
    /**
     * One slot is shared by the automatic retry and the delayed loaded callback, so scheduling or
     * cancelling one also drops the other.
     */
    @JvmField
    var retryJob: CASJob? = null
    /**
     * Multiplies the retry delay in resolveAuction. scheduleLoadedCallback resets it to zero, and
     * it wraps back to 1 once it passes 200.
     */
    @JvmField
    var retryCount = 0
    /**
     * Read through reference?.get() and cast to Context; when it is empty, startRequest uses
     * AdsServices.contextService.context instead.
     */
    @JvmField
    val contextHolder = ManagerReference(null)
    /**
     * Read through reference?.get() and cast to MediationInternalEvents.Handler; while it is
     * empty, dispatchEvent drops the events.
     */
    @JvmField
    val handlerHolder = ManagerReference(null)

    // 0 idle, 1 loaded, 2 failed, 3 no automatic requests, 4 waiting for an active manager
    @JvmField
    var state = if (CAS.settings.loadingMode != 5) 0 else 3

    /**
     * Used as the prefix of every log line this controller writes.
     */
    override val typeName: String
        get() = type.name

    /**
     * Built once in init and holds only the bidding units that are not cross-mediation units.
     */
    @JvmField
    val biddingManager: BiddingManager
    /**
     * Built once in init from the configs that stayed outside the bidding pool, plus the optional
     * Endless unit.
     */
    @JvmField
    val waterfallManager: WaterfallManager

    /**
     * The init block runs three passes in order: it collects the units, moves what it can into
     * bidding, and puts the rest into the waterfall. The bidding pass must run first, because it
     * marks moved configs with a floor of -1 so the waterfall pass skips them.
     */
    init {
        // Used only to tag log lines; it joins the type name with the string form of subType when
        // subType is present.
        val tag = if (subType == null) type.name else type.name + subType

        // When remote settings are disabled, the list stays empty, and both managers are built
        // with no units.
        val units = ArrayList<Pair<DefaultMediationInfo, Float>>().also { result ->
            if (remoteData.enabled) {
                val data = remoteData.unitConfigs
                var i = 0
                val count = floors.size
                // The loop stops at the shorter of floors and unitConfigs. For example, 5 floors
                // and 3 configs give only indices 0 to 2.
                while (i < count) {
                    val index = i++
                    if (index >= data.size) break

                    val floor = floors[index]
                    // The comparison is with -0.1f, not 0, so a floor of 0.0 keeps the config and
                    // a floor of -1 drops it.
                    if (floor > -0.1f) {
                        val info = data[index]
                        result.add(info to floor)
                    }
                }
            }
        }

        // Sorting is skipped for zero or one entries; later loops depend on this order, because
        // the waterfall chain follows it.
        if (units.size > 1) {
            units.sortWith { first, second -> AdErrorCategory.priceComparator(first, second) }
        }
        // Setup mediators & cross-mediation
        val biddingUnits = ArrayList<BiddingUnit>()
        // bitsType is passed to each initBidding call. bitsWaterfall adds bit 8 and is used only
        // for the extra initBidding call when bitsType equals 1.
        val bitsType = type.flag()
        val bitsWaterfall = bitsType or 8
        val iterator = units.listIterator()
        while (iterator.hasNext()) {
            val unitConfig = iterator.next().first
            // A config is left for the waterfall when it has no adapter, its adapter reports state
            // 52, or the adapter's supportBidding() returns 0.
            val adapter = AdsServices.adapters.findAdapter(unitConfig.network) ?: continue
            if (adapter.state == 52
                || adapter.supportBidding() == 0
            ) continue

            try {
                var resultUnit: BiddingUnit? = null
                // An empty "mediation" option, or the value "cas" in any letter case, keeps the
                // config on the adapter's own bidding path below.
                var mediationName = unitConfig.options.optString("mediation")
                if (mediationName.isNotEmpty()) {
                    mediationName = mediationName.lowercase()
                    if (mediationName != "cas") {
                        // A cross-mediation unit is kept only when its mediationNetwork differs
                        // from the config's own network; otherwise resultUnit goes back to null
                        // and the own-bidding path runs instead.
                        resultUnit = CrossMediationBiddingUnit(bitsType, unitConfig, mediationName)
                        if (resultUnit.mediationNetwork != unitConfig.network) {
                            try {
                                adapter.log(
                                    "Migrate to '${
                                        resultUnit.shortId.uppercase()
                                    }' mediation"
                                )
                                // The migration and the connection each have their own try block,
                                // so a failed migration still lets the target adapter connect.
                                // Both failures are only logged as warnings.
                                adapter.migrateToMediation(resultUnit.mediationNetwork, bitsType, unitConfig)
                            } catch (e: Throwable) {
                                adapter.warning("Migrate to mediation: $e")
                            }

                            try {
                                AdsServices.adapters.findAdapter(resultUnit.mediationNetwork)
                                    ?.connectToOwnMediation(resultUnit)
                            } catch (e: Throwable) {
                                adapter.warning("Connect to mediation: $e")
                            }
                        } else {
                            resultUnit = null
                        }
                    }
                }
                // On the own-bidding path, a bitsType of 1 asks for a second unit using
                // bitsWaterfall. If the first call returned null, the second unit takes its place;
                // otherwise both units are added to the pool.
                if (resultUnit == null) {
                    AdsServices.adapters.prepare(unitConfig)
                    resultUnit = adapter.initBidding(bitsType, unitConfig, subType)
                    if (bitsType == 1) {
                        val rewarded = adapter.initBidding(bitsWaterfall, unitConfig, null)
                        if (resultUnit == null) {
                            resultUnit = rewarded
                        } else if (rewarded != null) {
                            biddingUnits.add(rewarded)
                        }
                    }
                }

                if (resultUnit != null) {
                    biddingUnits.add(resultUnit)
                    // A floor of -1 marks the config as moved to the bidding pool, and the
                    // waterfall loop below skips it.
                    iterator.set(unitConfig to -1f)
                }
            } catch (e: Throwable) {
                Log.println(
                    Log.ERROR,
                    "CAS.AI",
                    "$tag [${unitConfig.network}] ${e.toString()}"
                )
            }
        }

        // Setup Waterfall order and ignore cross-mediation
        val waterfallUnits = ArrayList<WaterfallUnit>()
        // Only configs that never became a bidding unit reach this loop, and it keeps their sorted
        // order.
        var hasPSVMediator = false
        var priority = 0
        for (i in units) {
            if (i.second < 0f) continue // Negative means in Bidding pool
            val unitConfig = i.first
            val adapter = AdsServices.adapters.findAdapter(unitConfig.network) ?: continue
            if (adapter.state == 52) continue
            // biddingUnits still includes the cross-mediation units here, so they can also keep a
            // network out of the waterfall.
            if (!adapter.isWaterfallAllowedWithBidding()
                && containsNetwork(biddingUnits, unitConfig.network)
            ) continue
            // The waterfall priority is the highest priority among the configs accepted here.
            if (unitConfig.priority > priority) priority = unitConfig.priority
            if (!hasPSVMediator && unitConfig.network == "PSVTarget") hasPSVMediator = true
            waterfallUnits.add(WaterfallUnit(unitConfig, i.second.toDouble()))
        }
        // The extra Endless unit goes at the end of the chain with floor 0.0, and only when a
        // PSVTarget config was accepted and endlessEnabled is not 0.
        if (hasPSVMediator && remoteData.endlessEnabled != 0) {
            waterfallUnits.add(WaterfallUnit(DefaultMediationInfo("PSVTarget", "Endless", 12), 0.0))
        }
        // For example, 5 waterfall units with a highest priority of 3 still give priority 0, and
        // Rewarded always gets 0.
        if (type == AdType.Rewarded || waterfallUnits.size < 6) priority = 0

        // Initialise managers
        val ownBiddingUnits = biddingUnits.filter { it !is CrossMediationBiddingUnit }
        biddingManager = BiddingManager(
            type,
            ownBiddingUnits.toTypedArray(),
            this
        )
        waterfallManager = WaterfallManager(type, waterfallUnits.toTypedArray<MediationUnit>(), priority, this)

        // Each unit gets a back-link to the manager that owns it.
        biddingManager.units().forEach { it.manager = biddingManager }
        waterfallManager.units().forEach { it.manager = waterfallManager }

        if (ownBiddingUnits.isNotEmpty() || waterfallUnits.isNotEmpty()) {
            if (AdsServices.isLogging()) {
                DebugLog.print(
                    tag,
                    ": ",
                    "Init Bidding[${ownBiddingUnits.size}] and Waterfall[${waterfallUnits.size}] networks",
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
        }
    }

    /**
     * The new controller keeps this type and subType and is built from the new settings. The
     * manager is copied before reset() runs, because reset() sets it to null, disposes the cached
     * ads and stops this controller's jobs. The new controller starts right away when loading is
     * automatic, or when this one was waiting for an active manager in state 4.
     */
    open fun createRequest(data: RemoteSettings, floors: FloatArray): MediationRequestController {
        val agentController = MediationRequestController(type, data, floors, subType)
        agentController.manager = manager
        if (state == 4 || CAS.settings.loadingMode != 5) {
            agentController.startRequest()
        }
        reset()
        return agentController
    }

    fun setManager(value: ManagerImpl?) {
        manager = value
    }

    /**
     * Cancels any pending retry or delayed loaded callback first, so a second retry cannot start
     * on top of this request.
     */
    open fun startRequest() {
        retryJob?.cancel()
        retryJob = null

        val manager = manager ?: return
        // State 4 marks the request as waiting for an active manager; createRequest checks it to
        // restart loading later.
        if (!manager.isActive) { // ManagerImpl is not active
            state = 4
            return
        } else if (!manager.isEnabled(type)) {
            LogPrinter.print("$typeName: Request was rejected due to a disabled manager", Log.WARN, "CAS.AI")
            // The 1002 code with status 2 moves the controller to failed, so repeated rejections
            // do not fire the failure callbacks twice.
            notifyFailed(1002, 2)
            return
        }
        // checkRetryTime returns true when it has already scheduled a retry or reported a failure,
        // so the request stops here.
        if (type == AdType.Banner
            && checkRetryTime(AdsServices.bannerDelay(), MIN_RETRY_TIME)
        ) return
        // Interstitials use three times the minimum interval, which is 180000 ms.
        if (type == AdType.Interstitial
            && checkRetryTime(
                InterstitialTiming.delay(),
                MIN_RETRY_TIME * 3
            )
        ) return

        requestFloor = 0.0

        val biddingManager = biddingManager
        // A new bidding request is built only when none is stored and the job is idle. Otherwise
        // the earlier bidding is still running, and only the request floor is raised.
        if (biddingManager.request == null
            && !biddingManager.job.isActive
        ) {
            // With no bidders, the request goes straight to the waterfall.
            if (biddingManager.bidders.isEmpty()) {
                if (AdsServices.isDebug) {
                    LogPrinter.print(biddingManager.typeName + ": Skip empty request", Log.VERBOSE, "CAS.AI")
                }
                waterfallManager.beginRequest(this)
                return
            }

            if (AdsServices.isDebug) {
                LogPrinter.print(biddingManager.typeName + ": Begin request", Log.VERBOSE, "CAS.AI")
            }
            val context = contextHolder.reference?.get() as Context? ?: AdsServices.contextService.context
            biddingManager.request = BiddingRequest(biddingManager, context)
        } else {
            var fastUnit: BiddingUnit? = null
            for (element in biddingManager.bidders) {
                // The negated comparison also replaces the choice when CPMs are equal, so the last
                // cached bidder with the highest CPM wins.
                if (element.isAdCached() && (fastUnit == null || !(fastUnit.cpm > element.cpm))) {
                    fastUnit = element
                }
            }
            if (fastUnit != null) {
                applyFloor(fastUnit.cpm)
            }
        }

        // Whichever request is stored, new or already pending, is executed, and the waterfall
        // always begins after it.
        biddingManager.request?.also {
            TaskScheduler.main.execute(it)
        }

        waterfallManager.beginRequest(this)
    }

    /**
     * Can only raise the floor. For example, with a floor of 1.2, applyFloor(0.8) is ignored and
     * applyFloor(1.5) sets it to 1.5.
     */
    fun applyFloor(value: Double) {
        if (requestFloor < value) {
            requestFloor = value

            if (AdsServices.isDebug) {
                DebugLog.print(
                    typeName,
                    ": ",
                    "Apply request floor ${
                        AdsServices.priceFormat.format(value)
                    }",
                    Log.DEBUG,
                    "CAS.AI"
                )
            }
        }
    }

    /**
     * The delay is in milliseconds. Any earlier retry or delayed loaded callback is cancelled
     * first.
     */
    fun scheduleRetry(delay: Int) {
        if (AdsServices.isDebug) {
            DebugLog.print(
                typeName,
                ": ",
                "Wait of automatic request after $delay ms",
                Log.DEBUG,
                "CAS.AI"
            )
        }
        retryJob?.cancel()
        // The task holds only a weak reference, so a pending retry does not keep a discarded
        // controller alive; if the controller has been collected, the task does nothing.
        val weakThis = WeakReference(this)
        retryJob = TaskScheduler.main.schedule(delay) {
            val controller = weakThis.get()
            if (controller != null) {
                if (AdsServices.isDebug) {
                    DebugLog.print(
                        controller.typeName,
                        ": ",
                        "Automatic request retry ${controller.retryCount}",
                        Log.DEBUG,
                        "CAS.AI"
                    )
                }
                // Goes through reloadRequest, so loading mode 5 still blocks the retry when it
                // fires.
                controller.reloadRequest()
            }
        }
    }

    open fun reloadRequest() {
        // Loading mode 5 disables automatic requests
        if (CAS.settings.loadingMode != 5) {
            startRequest()
        }
    }

    /**
     * status becomes the new state, which callers set to 2. State 3 exits even before logging.
     * State 2 logs the status but does not repeat the callbacks.
     */
    open fun notifyFailed(code: Int, status: Int) {
        if (state == 3) {
            return
        }
        if (AdsServices.isDebug) {
            DebugLog.print(
                typeName,
                ": ",
                "Ads status: " + AdsServicesHelper.statusMessage(code),
                Log.DEBUG,
                "CAS.AI"
            )
        }

        if (state == 2) {
            return
        }
        state = status
        // Banners update the state but send no load callbacks.
        if (type == AdType.Banner) {
            return
        }

        val message = AdsServicesHelper.statusMessage(code)
        val events = manager?.callbacks ?: return
        var node = events.head()
        while (node != null) {
            // The next node is read before the callback runs, so a listener that removes itself
            // does not break the walk. Each callback's exception is logged without stopping the
            // others.
            val next = node.next()
            try {
                (node.value() as AdLoadCallback).onAdFailedToLoad(type, message)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    /**
     * Does nothing while no handler is stored in handlerHolder.
     */
    fun dispatchEvent(unit: MediationUnit, event: Int) {
        val handler = handlerHolder.reference?.get() as MediationInternalEvents.Handler?
        handler?.onUnitEvent(unit, event)
    }

    /**
     * Every error is logged. Only units from the "LastPage" network also clear the manager's
     * loaded ad.
     */
    fun reportUnitError(unit: MediationUnit, error: Throwable) {
        val network = unit.networkInfo.network
        val message = "$typeName The Ad from $network was failed with"
        Log.e("CAS.AI", message + ": " + error.javaClass.name, error)
        if (network == "LastPage") {
            manager?.updateLoadedAd(null)
            return
        }
        error.message ?: error.toString()
    }

    /**
     * An ad counts as ready when any one of these holds: the manager has a loaded ad, the
     * waterfall has a ready agent, or bidding has a ready agent. In state 3 under loading mode 5,
     * the answer is always false.
     */
    fun isAdReady(manager: ManagerImpl): Boolean {
        if (state == 3 && CAS.settings.loadingMode == 5) {
            return false
        }
        return manager.loadedAd != null
                || waterfallManager.readyAgent() != null
                || biddingManager.readyBidAgent() != null
    }

    /**
     * Resets the retry count, because a successful load ends the backoff sequence.
     */
    fun scheduleLoadedCallback() {
        var delay = 0
        retryCount = 0  // Reset retry count on Ad loaded callback
        retryJob?.cancel()
        retryJob = null
        if (state == 3 && CAS.settings.loadingMode == 5) return
        if (AdsServices.isDebug) {
            LogPrinter.print("$typeName: Ads status: Loaded", Log.DEBUG, "CAS.AI")
        }

        if (type == AdType.Banner) {
            delay = AdsServices.bannerDelay()
        } else if (type == AdType.Interstitial) {
            delay = InterstitialTiming.delay()
        }
        // A delay under 100 ms sends the callback at once. For example, an interstitial delay of
        // 4000 ms sends it after 4000 ms through retryJob, so startRequest or reset can still
        // cancel it.
        if (delay < 100) {
            notifyLoaded()
            return
        }
        if (AdsServices.isDebug) {
            DebugLog.print(typeName, ": ", "Wait of loaded callback after $delay ms", Log.DEBUG, "CAS.AI")
        }
        val weakThis = WeakReference(this)
        retryJob = TaskScheduler.main.schedule(delay) {
            weakThis.get()?.notifyLoaded()
        }
    }

    /**
     * State 1 stops duplicate loaded callbacks. Leaving state 2 here also means a later failure
     * can be reported again.
     */
    open fun notifyLoaded() {
        if (state == 1)
            return
        state = 1

        if (type == AdType.Banner)
            return

        val events = manager?.callbacks ?: return
        var node = events.head()
        while (node != null) {
            val next = node.next()
            try {
                (node.value() as AdLoadCallback).onAdLoaded(type)
            } catch (e: Throwable) {
                Log.e("CAS", "From event", e)
            }
            node = next
        }
    }

    /**
     * Detaches this controller from everything it started. It cancels the jobs, clears the request
     * listener so a late bidding response reaches nothing, and disposes every cached ad.
     */
    fun reset() {
        retryJob?.cancel()
        retryJob = null
        manager = null

        val biddingManager = biddingManager
        biddingManager.job.cancel()
        val request = biddingManager.request
        if (request != null) {
            request.listener.reference = null
            biddingManager.request = null
        }
        for (unit in biddingManager.bidders) {
            unit.disposeAd()
        }

        val waterfallManager = waterfallManager
        waterfallManager.loadJob.cancel()
        for (unit in waterfallManager.chain) {
            if (unit is MediationAgent) {
                unit.manager = null
                AdsServicesHelper.dispose(unit)
            }
        }
        // Setting nextIndex to the chain size marks the waterfall as finished, so resolveAuction
        // does not wait for it.
        waterfallManager.nextIndex = waterfallManager.chain.size
    }

    /**
     * Returns true when loadStamp is at least minInterval, and then either retries after the
     * difference or fails. For example, 75000 against 60000 schedules a retry in 15000 ms. Under
     * loading mode 5 it reports code 2001 instead, and the minutes in the log use integer
     * division, so 15000 ms shows as 0.
     */
    fun checkRetryTime(loadStamp: Int, minInterval: Int): Boolean {
        val delay: Int = loadStamp - minInterval
        if (loadStamp >= minInterval) {
            if (CAS.settings.loadingMode != 5) {
                scheduleRetry(delay)
            } else {
                if (AdsServices.isDebug) {
                    DebugLog.print(
                        typeName,
                        ": ",
                        "Request will be available in ${delay / 60000} minutes",
                        Log.DEBUG,
                        "CAS.AI"
                    )
                }
                notifyFailed(2001, 2)
            }
            return true
        }
        return false
    }

    /**
     * Bidding wins only with a strictly higher CPM, so a tie goes to the waterfall agent.
     */
    fun selectAgentToPresent(): MediationAgent? {
        val fastWaterfall = waterfallManager.readyAgent()
        val fastBidding = biddingManager.readyBidAgent()
        if (fastBidding != null && (fastWaterfall == null || fastWaterfall.cpm < fastBidding.cpm)) {
            val manager = biddingManager
            if (AdsServices.isDebug) {
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    "${manager.typeName} [${fastBidding.networkInfo.identifier}] Prepare to present"
                )
            }
            // The bidder that held the agent is unbound and reset, so it can load again while the
            // agent is shown.
            val unit = manager.bidders.firstOrNull { it.loadedAgent() == fastBidding }
            if (unit != null) {
                unit.bindAgent(null)
                unit.resetState()
            }
            return fastBidding
        }
        if (fastWaterfall != null) {
            val manager = waterfallManager
            if (AdsServices.isDebug) {
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    "${manager.typeName} [${fastWaterfall.networkInfo.identifier}] Prepare to present"
                )
            }
            // Non-banner waterfall agents are returned and stay in the chain.
            if (manager.adType != AdType.Banner) {
                return fastWaterfall
            }
            val index = manager.chain.indexOf(fastWaterfall)
            if (index < 0) {
                Log.println(
                    Log.WARN,
                    "CAS.AI",
                    "${manager.typeName} [${fastWaterfall.networkInfo.identifier}] Try Free detached agent from waterfall"
                )
                return fastWaterfall
            }
            // For banners, the presented agent's slot gets a fresh unit from the factory, which
            // starts loading at once, so the shown agent is no longer in the chain.
            manager.replaceUnit(index, AdsServices.unitFactory.create(fastWaterfall.networkInfo.network))
            manager.loadUnit(manager.chain[index])
            return fastWaterfall
        }
        return null
    }

    /**
     * Does nothing until bidding has no stored request and no active job, and the waterfall's
     * nextIndex has reached the chain size. Only then does it compare results.
     */
    fun resolveAuction() {
        if (biddingManager.request == null && !biddingManager.job.isActive) {
            if (waterfallManager.nextIndex < waterfallManager.chain.size) {
                if (AdsServices.isDebug) {
                    LogPrinter.print("$typeName: Wait of Waterfall response", Log.DEBUG, "CAS.AI")
                }
                return
            }
        } else {
            if (AdsServices.isDebug) {
                LogPrinter.print("$typeName: Wait of Bidding response", Log.DEBUG, "CAS.AI")
            }
            return
        }

        requestFloor = 0.0
        var highestBidding: BiddingUnit? = null
        for (element in biddingManager.bidders) {
            if (element.isAdCached() && (highestBidding == null || !(highestBidding.cpm > element.cpm))) {
                highestBidding = element
            }
        }
        // The waterfall candidate is the first cached agent in chain order, not the one with the
        // highest CPM.
        val highestWaterfall =
            waterfallManager.chain.find { it is MediationAgent && it.isAdCached() } as MediationAgent?
        if (highestBidding != null
            && (highestWaterfall == null || highestWaterfall.cpm < highestBidding.cpm)
        ) {

            highestWaterfall?.also {
                if (AdsServices.isDebug) {
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "${waterfallManager.typeName} [${it.networkInfo.identifier}] Loss with ${
                            AdsServices.priceFormat.format(it.cpm)
                        }"
                    )
                }
            }
            val biddingManager = biddingManager
            val cpm = highestBidding.cpm
            if (AdsServices.isDebug) {
                Log.println(
                    Log.DEBUG,
                    "CAS.AI",
                    "${biddingManager.typeName} [${highestBidding.networkInfo.identifier}] Won with ${
                        AdsServices.priceFormat.format(cpm)
                    }"
                )
            }
            // When the winning unit skips the auction, it completes directly, and no win notice
            // with a clearing price is sent.
            if (highestBidding.skipAuction()) {
                // Auction skip from Bidding unit
                biddingManager.completeWithWinner(highestBidding)
                return
            }
            var clearPrice: Double
            var nextNetworkName: String
            if (highestWaterfall != null) {
                nextNetworkName = highestWaterfall.getNetwork()
                val waterfallCpm = highestWaterfall.cpm
                // The clearing price is the waterfall CPM plus a tenth of the gap. For example, a
                // bid of 2.0 against a waterfall of 1.0 gives 1.1.
                clearPrice = (cpm - waterfallCpm) * 0.1 + waterfallCpm
            } else {
                nextNetworkName = ""
                clearPrice = 0.0
            }

            // Check up to highest neighbor bidder network
            for (element in biddingManager.bidders) {
                if (element != highestBidding
                    && clearPrice < element.cpm && element.cpm < cpm
                ) {
                    clearPrice = element.cpm
                    nextNetworkName = element.getNetwork()
                }
            }
            // This covers a winner with no waterfall agent and no lower bidder. For example, a bid
            // of 2.0 clears at 1.6 with an empty network name.
            if (clearPrice < 0.0001) {
                // 20% less than the highest value for the clearing price.
                clearPrice = cpm * 0.8
            }
            if (AdsServices.isDebug) {
                Log.println(
                    Log.VERBOSE,
                    "CAS.AI",
                    "${biddingManager.typeName} [${highestBidding.networkInfo.identifier}] " +
                            "Send Win notice, clearing price: " +
                            AdsServices.priceFormat.format(clearPrice)
                )
            }
            BiddingWinNotice(
                biddingManager,
                highestBidding,
                0,
                clearPrice,
                nextNetworkName
            ).notifyWinner(highestBidding)
        } else if (highestWaterfall != null) {
            biddingManager.also {
                highestBidding?.also { fast ->
                    if (AdsServices.isDebug) {
                        Log.println(
                            Log.DEBUG,
                            "CAS.AI",
                            "${it.typeName} [${fast.networkInfo.identifier}] Loss with ${
                                AdsServices.priceFormat.format(fast.cpm)
                            }"
                        )
                    }
                }
                // All bidders get a loss notice with code 103, carrying the waterfall's CPM and
                // network.
                BiddingWinNotice(
                    it,
                    null,
                    103,
                    highestWaterfall.cpm,
                    highestWaterfall.getNetwork()
                ).notifyLosers(it.bidders)
            }

            waterfallManager.also {
                if (AdsServices.isDebug) {
                    Log.println(
                        Log.DEBUG,
                        "CAS.AI",
                        "${it.typeName} [${highestWaterfall.networkInfo.identifier}] Won with ${
                            AdsServices.priceFormat.format(highestWaterfall.cpm)
                        }"
                    )
                }
            }.controller.scheduleLoadedCallback()
        } else {
            // Calc for last network error
            var statusCode = 30
            waterfallManager.chain.forEach {
                if (statusCode < it.statusCode
                    && it.statusCode < 40
                ) statusCode = it.statusCode
            }
            biddingManager.bidders.forEach {
                if (statusCode < it.statusCode
                    && it.statusCode < 40
                ) statusCode = it.statusCode
            }
            val errorCode = AdsServicesHelper.errorCodeFor(statusCode)

            // Without a manager, the method returns before any retry is scheduled.
            val callbackManager = manager ?: return
            if (callbackManager.loadedAd != null) {
                // A loaded ad from earlier is still there, so the loaded callback is sent again.
                // retryCount is restored because scheduleLoadedCallback sets it to zero.
                val count = retryCount
                scheduleLoadedCallback()
                retryCount = count
            } else if (state == 0) {
                notifyFailed(errorCode, 2)
            }

            val settings: AdsSettings = CAS.settings
            if (settings.loadingMode != 5
                && (waterfallManager.chain.isNotEmpty() || biddingManager.bidders.isNotEmpty())
            ) {
                // The delay grows with each attempt and uses integer division. For example, an
                // interval of 30000 gives 6000 ms, then 12000 ms. After 200 retries the count
                // wraps back to 1.
                if (retryCount > 200) retryCount = 0
                retryCount++
                scheduleRetry(AdsServicesHelper.requestInterval(settings) / 5 * retryCount)
            }
        }
    }

    companion object {
        /**
         * In milliseconds: banners use this value directly as the threshold in checkRetryTime, and
         * interstitials use three times it.
         */
        const val MIN_RETRY_TIME = 60000

        @JvmStatic
        fun containsNetwork(list: ArrayList<BiddingUnit>, network: String): Boolean {
            for (unit in list) {
                if (unit.getNetwork() == network) {
                    return true
                }
            }
            return false
        }
    }

}
