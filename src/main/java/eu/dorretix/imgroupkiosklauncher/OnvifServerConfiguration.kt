/*
 * Holds the requested ONVIF camera and screen settings, compared by value in the manager.
 */
package eu.dorretix.imgroupkiosklauncher

data class OnvifServerConfiguration(
    val cameraEnabled: Boolean,
    val cameraCredentials: StreamCredentials,
    val screenEnabled: Boolean,
    val screenCredentials: StreamCredentials
)
