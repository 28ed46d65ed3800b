package com.ralrezo.system

import android.app.admin.DeviceAdminReceiver

/**
 * Device Admin receiver for the kiosk.
 */
class KioskDeviceAdminReceiver : DeviceAdminReceiver()
