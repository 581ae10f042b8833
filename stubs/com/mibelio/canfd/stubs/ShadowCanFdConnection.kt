/*
 * Stand-in for the USB CAN-FD adapter's end of the wire: a Robolectric shadow of
 * UsbDeviceConnection.bulkTransfer that routes each transfer by endpoint address to the attached
 * CanFdAdapter model. Registered for every Robolectric run in src/test/resources/robolectric.properties.
 */
package com.mibelio.canfd.stubs

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

@Implements(UsbDeviceConnection::class)
class ShadowCanFdConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        val adapter = CanFdAdapter.current ?: return -1
        return if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            adapter.write(endpoint.address, buffer, length)
        } else {
            adapter.read(endpoint.address, buffer, length, timeout)
        }
    }
}
