/*
 * Packs one step's metadata into request parameters and a client estimate.
 */
package com.dranotia.android.domain.model.dr

/**
 * A dead-reckoning estimate: the parameters for the next request and the client's position.
 */
class DRResponse(var drParams: DRParams?, var locationEstimates: LocationEstimates?) {
    companion object {
        fun createWith(metaData: DRMetaData): DRResponse? {
            // Metadata whose mapId was never set gives no response.
            if (metaData.mapId.isEmpty()) return null
            val estimate = Estimate(metaData.mapId, metaData.x, metaData.y, metaData.speed, metaData.heading, metaData.lat, metaData.lon)
            val params = DRParams(metaData.status, metaData.isDRParamsPresent, metaData.heading, metaData.speed, metaData.vx, metaData.vy)
            // Raw and snapped share one Estimate object, so a change to one shows in the other.
            return DRResponse(params, LocationEstimates().apply { client = PointType().apply { raw = estimate; snapped = estimate } })
        }
    }
}
