/*
 * Stand-in for the USB CAN-FD adapter (VID 0x1FC9, PID 0x0100), which these machines lack. It is
 * test code, never shipped. attach builds the UsbDevice with its five bulk endpoints and registers
 * it with Robolectric's ShadowUsbManager; ShadowCanFdConnection hands every bulk transfer to the
 * attached model here, which decodes the bytes it is sent, keeps per-channel state and answers in
 * the adapter's own layouts. Received frames are the accepted data frames looped back.
 */
package com.mibelio.canfd.stubs

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbManager
import org.robolectric.Shadows.shadowOf

class CanFdAdapter private constructor(private val context: Context, val device: UsbDevice) {

    // ── DEVICE_INFO fields / 设备信息 ──
    var deviceType = 0x21
    var softwareVersion = intArrayOf(1, 4, 2)
    var hardwareVersion = intArrayOf(2, 0, 1)
    var product = "CANFD-USB"
    var model = "CANFD-2CH"
    var versionType = 0x01
    var interfaceType = 0x00
    var isLin = false

    // ── Switches / 开关 ──
    /** What the permission prompt answers. */
    var permissionAnswer = true
    /** While set, CHECK_STATUS fails. */
    var fault = false
    /** While set, frames queued for receiving are marked as error frames. */
    var markErrorFrames = false
    /** While cleared, data batches are taken but never ACKed, as if the ACK missed its timeout. */
    var acknowledgeBatches = true
    var unplugged = false
        private set

    /** Per-channel state kept from the management commands received. */
    class Channel {
        var arbitrationHex: String? = null
        var dataHex: String? = null
        /** Filter entries by group index: frame type, filter type, id1, id2. */
        val filters = sortedMapOf<Int, LongArray>()
        var open = false
    }

    val channels = List(CHANNEL_COUNT) { Channel() }

    private val received = ArrayDeque<ByteArray>()
    private var mgmtReply: ByteArray? = null
    private var ackReply: ByteArray? = null
    private var timestampUs = 0L

    /** Bulk OUT: takes a management frame or a data batch; -1 once unplugged. */
    @Synchronized
    fun write(address: Int, data: ByteArray, length: Int): Int {
        if (unplugged) return -1
        val bytes = data.copyOf(length)
        when (address) {
            0x01 -> mgmtReply = manage(bytes)
            0x02 -> ackReply = byteArrayOf(0x21, 0x01, takeBatch(bytes).toByte()).takeIf { acknowledgeBatches }
            else -> return -1
        }
        return length
    }

    /** Bulk IN: the pending reply, ACK or received frames; 0x83 waits up to timeoutMs for frames. */
    @Synchronized
    fun read(address: Int, buffer: ByteArray, length: Int, timeoutMs: Int): Int {
        if (unplugged) return -1
        val reply = when (address) {
            0x81 -> mgmtReply.also { mgmtReply = null }
            0x82 -> ackReply.also { ackReply = null }
            0x83 -> {
                if (received.isEmpty()) (this as Object).wait(timeoutMs.toLong())
                if (unplugged) return -1
                receivedBatch(length)
            }
            else -> null
        } ?: return -1
        val count = minOf(reply.size, length)
        reply.copyInto(buffer, 0, 0, count)
        return count
    }

