/*
 * Wraps opening notification settings as a no-argument callback bound to a context.
 */
package com.example.panicbutton

import android.content.Context

internal class AdvancedNotificationAction(
	private val context: Context,
) : () -> Unit {
	override fun invoke() {
		openNotificationSettings(context)
	}
}
