/*
 * Opens one USB device, claims its interface and keeps the connection, interface, resolved
 * endpoints and device in mutable fields that connect sets and disconnect clears. The transfer
 * helpers read that connection on the IO dispatcher and throw UsbIOException when none is held.
 * Each connect registers a detach receiver that sets the volatile disconnected flag; the helpers
 * check that flag to report failures as DeviceDisconnectedException. The endpoint getters need a
 * prior connect, and the companion functions scan and check permission without an instance.
 */
package com.mibelio.canfd.sdk.connection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Parcelable
import android.util.Log

import com.mibelio.canfd.sdk.PID
import com.mibelio.canfd.sdk.VID
import com.mibelio.canfd.sdk.error.DeviceDisconnectedException
import com.mibelio.canfd.sdk.error.UsbIOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * USB 连接管理 — 枚举、权限、连接状态。始终在 [Dispatchers.IO] 上执行阻塞操作。
 *
 * 通过 [BroadcastReceiver] 监听 USB 热拔插，设备拔出后自动标记断开。
 */
class ConnectionManager(private val context: Context) {

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private var usbConnection: UsbDeviceConnection? = null
    private var usbInterface: UsbInterface? = null
    private var endpoints: UsbEndpoints? = null
    private var currentDevice: UsbDevice? = null
    internal val connectionMutex = Mutex()
    /** 设备拔出或断开连接时置 true */
    @Volatile var disconnected = false
        private set
    private val hotPlugReceivers = mutableListOf<BroadcastReceiver>()

    /**
     * After an unplug this turns false while usbConnection stays non-null until disconnect runs.
     */
    val isConnected: Boolean get() = usbConnection != null && !disconnected

    /** 当前连接设备的产品名，未连接返回 "unknown" */
    val currentDeviceName: String get() = currentDevice?.productName ?: "unknown"

    /**
     * The !! throws NullPointerException if read before connect or after disconnect.
     */
    val ep1Out get() = endpoints!!.ep1Out
    val ep1In get() = endpoints!!.ep1In
    val ep2Out get() = endpoints!!.ep2Out
    val ep2In get() = endpoints!!.ep2In
    val ep3In get() = endpoints!!.ep3In

    /** 打开设备、claim 接口、注册热插拔监听 */
    internal suspend fun connect(device: UsbDevice): UsbEndpoints = withContext(Dispatchers.IO) {
        // A connection still held is released first, so its interface and handle are not lost.
        if (usbConnection != null) disconnect()
        val conn = usbManager.openDevice(device)
            ?: throw UsbIOException("Failed to open device")
        val (iface, eps) = try {
            val iface = UsbEndpointResolver.findInterface(device)
            // Passing true forces the claim, detaching a kernel driver that holds the interface.
            if (!conn.claimInterface(iface, true)) throw UsbIOException("Failed to claim interface")
            iface to UsbEndpointResolver.resolve(iface)
        } catch (e: Exception) {
            // The new connection is closed, so a device it cannot be set up on is not left open.
            conn.close()
            throw e
        }

        // Fields are stored only after open, claim and endpoint resolution have all returned, so a
        // throw in any of them leaves them empty.
        usbConnection = conn
        usbInterface = iface
        endpoints = eps
        currentDevice = device
        // Reset so a detach seen on an earlier device does not make this new connection look
        // disconnected.
        disconnected = false
        // Each connect adds one receiver; disconnect removes them all at once.
        registerHotPlug(device)
        eps
    }

    /** 注销热插拔监听、释放接口、关闭连接。 */
    suspend fun disconnect() = withContext(Dispatchers.IO) {
        Log.i(TAG, "disconnect: 注销热插拔接收器")
        unregisterAllHotPlug()
        Log.i(TAG, "disconnect: 释放 USB 接口")
        try {
            // Release errors are swallowed so that close and the field reset below still run.
            usbInterface?.let { usbConnection?.releaseInterface(it) }
        } catch (_: Exception) { }
        Log.i(TAG, "disconnect: 关闭 USB 连接")
        usbConnection?.close()
        usbConnection = null
        usbInterface = null
        endpoints = null
        currentDevice = null
        disconnected = true
        Log.i(TAG, "disconnect: USB 资源已释放")
    }

