/*
 * Picks the USB interface that carries bulk or interrupt endpoints and sorts that interface's
 * endpoints by address and direction into a UsbEndpoints holder. Callers pass the result of
 * findInterface to resolve. resolve throws UsbIOException unless all five expected endpoints are
 * present.
 */
package com.mibelio.canfd.sdk.connection

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface

import com.mibelio.canfd.sdk.EP1_MGMT_IN
import com.mibelio.canfd.sdk.EP1_MGMT_OUT
import com.mibelio.canfd.sdk.EP2_DATA_IN
import com.mibelio.canfd.sdk.EP2_DATA_OUT
import com.mibelio.canfd.sdk.EP3_DATA_IN
import com.mibelio.canfd.sdk.error.UsbIOException

/**
 * 在 USB 设备中查找带 bulk / interrupt 端点的接口和对应端点。
 *
 * 端点约定：
 * - EP1 OUT (0x01)
 * - EP1 IN  (0x81)
 * - EP2 OUT (0x02)
 * - EP2 IN  (0x82)
 * - EP3 IN  (0x83)：CAN 原始数据接收（设备 → 上位机）
 */
internal object UsbEndpointResolver {

    /**
     * Returns the first interface, in index order, that has at least one interrupt or bulk
     * endpoint. If no interface qualifies, it falls back to interface 0 without checking that
     * interface's endpoints, and resolve then reports the first endpoint it cannot find.
     */
    fun findInterface(device: UsbDevice): UsbInterface {
        for (i in 0 until device.interfaceCount) {
            val iface = device.getInterface(i)
            for (j in 0 until iface.endpointCount) {
                val ep = iface.getEndpoint(j)
                if (ep.type == UsbConstants.USB_ENDPOINT_XFER_INT ||
                    ep.type == UsbConstants.USB_ENDPOINT_XFER_BULK
                ) {
                    return iface
                }
            }
        }
        return device.getInterface(0)
    }

    fun resolve(iface: UsbInterface): UsbEndpoints {
        var ep1Out: UsbEndpoint? = null
        var ep1In: UsbEndpoint? = null
        var ep2Out: UsbEndpoint? = null
        var ep2In: UsbEndpoint? = null
        var ep3In: UsbEndpoint? = null
        for (i in 0 until iface.endpointCount) {
            val ep = iface.getEndpoint(i)
            // The address includes the direction bit, so 0x01 and 0x81 are two distinct endpoints
            // that share number 1.
            val addr = ep.address and 0xFF
            // Endpoints with other addresses are ignored, and if two endpoints match the same
            // case, the later one overwrites the earlier one.
            when {
                addr == EP1_MGMT_OUT && ep.direction == UsbConstants.USB_DIR_OUT -> ep1Out = ep
                addr == EP1_MGMT_IN && ep.direction == UsbConstants.USB_DIR_IN -> ep1In = ep
                addr == EP2_DATA_OUT && ep.direction == UsbConstants.USB_DIR_OUT -> ep2Out = ep
                addr == EP2_DATA_IN && ep.direction == UsbConstants.USB_DIR_IN -> ep2In = ep
                addr == EP3_DATA_IN && ep.direction == UsbConstants.USB_DIR_IN -> ep3In = ep
            }
        }
        // The elvis checks run in argument order, so only the first missing endpoint is named,
        // with EP1 OUT checked before all the others.
        return UsbEndpoints(
            ep1Out = ep1Out ?: throw UsbIOException("Endpoint EP1 OUT (0x01) not found"),
            ep1In = ep1In ?: throw UsbIOException("Endpoint EP1 IN (0x81) not found"),
            ep2Out = ep2Out ?: throw UsbIOException("Endpoint EP2 OUT (0x02) not found"),
            ep2In = ep2In ?: throw UsbIOException("Endpoint EP2 IN (0x82) not found"),
            ep3In = ep3In ?: throw UsbIOException("Endpoint EP3 IN (0x83) not found")
        )
    }
}
