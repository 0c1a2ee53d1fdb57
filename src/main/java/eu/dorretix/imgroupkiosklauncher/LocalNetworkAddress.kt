package eu.dorretix.imgroupkiosklauncher

import java.net.Inet4Address
import java.net.NetworkInterface

object LocalNetworkAddress {
    /** This device's IPv4 address on an active, non-loopback interface, or null if it has none. */
    fun currentIpv4Address(): String? = try {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address && !it.isLoopbackAddress }
            ?.hostAddress
    } catch (_: Exception) {
        null
    }
}
