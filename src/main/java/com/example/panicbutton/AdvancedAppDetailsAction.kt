/*
 * Wraps opening the app details settings screen as a no-argument callback bound to a context.
 */
package com.example.panicbutton

import android.content.Context

internal class AdvancedAppDetailsAction(
	private val context: Context,
) : () -> Unit {
	override fun invoke() {
		openAppDetailsSettings(context)
	}
}
