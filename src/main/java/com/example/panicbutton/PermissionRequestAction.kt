/*
 * Callback that hides the SMS permission help and then finds which listed permissions are still
 * not granted. Only those missing permissions go to the activity-result launcher, and its result
 * map is handled by whoever created the launcher. When nothing is missing, a long toast reports
 * that all permissions are granted instead.
 */
package com.example.panicbutton

import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

internal class PermissionRequestAction(
    private val permissionList: List<String>,
    private val permissionsLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val showSmsPermissionHelp: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The help is hidden on both paths, whether or not a request follows.
        showSmsPermissionHelp.value = false
        // Only ask for the permissions that are not granted yet
        val toRequest = permissionList.filter { permission ->
            ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
        }
        // The launcher never gets an empty array; for example, with two permissions where one is
        // already granted, only the other is requested.
        if (toRequest.isNotEmpty()) {
            permissionsLauncher.launch(toRequest.toTypedArray())
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.permissions_all_granted),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
