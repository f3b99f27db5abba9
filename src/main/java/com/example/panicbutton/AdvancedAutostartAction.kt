/*
 * Wraps opening autostart or background settings as a no-argument callback bound to a context.
 */
package com.example.panicbutton

import android.content.Context

internal class AdvancedAutostartAction(
	private val context: Context,
) : () -> Unit {
	override fun invoke() {
		openAutostartOrBackgroundSettings(context)
	}
}
