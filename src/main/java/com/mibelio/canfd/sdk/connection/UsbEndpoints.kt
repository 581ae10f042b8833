package com.mibelio.canfd.sdk.connection

import android.hardware.usb.UsbEndpoint

/** resolve 后的 5 个端点。 */
internal data class UsbEndpoints(
    val ep1Out: UsbEndpoint,
    val ep1In: UsbEndpoint,
    val ep2Out: UsbEndpoint,
    val ep2In: UsbEndpoint,
    val ep3In: UsbEndpoint
)
