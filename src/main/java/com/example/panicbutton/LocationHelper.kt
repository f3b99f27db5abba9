package com.example.panicbutton

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Positions from the framework's LocationManager; without the location permission every call
 * gives null instead of throwing.
 */
class LocationHelper(private val context: Context) {
    private val manager = context.getSystemService(LocationManager::class.java)
    private val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)

    @Volatile
    private var latest: Location? = null
    private val listener = LocationListener { location -> latest = location }

    private fun hasPermission() = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    fun startLocationUpdates() {
        if (manager == null || !hasPermission()) return
        providers.filter { manager.allProviders.contains(it) }.forEach { provider ->
            try {
                manager.requestLocationUpdates(provider, 10_000L, 0f, listener, Looper.getMainLooper())
            } catch (_: SecurityException) {
            } catch (_: IllegalArgumentException) {
            }
        }
    }

    fun stopLocationUpdates() {
        manager?.removeUpdates(listener)
    }

    /** The newest fix that arrived since startLocationUpdates. */
    fun getLatestLocation(): Location? = latest

    /** The last known fix when it is at most two minutes old; it never waits. */
    fun getCurrentLocationSafe(): Location? =
        getLastKnownLocationSafe()?.takeIf { System.currentTimeMillis() - it.time < 120_000L }

    fun getLastKnownLocationSafe(): Location? {
        if (manager == null || !hasPermission()) return null
        return providers.mapNotNull { provider ->
            try {
                manager.getLastKnownLocation(provider)
            } catch (_: RuntimeException) {
                null
            }
        }.maxByOrNull { it.time }
    }
}
