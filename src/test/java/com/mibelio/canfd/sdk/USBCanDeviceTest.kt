/*
 * One short test a job of USBCanDevice, run on Robolectric against the stubs/ stand-in of the
 * adapter. INSTRUMENTATION_TEST mode runs the main looper on its own thread, so permission and
 * detach broadcasts arrive while the test blocks on the library.
 */
package com.mibelio.canfd.sdk

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import com.mibelio.canfd.sdk.error.AlreadyConnectedException
import com.mibelio.canfd.sdk.error.DeviceErrorException
import com.mibelio.canfd.sdk.error.InvalidChannelException
import com.mibelio.canfd.sdk.error.NotConnectedException
import com.mibelio.canfd.sdk.error.UsbIOException
import com.mibelio.canfd.sdk.management.ManagementCommand
import com.mibelio.canfd.sdk.model.ChannelParams
import com.mibelio.canfd.sdk.model.ChannelProtocol
import com.mibelio.canfd.sdk.model.ConnectionState
import com.mibelio.canfd.sdk.model.FilterFrameType
import com.mibelio.canfd.sdk.model.FilterType
import com.mibelio.canfd.sdk.model.FrameFormat
import com.mibelio.canfd.sdk.model.FrameReceivedListener
import com.mibelio.canfd.sdk.model.IdFilterEntry
import com.mibelio.canfd.sdk.model.InterfaceType
import com.mibelio.canfd.sdk.model.ReceivedFrame
import com.mibelio.canfd.sdk.model.SendFrame
import com.mibelio.canfd.sdk.model.VersionType
import com.mibelio.canfd.stubs.CanFdAdapter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode

/**
 * Each test gets a fresh adapter and USBCanDevice and drives one library job against the adapter's
 * decoded state.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class USBCanDeviceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var adapter: CanFdAdapter
    private lateinit var can: USBCanDevice

    @Before
    fun attach() {
        // attach also makes this adapter the one the connection shadow routes to, so earlier
        // tests' adapters are no longer reached.
        adapter = CanFdAdapter.attach(context)
        can = USBCanDevice(context)
    }

    /** Stops the receive loop, so it cannot read from the next test's adapter. */
    @After
    fun release() = runBlocking<Unit> { can.disconnect() }

    @Test
    fun scanDevicesListsOnlyTheAdapter() {
        val usbManager = shadowOf(context.getSystemService(Context.USB_SERVICE) as UsbManager)
        // Both of these devices are granted permission, yet both must be left out: the first
        // shares only the product id and the second only the vendor id.
        usbManager.addOrUpdateUsbDevice(CanFdAdapter.usbDevice("/dev/bus/usb/001/003", 0x1234, PID), true)
        usbManager.addOrUpdateUsbDevice(CanFdAdapter.usbDevice("/dev/bus/usb/001/004", VID, 0x0200), true)

        assertEquals(listOf(adapter.device.deviceName), USBCanDevice.scanDevices(context).map { it.deviceName })
    }

    @Test
    fun staticPermissionRequestFollowsThePromptAnswer() = runBlocking<Unit> {
        // With a refusal, nothing is recorded, so hasPermission stays false until a later request
        // is answered yes.
        adapter.permissionAnswer = false
        assertFalse(USBCanDevice.requestPermission(context, adapter.device))
        assertFalse(USBCanDevice.hasPermission(context, adapter.device))

        adapter.permissionAnswer = true
        assertTrue(USBCanDevice.requestPermission(context, adapter.device))
        assertTrue(USBCanDevice.hasPermission(context, adapter.device))
    }

    @Test
    fun connectReturnsDeviceInfoAndRefusesDeniedOrSecondDevices() = runBlocking<Unit> {
        adapter.permissionAnswer = false
        // A refused permission throws SecurityException before the state ever leaves DISCONNECTED.
        assertThrown<SecurityException> { can.connect(adapter.device) }
        assertEquals(ConnectionState.DISCONNECTED, can.connectionState.value)

        adapter.permissionAnswer = true
        // These values fill the DEVICE_INFO reply. Version type 0x02 is expected as ENHANCED and
        // interface 0x05 as LAN, and the software version bytes are joined as "3.1.200".
        adapter.deviceType = 0x42
        adapter.softwareVersion = intArrayOf(3, 1, 200)
        adapter.product = "BENCH-ADAPTER"
        adapter.versionType = 0x02
        adapter.interfaceType = 0x05
        adapter.isLin = true
        val states = CopyOnWriteArrayList<ConnectionState>()
        // Unconfined runs the collector at once, so it records the initial DISCONNECTED and then
        // each state connect passes through.
        val watcher = launch(Dispatchers.Unconfined) { can.connectionState.collect { states.add(it) } }
        val info = can.connect(adapter.device)
        watcher.cancel()

        assertEquals(listOf(ConnectionState.DISCONNECTED, ConnectionState.CONNECTING, ConnectionState.CONNECTED), states)
        assertEquals(listOf(0x42, "3.1.200", "BENCH-ADAPTER", VersionType.ENHANCED, InterfaceType.LAN, true),
            listOf(info.deviceType, info.softwareVersion, info.product, info.versionType, info.interfaceType, info.isLin))
        // Connecting again to the same device returns the very same info object. A different
        // device while connected throws AlreadyConnectedException.
        assertSame(info, can.connect(adapter.device))
        val other = CanFdAdapter.usbDevice("/dev/bus/usb/001/009", VID, PID)
        assertThrown<AlreadyConnectedException> { can.connect(other) }

        // Unplugged after the scan, the adapter opens but fails the info query: nothing stays held.
        can.disconnect()
        adapter.unplug()
        // The device still opens, but the DEVICE_INFO write returns -1, which surfaces as
        // UsbIOException.
        assertThrown<UsbIOException> { can.connect(adapter.device) }
        // No detach receiver may be left registered after the failed connect, so connect undoes
        // its own registration on failure.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication())
            .hasReceiverForIntent(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)))
    }

    @Test
    fun disconnectClosesOpenChannelsAndEndsTheSession() = runBlocking<Unit> {
        can.connect(adapter.device)
        can.configureAndOpenChannel(0, ChannelParams())
        can.configureAndOpenChannel(1, ChannelParams())
        // The collection starts before disconnect and must end normally with no frames. So
        // disconnect completes the flow rather than cancelling it with an error.
        val collected = async(Dispatchers.Unconfined) { withTimeout(5_000) { can.receiveFrames().toList() } }

        can.disconnect()

        assertEquals(emptyList<ReceivedFrame>(), collected.await())
        // disconnect closes every channel it opened, not just the session.
        assertFalse(adapter.channels[0].open || adapter.channels[1].open)
        assertEquals(ConnectionState.DISCONNECTED, can.connectionState.value)
        assertThrown<NotConnectedException> { can.authenticate() }
        // receiveFrames checks the connection when it is called, not when it is collected.
        assertThrown<NotConnectedException> { can.receiveFrames() }
    }

    @Test
    fun managementQueriesReportTheAdapterAsItIsNow() = runBlocking<Unit> {
        can.connect(adapter.device)
        // These are changed after connect, so the assertions show queryDeviceInfo asks the adapter
        // again instead of returning what connect read.
        adapter.model = "CANFD-REV2"
        adapter.hardwareVersion = intArrayOf(4, 0, 0)

        val info = can.queryDeviceInfo()
        can.authenticate()

        assertEquals("CANFD-REV2" to "4.0.0", info.model to info.hardwareVersion)
        assertTrue(can.checkStatus())
        adapter.fault = true
        // A failed CHECK_STATUS reply makes checkStatus return false rather than throw.
        assertFalse(can.checkStatus())
    }

    @Test
    fun configureChannelSendsPresetAndCustomRates() = runBlocking<Unit> {
        can.connect(adapter.device)

        can.configureChannel(0, ChannelParams(arbitrationBaudRate = 500_000, dataBaudRate = 2_000_000))
        can.configureChannel(1, ChannelParams(
            protocol = ChannelProtocol.CANFD, arbitrationBaudRate = 0, customArbitrationHex = "7a120",
            dataBaudRate = 0, customDataHex = "1e8480",
        ))

        // The presets resolve as 500_000 to "00070A02" and 2_000_000 to "00010930". Custom hex
        // comes out zero-padded and upper-cased.
        assertEquals("00070A02" to "00010930", adapter.channels[0].arbitrationHex to adapter.channels[0].dataHex)
        assertEquals("0007A120" to "001E8480", adapter.channels[1].arbitrationHex to adapter.channels[1].dataHex)
        // Channel 2 is refused by the library itself. An adapter reply for a bad index would have
        // been a DeviceErrorException instead.
        assertThrown<InvalidChannelException> { can.configureChannel(2, ChannelParams()) }
    }

    @Test
    fun openingAChannelWithoutARateSurfacesTheDeviceError() = runBlocking<Unit> {
        can.connect(adapter.device)

        // Channel 1 has no rate, so the adapter answers with ERR_SEQUENCE. The library raises this
        // as DeviceErrorException carrying the command and the error code.
        val error = assertThrown<DeviceErrorException> { can.openChannel(1) }

        assertEquals(ManagementCommand.OPEN_CHANNEL to CanFdAdapter.ERR_SEQUENCE, error.command to error.errorCode)
        assertFalse(adapter.channels[1].open)
    }

    @Test
    fun setFilterSendsGivenEntriesOrPassAllRanges() = runBlocking<Unit> {
        can.connect(adapter.device)

        can.setFilter(0, listOf(
            IdFilterEntry(0, FilterFrameType.STANDARD, FilterType.EXPLICIT, 0x123, 0),
            IdFilterEntry(3, FilterFrameType.EXTENDED, FilterType.MASK, 0x18DA00F1, 0x1FFF00FF),
        ))
        can.setFilter(1, emptyList())

        // The adapter stores each group as frame type, filter type, id1, id2. STANDARD is 0 and
        // EXTENDED 1; EXPLICIT is 1 and MASK 2.
        assertEquals(mapOf(0 to listOf(0L, 1L, 0x123L, 0L), 3 to listOf(1L, 2L, 0x18DA00F1L, 0x1FFF00FFL)),
            adapter.channels[0].filters.mapValues { it.value.toList() })
        // An empty list installs two pass-all ranges (filter type 0): group 0 standard 0 to 2047,
        // and group 1 extended 0 to 536870911.
        assertEquals(mapOf(0 to listOf(0L, 0L, 0L, 2047L), 1 to listOf(1L, 0L, 0L, 536870911L)),
            adapter.channels[1].filters.mapValues { it.value.toList() })
    }

    @Test
    fun configureAndOpenChannelOpensWithPassAllFilterAndCloseChannelCloses() = runBlocking<Unit> {
        can.connect(adapter.device)

        // configureAndOpenChannel sets the rate (1_000_000 gives "00040702"), installs the two
        // pass-all filter groups and then opens the channel.
        can.configureAndOpenChannel(1, ChannelParams(arbitrationBaudRate = 1_000_000))

        assertEquals("00040702", adapter.channels[1].arbitrationHex)
        assertEquals(listOf(0, 1), adapter.channels[1].filters.keys.toList())
        assertTrue(adapter.channels[1].open)
        can.closeChannel(1)
        assertFalse(adapter.channels[1].open)
    }

    @Test
    fun sendFramesSplitsIntoAckedBatchesAndRefusesEmptyOrMixedLists() = runBlocking<Unit> {
        can.connect(adapter.device)
        can.configureAndOpenChannel(0, ChannelParams())
        // The adapter takes nothing from a batch over 512 bytes, so all 45 are ACKed only if the
        // library splits them. With 24-byte records at most 21 fit (3 + 21·24 = 507), so 45 needs
        // three batches.
        val classic = List(45) { SendFrame(id = it.toLong(), data = byteArrayOf(it.toByte())) }
        // 80-byte CAN FD records allow six per batch (3 + 6·80 = 483, while seven would need 563),
        // so these 8 frames need two batches.
        val fd = List(8) { SendFrame(canFd = true, id = it.toLong(), data = ByteArray(64)) }

        assertEquals(45, can.sendFrames(0, classic))
        assertEquals(8, can.sendFrames(0, fd))
        assertThrown<IllegalArgumentException> { can.sendFrames(0, emptyList()) }
        assertThrown<IllegalArgumentException> { can.sendFrames(0, listOf(classic[0], fd[0])) }
        // The adapter still queues these frames but sends no ACK. sendFrames then counts 0 instead
        // of throwing.
        adapter.acknowledgeBatches = false
        assertEquals(0, can.sendFrames(0, classic))
    }

    @Test
    fun receiveFramesYieldsTheSentFramesIntact() = runBlocking<Unit> {
        can.connect(adapter.device)
        can.configureAndOpenChannel(0, ChannelParams())
        can.configureAndOpenChannel(1, ChannelParams(protocol = ChannelProtocol.CANFD))
        val classic = listOf(
            SendFrame(channel = 0, id = 0x123, data = byteArrayOf(1, 2, 3)),
            SendFrame(channel = 0, frameFormat = FrameFormat.EXTENDED, id = 0x18DAF110, data = ByteArray(8) { it.toByte() }),
        )
        val fd = listOf(
            SendFrame(channel = 1, canFd = true, fdAccel = true, id = 0x456, data = ByteArray(12) { it.toByte() }),
            SendFrame(channel = 1, canFd = true, frameFormat = FrameFormat.EXTENDED, id = 0x1ABCDEF, data = ByteArray(64) { (-it).toByte() }),
        )
        can.sendFrames(0, classic)
        can.sendFrames(1, fd)

        // The order matches the send order. The adapter returns records of only one size per read,
        // so the CAN and CAN FD frames come in separate reads.
        val received = withTimeout(5_000) { can.receiveFrames().take(4).toList() }

        // Each sent field is compared with its received counterpart; fdAccel is checked against
        // brs.
        assertEquals(
            (classic + fd).map { listOf(it.channel, it.id, it.frameFormat, it.canFd, it.fdAccel, it.data.toList()) },
            received.map { listOf(it.channel, it.id, it.frameFormat, it.canFd, it.brs, it.data.toList()) },
        )

        // A collection that ends leaves a later one reading. The first one's last read may still
        // take a frame, so frames go out until the later one hears one.
        val first = launch(Dispatchers.Unconfined) { can.receiveFrames().collect {} }
        // Up to three frames, 0x20 to 0x22, are sent with one second of polling after each.
        // firstNotNullOfOrNull stops at the first one the later collector hears, and yields null
        // if none is heard.
        val heard = LinkedBlockingQueue<ReceivedFrame>()
        val later = launch(Dispatchers.Unconfined) { can.receiveFrames().collect { heard.add(it) } }
        // cancelAndJoin waits until the first collection has really ended before any frame is
        // sent.
        first.cancelAndJoin()
        val frame = (0x20L..0x22L).firstNotNullOfOrNull {
            can.sendFrame(0, SendFrame(id = it))
            heard.poll(1, TimeUnit.SECONDS)
        }
        later.cancel()
        assertNotNull(frame)
    }

    @Test
    fun frameListenerGetsFramesWithErrorFlagUntilRemoved() = runBlocking<Unit> {
        can.connect(adapter.device)
        can.configureAndOpenChannel(0, ChannelParams())
        val heard = LinkedBlockingQueue<ReceivedFrame>()
        val flowed = LinkedBlockingQueue<ReceivedFrame>()
        can.setFrameReceivedListener(object : FrameReceivedListener {
            override fun onFrameReceived(frame: ReceivedFrame) { heard.add(frame) }
            override fun onError(error: Throwable) {}
        })
        // Collecting on Dispatchers.IO keeps the flow running on another thread while the test
        // thread blocks in poll.
        val collector = launch(Dispatchers.IO) { can.receiveFrames().collect { flowed.add(it) } }
        suspend fun send(id: Long) = can.sendFrame(0, SendFrame(id = id))

        send(0x10)
        assertEquals(0x10L to false, heard.poll(5, TimeUnit.SECONDS)?.let { it.id to it.errorFrame })
        // The adapter now sets bit 0x80 in each record's channel byte, which the decoder reports
        // as errorFrame.
        adapter.markErrorFrames = true
        send(0x11)
        assertEquals(0x11L to true, heard.poll(5, TimeUnit.SECONDS)?.let { it.id to it.errorFrame })
        can.setFrameReceivedListener(null)
        // The loop hands a frame to the listener before it reads the next one, so once the flow
        // has 0x13 the loop is done with 0x12.
        send(0x12)
        send(0x13)
        // Each of the four polls waits up to 5 seconds, so a missing frame shows up as null in the
        // list.
        val flowedIds = List(4) { flowed.poll(5, TimeUnit.SECONDS)?.id }
        collector.cancel()

        assertEquals(listOf(0x10L, 0x11L, 0x12L, 0x13L), flowedIds)
        // The non-blocking poll must find nothing, proving 0x12 and 0x13 never reached the removed
        // listener.
        assertNull(heard.poll())
    }

    @Test
    fun unplugEndsReceivingAndMakesCallsThrowNotConnectedUntilDisconnect() = runBlocking<Unit> {
        can.connect(adapter.device)
        // The flow is obtained while still connected. Collecting it after the unplug must end, not
        // throw.
        val frames = can.receiveFrames()

        adapter.unplug()
        shadowOf(Looper.getMainLooper()).idle()  // deliver the detach broadcast

        // After the detach broadcast, calls throw NotConnectedException even though disconnect has
        // not been called yet.
        assertThrown<NotConnectedException> { can.checkStatus() }
        assertThrown<NotConnectedException> { can.sendFrames(0, listOf(SendFrame(id = 0x100))) }
        assertEquals(emptyList<ReceivedFrame>(), withTimeout(5_000) { frames.toList() })
        can.disconnect()
        assertEquals(ConnectionState.DISCONNECTED, can.connectionState.value)
    }

    /**
     * Being inline lets the block call suspend functions inside runBlocking, and reified lets the
     * catch test the type T. The exception is returned so its fields can be checked.
     */
    private inline fun <reified T : Throwable> assertThrown(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            if (e is T) return e
            throw AssertionError("Expected ${T::class.java.simpleName}, got $e", e)
        }
        // This is reached only when the block returned normally.
        throw AssertionError("Expected ${T::class.java.simpleName}, nothing was thrown")
    }
}
