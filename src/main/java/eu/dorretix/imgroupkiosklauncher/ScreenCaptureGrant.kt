/*
 * Pairs an activity result code with its result Intent.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Intent

data class ScreenCaptureGrant(
    val resultCode: Int,
    val data: Intent
)
