/*
 * Builds and sends a bid request to a Vungle endpoint, then turns a winning bid into the matching
 * ad agent. requestBid checks the configured ids, connectivity and SDK initialization. When the
 * SDK knows the placement, it also checks the placement's format and bidding flag. It then fetches
 * a bid token and writes a JSON body with one impression, whose native, banner or video object
 * depends on format and the native flag. createAgent runs after a bid has supplied bidMarkup, and
 * it picks the agent class from the same format and flag.
 */
package com.velvovik.adapters.vungle

import ads.AdSize
import com.velvovik.mediation.MediationAgent
import com.velvovik.mediation.MediationInfo
import com.velvovik.mediation.bidding.BidRequest
import com.velvovik.mediation.bidding.BiddingUnit
import com.velvovik.sdk.base.TaskScheduler
import com.vungle.ads.VungleAds

class VungleBidRequest(
    bidType: Int,
    data: MediationInfo,
    placementId: String,
    private val appId: String,
    private val publisherId: String,
    private val endPointId: String
) : BiddingUnit(bidType, data, placementId) {

    // Flag 8 marks a native ad requested through the banner format
    private val nativeFormat = (bidType and 8) == 8

    override fun requestBid(request: BidRequest) {
        // Checks run in a fixed order and stop at the first failure: empty endPointId, then empty
        // publisherId (both code 6), then no connection (code 2). An uninitialized SDK is reported
        // through onNotReady instead of as a failure.
        if (endPointId.isEmpty()) {
            onRequestFailed("Endpoint is not configured properly", 6, -1)
            return
        }
        if (publisherId.isEmpty()) {
            onRequestFailed("PublisherId is not configured properly", 6, -1)
            return
        }
        if (!TaskScheduler.isConnected()) {
            onRequestFailed("Not connection", 2, -1)
            return
        }
        if (!VungleAds.isInitialized()) {
            onNotReady("Not initialized")
            return
        }
        // When getPlacement returns null, these format and bidding checks are skipped and the
        // request still goes out.
        com.vungle.ads.internal.k_2.getPlacement(placementId)?.let { placement ->
            val validType = when (format) {
                // For format 1 the placement must match the requested shape: native when the flag
                // is set, otherwise MREC for an MREC ad size and banner for any other size. Format
                // 2 needs an interstitial placement and 4 a rewarded one; any other format fails
                // here.
                1 -> if (nativeFormat) placement.isNative()
                else if (request.adSize == AdSize.MREC) placement.isMREC()
                else placement.isBanner()
                2 -> placement.isInterstitial()
                4 -> placement.isRewardedVideo()
                else -> {
                    onRequestFailed("Invalid placement format", 6, -1)
                    return
                }
            }
            if (!validType) {
                onRequestFailed("Invalid placement format", 6, -1)
                return
            }
            if (!placement.headerBidding) {
                onRequestFailed("Placement is not bidding", 6, -1)
                return
            }
        }
        val token = VungleAds.getBiddingToken(request.context)
        // A token shorter than 10 characters fails with code 2 before any body is written; this
        // includes a null or empty token.
        if (token == null || token.isEmpty() || token.length < 10) {
            onRequestFailed("Bid token is empty", 2, -1)
            return
        }
        // The body is written in order: first the impression with its ext bid token, its format
        // object and endImp, then the app and device sections. Each object and array that is
        // opened is closed before the next section starts.
        request.beginBody(1).run {
            request.writeImp(placementId, "Vungle", VungleAds.getSdkVersion(), this)
            key("ext").`object`().run {
                key("vungle").`object`().run {
                    key("bid_token").value(token)
                    endObject()
                }
                endObject()
            }
            // A native object is written for flagged banners and for format 8. Format 1 writes a
            // banner object plus an empty video object, and every other format gets the full video
            // object.
            if (nativeFormat || format == 8) {
                key("native").`object`().run {
                    request.writeNativeFields(true, this)
                    key("api").array().run {
                        value(5L)
                        endArray()
                    }
                    key("battr").array().run {
                        value(5L)
                        endArray()
                    }
                    endObject()
                }
            } else if (format == 1) {
                key("banner").`object`().run {
                    request.writeBannerFields(this)
                    endObject()
                }
                key("video").`object`().endObject()
            } else {
                key("video").`object`().run {
                    request.writeVideoFields(this)
                    key("mimes").array().run {
                        value("video/mp4")
                        endArray()
                    }
                    key("protocols").array().run {
                        value(2L)
                        value(5L)
                        endArray()
                    }
                    key("skip").value(1L)
                    key("skipmin").value(6L)
                    key("skipafter").value(5L)
                    key("minduration").value(0L)
                    key("maxduration").value(60L)
                    key("linearity").value(1L)
                    key("minbitrate").value(250L)
                    key("maxbitrate").value(9999L)
                    key("boxingallowed").value(1L)
                    key("playbackmethod").array().run {
                        value(1L)
                        value(2L)
                        value(3L)
                        value(4L)
                        endArray()
                    }
                    key("delivery").array().run {
                        value(2L)
                        endArray()
                    }
                    key("pos").value(7L)
                    endObject()
                }
            }
            request.endImp(this)
            request.beginApp(appId, publisherId, this).endObject()

            request.beginDevice(this).endObject()
            val body = endObject()

            // The endpoint id becomes the last path segment of the bid URL.
            val url = "https://rtb.ads.vungle.com/bid/t/$endPointId"
            sendRequest(url, body.toString())
        }
    }

    override fun createAgent(): MediationAgent {
        // bidMarkup must be set before createAgent is called; a null value throws here.
        val adMarkup = bidMarkup!!
        // The format mapping follows requestBid, where format 8 is native too, and any other
        // format throws NotImplementedError.
        return when (format) {
            // Both branches of format 1 pass the bid markup to the agent, so the agent loads the
            // ad that won the bid.
            1 ->
                if (nativeFormat)
                    VungleNativeAd(placementId, adMarkup)
                else
                    VungleBannerAd(placementId, adMarkup)

            2 ->
                VungleInterstitialAd(placementId, adMarkup)

            4 ->
                VungleRewardedAd(placementId, adMarkup)

            8 ->
                VungleNativeAd(placementId, adMarkup)

            else -> throw NotImplementedError()
        }
    }

}
