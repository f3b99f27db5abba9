/*
 * Stores each non-null location fix on the service as its last known good coordinates; null fixes
 * keep the previous ones.
 */
package com.example.panicbutton

import android.location.Location

internal class LastKnownLocationListener(
    private val service: PanicService
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        if (location != null) {
            service.lastKnownGoodLat = location.latitude
            service.lastKnownGoodLon = location.longitude
        }
    }
}
