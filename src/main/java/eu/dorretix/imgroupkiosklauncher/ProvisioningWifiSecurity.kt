/*
 * Wi-Fi security choices, each carrying the string written into the provisioning payload.
 */
package eu.dorretix.imgroupkiosklauncher

enum class ProvisioningWifiSecurity(val provisioningValue: String) {
    WPA_WPA2("WPA"),
    OPEN("NONE")
}
