/*
 * Runs Yandex open bidding for one placement. loadBidToken fetches a bidder token for the ad
 * format, then posts a JSON bid request through TaskScheduler with the token as a user signal. The
 * bid's ext.signaldata becomes the ad data of the created agent. Tracking data stored on a won
 * auction is passed to that agent as well.
 */
package com.velvovik.adapters.yandex

import android.content.Context
import ads.AdSize
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingNotice
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.TaskScheduler
import com.yandex.mobile.ads.banner.BannerAdSize
import com.yandex.mobile.ads.common.AdType
import com.yandex.mobile.ads.common.BidderTokenLoadListener
import com.yandex.mobile.ads.common.BidderTokenLoader
import com.yandex.mobile.ads.common.BidderTokenRequestConfiguration

internal class YandexBidder(
    adType: Int, data: MediationInfo, unitID: String, private val sspId: String
) : BiddingUnit(adType, data, unitID) {

    /**
     * Tracking data for the last won auction; cleared on every token load and null until a win
     * notice arrives.
     */
    private var biddingResponse: String? = null

    override fun loadBidToken(request: BidRequest) {
        biddingResponse = null
        // Without an SSP id there is no endpoint to post to, so the request fails at once.
        if (sspId.isEmpty()) {
            onRequestFailed("Endpoint is not configured properly", 6, -1)
            return
        }
        val context = request.context
        BidderTokenLoader.loadBidderToken(
            context,
            createTokenConfiguration(context, request.size),
            object : BidderTokenLoadListener {
                override fun onBidderTokenLoaded(bidderToken: String) {
                    dispatchBidRequest(request, bidderToken)
                }
                // A failed token still sends the bid request, with an empty signal.
                override fun onBidderTokenFailedToLoad(failureReason: String) {
                    dispatchBidRequest(request, "")
                }
            }
        )
    }

    private fun createTokenConfiguration(context: Context, bannerSize: AdSize?)
            : BidderTokenRequestConfiguration {
        val type = getAdType()
        val builder = BidderTokenRequestConfiguration.Builder(type)
            .setParameters(YandexAdHelper.createTokenParameters())
        // Banner size is added only for the banner format when a size is known.
        if (bannerSize != null && type == AdType.BANNER) {
            builder.setBannerAdSize(if (bannerSize.isInline)
                BannerAdSize.inlineSize(context, bannerSize.width, bannerSize.height)
            else
                BannerAdSize.fixedSize(context, bannerSize.width, bannerSize.height))
        }
        return builder.build()
    }

    // Format flags: 1 banner, 2 interstitial, 4 rewarded, 8 native, 64 app open
    private fun getAdType(): AdType {
        // Only single flag values match; for example, 64 gives APP_OPEN_AD, while a combined value
        // such as 3 gives UNKNOWN.
        return when (formatType) {
            1 -> AdType.BANNER
            2 -> AdType.INTERSTITIAL
            4 -> AdType.REWARDED
            8 -> AdType.NATIVE
            64 -> AdType.APP_OPEN_AD
            else -> AdType.UNKNOWN
        }
    }

    override fun getSignalData(): String? {
        // optString yields an empty string when signaldata is missing, so null is returned only
        // when the bid data, its JSON or the ext object is absent.
        val data = getBiddingData()?.getBidJson()?.optJSONObject("ext")?.optString("signaldata")
        if (data != null) {
            return data
        }
        return null
    }

    override fun createAd(): MediationAgent {
        val data = getSignalData()!!
        // Only formats 1, 2 and 4 create agents; native and app-open bids can be requested, but
        // creating them throws NotImplementedError.
        return when (formatType) {
            1 -> YandexBannerAd(placementId, data, biddingResponse)
            2 -> YandexInterstitialAd(placementId, data, biddingResponse)
            4 -> YandexRewardedAd(placementId, data, biddingResponse)
            else -> throw NotImplementedError()
        }
    }

    override fun handleNotice(notice: BiddingNotice) {
        if (notice.resultCode) {
            // A win's tracking data is looked up by its auction id, and a loss is reported through
            // onLoss; both cases then reach the base handler.
            biddingResponse = getBiddingData()?.getTrackingData(notice.auctionID)
        } else {
            onLoss()
        }
        super.handleNotice(notice)
    }


    // OpenBidding Request

    private fun dispatchBidRequest(request: BidRequest, token: String) {
        // Moves request building and posting off the token listener callback.
        TaskScheduler.execute {
            sendBidRequest(request, token)
        }
    }

    private fun sendBidRequest(request: BidRequest, token: String) {
        val formatText = when (formatType) {
            1 -> "banner"
            2 -> "interstitial"
            4 -> "rewarded"
            8 -> "native"
            64 -> "appopenad"
            else -> ""
        }

        val body = request.beginRequest(1)
        request.beginImpression(placementId, null, null, body)
        body.key("ext").`object`()
            .key("ad_type").value(formatText)
            .endObject()
        // Example: format 4 sends ad_type rewarded with instl 1 and rwdd 1, while format 2 sends
        // instl 1 and rwdd 0.
        val isInterstitial = (formatType == 2 || formatType == 4)
        body.key("instl").value(if (isInterstitial) 1L else 0L)
        body.key("rwdd").value(if (formatType == 4) 1L else 0L)

        if (formatType == 1) {
            body.key("banner").`object`()
            // Width and height appear only when the request carries a size.
            request.size?.let {
                body.key("w").value(it.width)
                body.key("h").value(it.height)
            }
            body.endObject()
        }

        request.endImpression(body)
        request.beginApp("", "", body).endObject()
        request.beginUser(body)

        // The token goes into user.data[0].segment[0].signal.
        body.key("data").array()
            .`object`()
            .key("segment").array()
            .`object`()
            .key("signal").value(token)
            .endObject()
            .endArray()
            .endObject()
            .endArray()
        // Two closes end the objects still open, and the second returns the root that is posted.
        body.endObject()
        val json = body.endObject()

        // Any failure while posting is reported as a failed request with code 0.
        try {
            val endpoint = "https://mobile.yandexadexchange.net/openbidding?ssp-id=$sspId"
            postBidRequest(endpoint, json.toString())
        } catch (e: Throwable) {
            onRequestFailed(e.toString(), 0, -1)
        }
    }
}
