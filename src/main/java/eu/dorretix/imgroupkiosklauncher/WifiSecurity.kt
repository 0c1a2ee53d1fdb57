package eu.dorretix.imgroupkiosklauncher

/** Security scheme of a network as reported by its scan capabilities. */
enum class WifiSecurity { OPEN, WPA_PSK, WPA3_SAE, UNSUPPORTED }