    /** Pulls the plug: transfers fail from now on and the system's detach broadcast goes out. */
    fun unplug() {
        synchronized(this) {
            unplugged = true
            (this as Object).notifyAll()
        }
        shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager).removeUsbDevice(device)
        context.sendBroadcast(
            Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device)
        )
    }

    // ── Management (EP1) / 管理 ──

    private fun manage(frame: ByteArray): ByteArray {
        val command = frame.getOrElse(1) { 0 }
        if (frame.size != 51 || frame[0] != HEADER_MGMT) return failure(command, ERR_INDEX)
        val p = frame.copyOfRange(3, frame.size)
        val u = { i: Int -> p[i].toInt() and 0xFF }
        fun channel(i: Int) = channels.getOrNull(u(i))
        return when (command.toInt()) {
            CMD_AUTHENTICATE, CMD_DEVICE_QUERY -> success(command, ByteArray(0))
            CMD_DEVICE_INFO -> success(command, deviceInfoPayload())
            CMD_SET_BAUD_RATE -> channel(1)?.let {
                it.arbitrationHex = hex(p, 6)
                it.dataHex = hex(p, 10)
                success(command, ByteArray(0))
            } ?: failure(command, ERR_INDEX)
            CMD_SET_FILTER -> channel(1)?.let {
                it.filters[u(2)] = longArrayOf(u(3).toLong(), u(4).toLong(), int32(p, 5), int32(p, 9))
                success(command, ByteArray(0))
            } ?: failure(command, ERR_INDEX)
            CMD_OPEN_CHANNEL -> channel(0)?.let {
                if (it.arbitrationHex == null) return failure(command, ERR_SEQUENCE)
                it.open = true
                success(command, ByteArray(0))
            } ?: failure(command, ERR_INDEX)
            CMD_CLOSE_CHANNEL -> channel(0)?.let {
                it.open = false
                success(command, ByteArray(0))
            } ?: failure(command, ERR_INDEX)
            CMD_CHECK_STATUS -> if (fault) failure(command, ERR_SEQUENCE) else success(command, ByteArray(0))
            else -> failure(command, ERR_INDEX)
        }
    }

    private fun deviceInfoPayload(): ByteArray {
        val p = ByteArray(46)
        p[0] = deviceType.toByte()
        for (i in 0..2) {
            p[1 + i] = softwareVersion[i].toByte()
            p[4 + i] = hardwareVersion[i].toByte()
        }
        product.encodeToByteArray().let { it.copyInto(p, 7, 0, minOf(it.size, 20)) }
        model.encodeToByteArray().let { it.copyInto(p, 27, 0, minOf(it.size, 16)) }
        p[43] = versionType.toByte()
        p[44] = interfaceType.toByte()
        p[45] = if (isLin) 1 else 0
        return p
    }

    private fun success(command: Byte, payload: ByteArray) =
        byteArrayOf(HEADER_MGMT, command, 0x30) + payload.copyOf(48)

    private fun failure(command: Byte, errorCode: Int) =
        byteArrayOf(HEADER_MGMT, command, 0xB0.toByte(), errorCode.toByte())

    // ── Data (EP2 / EP3) / 数据 ──

    /**
     * Queues each record whose channel is open and whose ID passes its filters; returns how many.
     * A batch must fit in one packet of PACKET_SIZE bytes, or none of it is taken.
     */
    private fun takeBatch(batch: ByteArray): Int {
        if (batch.size < 3 || batch.size > PACKET_SIZE || batch[0] != HEADER_DATA) return 0
        val size = if (batch[1].toInt() != 0) 80 else 24
        var taken = 0
        for (i in 0 until (batch[2].toInt() and 0xFF)) {
            val offset = 3 + i * size
            if (offset + size > batch.size) break
            val record = batch.copyOfRange(offset, offset + size)
            val channel = channels.getOrNull(record[9].toInt() and 0x0F) ?: continue
            val idWord = int32(record, 12)
            if (!channel.open || !passes(channel, idWord)) continue
            timestampUs += 100
            for (b in 0..3) record[b] = (timestampUs shr (8 * b)).toByte()
            record[9] = ((record[9].toInt() and 0x0F) or if (markErrorFrames) 0x80 else 0).toByte()
            received.addLast(record)
            taken++
        }
        (this as Object).notifyAll()
        return taken
    }

    private fun passes(channel: Channel, idWord: Long): Boolean {
        if (channel.filters.isEmpty()) return true
        val extended = if (idWord and (1L shl 30) != 0L) 1L else 0L
        val id = idWord and 0x1FFFFFFFL
        return channel.filters.values.any { (frameType, filterType, id1, id2) ->
            frameType == extended && when (filterType.toInt()) {
                FILTER_EXPLICIT -> id == id1
                FILTER_MASK -> id and id2 == id1 and id2
                else -> id in id1..id2
            }
        }
    }

    /** The queued records of one size (all CAN or all CAN FD) that fit in length bytes. */
    private fun receivedBatch(length: Int): ByteArray {
        val first = received.firstOrNull() ?: return ByteArray(0)
        val records = mutableListOf<ByteArray>()
        while (records.size < 255 && received.firstOrNull()?.size == first.size &&
            3 + (records.size + 1) * first.size <= length
        ) records.add(received.removeFirst())
        val header = byteArrayOf(HEADER_DATA, if (first.size == 80) 1 else 0, records.size.toByte())
        return records.fold(header) { acc, r -> acc + r }
    }

    private fun hex(p: ByteArray, offset: Int) =
        (0..3).joinToString("") { "%02X".format(p[offset + it]) }

    private fun int32(p: ByteArray, offset: Int): Long =
        (0..3).fold(0L) { acc, i -> (acc shl 8) or (p[offset + i].toLong() and 0xFF) }

    companion object {
        const val CHANNEL_COUNT = 2
        const val ERR_INDEX = 1
        const val ERR_SEQUENCE = 2
        /** The bulk endpoints' max packet size, and the most one data batch may take. */
        private const val PACKET_SIZE = 512
        private const val HEADER_MGMT: Byte = 0x11
        private const val HEADER_DATA: Byte = 0x21
        private const val CMD_DEVICE_QUERY = 0x01
        private const val CMD_AUTHENTICATE = 0x02
        private const val CMD_DEVICE_INFO = 0x03
        private const val CMD_SET_BAUD_RATE = 0x04
        private const val CMD_SET_FILTER = 0x05
        private const val CMD_OPEN_CHANNEL = 0x06
        private const val CMD_CLOSE_CHANNEL = 0x07
        private const val CMD_CHECK_STATUS = 0x08
        private const val FILTER_EXPLICIT = 1
        private const val FILTER_MASK = 2

        /** The adapter attached last; the connection shadow routes to it. */
        @Volatile
        var current: CanFdAdapter? = null
            private set

        /** Plugs in a fresh adapter (permission not yet granted) and returns its model. */
        fun attach(context: Context, deviceName: String = "/dev/bus/usb/001/002"): CanFdAdapter {
            val adapter = CanFdAdapter(context, usbDevice(deviceName, 0x1FC9, 0x0100))
            shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
                .addOrUpdateUsbDevice(adapter.device, false)
            current = adapter
            return adapter
        }

        /** A UsbDevice with one interface holding the adapter's five bulk endpoints. */
        fun usbDevice(name: String, vendorId: Int, productId: Int): UsbDevice {
            val iface = UsbInterface(0, 0, "CAN", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0)
            iface.setEndpoints(
                intArrayOf(0x01, 0x81, 0x02, 0x82, 0x83)
                    .map { UsbEndpoint(it, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET_SIZE, 0) }
                    .toTypedArray()
            )
            val config = UsbConfiguration(1, "CAN", 0, 50)
            config.setInterfaces(arrayOf(iface))
            return UsbDevice.Builder(
                name, vendorId, productId, 0, 0, 0, "Mibelio", "CAN-FD adapter", "1.0",
                arrayOf(config), "0001", false, false, false, false, false,
            ).build(object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String) = "0001"
            })
        }
    }
}
