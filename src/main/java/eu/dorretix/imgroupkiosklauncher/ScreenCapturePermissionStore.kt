/*
 * Process-wide holder for at most one grant, with every access guarded by one lock. set stores a
 * copy of the Intent, and peek hands out a fresh copy on each call, so callers never share the
 * stored instance.
 */
package eu.dorretix.imgroupkiosklauncher

import android.content.Intent

object ScreenCapturePermissionStore {
    private val lock = Any()
    private var grant: ScreenCaptureGrant? = null

    fun set(resultCode: Int, data: Intent) {
        synchronized(lock) {
            grant = ScreenCaptureGrant(resultCode, Intent(data))
        }
    }

    fun peek(): ScreenCaptureGrant? {
        synchronized(lock) {
            return grant?.let { ScreenCaptureGrant(it.resultCode, Intent(it.data)) }
        }
    }

    fun hasGrant(): Boolean = synchronized(lock) { grant != null }

    fun clear() {
        synchronized(lock) {
            grant = null
        }
    }
}
