/*
 * Wraps opening battery optimization settings as a no-argument callback bound to a context.
 */
package com.example.panicbutton

import android.content.Context

internal class BatteryOptimizationSettingsAction(
	private val context: Context,
) : () -> Unit {
	override fun invoke() {
		openBatteryOptimizationSettings(context)
	}
}
