/*
 * Adds one to a Compose int state, so anything reading it recomposes.
 */
package eu.dorretix.imgroupkiosklauncher

import androidx.compose.runtime.MutableIntState

internal fun bumpNetworkChangeSignal(networkChangeSignal: MutableIntState) {
    networkChangeSignal.intValue += 1
}
