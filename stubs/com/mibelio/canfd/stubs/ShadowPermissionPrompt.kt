/*
 * Stand-in for the system's USB permission prompt: a Robolectric shadow of
 * UsbManager.requestPermission that answers with the attached CanFdAdapter's permissionAnswer,
 * grants the permission on yes, and sends the PendingIntent with EXTRA_DEVICE and
 * EXTRA_PERMISSION_GRANTED filled in, as the system does. Registered in robolectric.properties.
 */
package com.mibelio.canfd.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

@Implements(UsbManager::class)
class ShadowPermissionPrompt : ShadowUsbManager() {

    @Implementation
    protected fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        val granted = CanFdAdapter.current?.permissionAnswer == true
        if (granted) grantPermission(device)
        val answer = Intent()
            .putExtra(UsbManager.EXTRA_DEVICE, device)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        pi.send(RuntimeEnvironment.getApplication(), 0, answer)
    }
}
