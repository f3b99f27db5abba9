/*
 * Shows a long toast, then runs the supplied hide callback, so the toast is queued before hiding
 * starts.
 */
package com.example.panicbutton

import android.content.Context
import android.widget.Toast

internal class ToastAndHideAppAction(
	private val context: Context,
	private val hideApp: () -> Unit,
) : () -> Unit {
	override fun invoke() {
		Toast.makeText(
			context,
			"Додаток приховано. Захист протиугону залишиться активним.",
			Toast.LENGTH_LONG,
		).show()
		hideApp()
	}
}