    // ── 带原始字节的底层传输 ───────────────────────────────────────

    suspend fun bulkTransfer(
        epOut: UsbEndpoint, epIn: UsbEndpoint,
        data: ByteArray, timeoutMs: Int,
    ): ByteArray = withContext(Dispatchers.IO) {
        val conn = usbConnection ?: throw UsbIOException("Device not connected")

        // A negative count means the send failed.
        val sent = conn.bulkTransfer(epOut, data, data.size, timeoutMs)
        if (sent < 0) throw UsbIOException("Failed to send data (err=$sent)")

        // The reply is read into 64 bytes and trimmed to the count received; for example, 10 bytes
        // received gives a 10-byte array, and longer replies are cut at 64.
        val rxBuf = ByteArray(64)
        val received = conn.bulkTransfer(epIn, rxBuf, rxBuf.size, timeoutMs)
        if (received < 0) {
            // A failed read after a detach broadcast is reported as disconnection; otherwise the
            // error code goes into UsbIOException.
            if (disconnected) throw DeviceDisconnectedException()
            throw UsbIOException("Failed to read response (err=$received)")
        }
        rxBuf.copyOf(received)
    }

    suspend fun bulkTransferOut(ep: UsbEndpoint, data: ByteArray, timeoutMs: Int): Int =
        withContext(Dispatchers.IO) {
            val conn = usbConnection ?: throw UsbIOException("Device not connected")
            val sent = conn.bulkTransfer(ep, data, data.size, timeoutMs)
            if (sent < 0) {
                if (disconnected) throw DeviceDisconnectedException()
                throw UsbIOException("Failed to send data (err=$sent)")
            }
            sent
        }

    suspend fun bulkTransferIn(ep: UsbEndpoint, buffer: ByteArray, timeoutMs: Int): Int =
        withContext(Dispatchers.IO) {
            val conn = usbConnection ?: throw UsbIOException("Device not connected")
            val received = conn.bulkTransfer(ep, buffer, buffer.size, timeoutMs)
            // On an attached device a failed read, such as a timeout, returns 0, so callers see an
            // empty read rather than an exception.
            if (received < 0) {
                if (disconnected) throw DeviceDisconnectedException()
                0
            } else received
        }

    // ── 热插拔监听 ────────────────────────────────────────────────

    private fun registerHotPlug(device: UsbDevice) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // as? yields null when the extra is missing or is not a UsbDevice, and the check
                // below then ignores the broadcast.
                val removed = intent.getParcelableExtra<Parcelable>(UsbManager.EXTRA_DEVICE) as? UsbDevice
                if (removed != null
                    && removed.vendorId == VID
                    && removed.productId == PID
                    && removed.deviceName == device.deviceName
                ) {
                    disconnected = true
                }
            }
        }
        context.registerReceiver(
            receiver,
            IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED),
            Context.RECEIVER_EXPORTED,
        )
        hotPlugReceivers.add(receiver)
    }

    private fun unregisterAllHotPlug() {
        for (receiver in hotPlugReceivers) {
            // An unregister failure is ignored so the remaining receivers are still removed.
            try { context.unregisterReceiver(receiver) } catch (_: Exception) { }
        }
        hotPlugReceivers.clear()
    }

    companion object {
        private const val TAG = "ConnectionManager"

        /**
         * Returns an empty list when no device with the matching vendor and product ID is
         * attached.
         */
        fun scanDevices(context: Context): List<UsbDevice> {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            return usbManager.deviceList.values.filter {
                it.vendorId == VID && it.productId == PID
            }
        }

        fun hasPermission(context: Context, device: UsbDevice): Boolean {
            val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
            // Without this permission, openDevice in connect returns null and connect throws.
            return usbManager.hasPermission(device)
        }
    }
}
