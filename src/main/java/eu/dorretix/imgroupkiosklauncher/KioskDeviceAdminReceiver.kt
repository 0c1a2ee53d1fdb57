package eu.dorretix.imgroupkiosklauncher

import android.app.admin.DeviceAdminReceiver

/**
 * The admin component that device-owner provisioning names; the policies are in
 * res/xml/device_admin_receiver.xml.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
