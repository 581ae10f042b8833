/*
 * The library's example: every job of USBCanDevice, run on Robolectric against the stubs/
 * stand-in of the adapter. Run it with
 * mvn -q test -Dtest=CanFdExample -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.mibelio.canfd.sdk

import com.mibelio.canfd.sdk.model.ChannelParams
import com.mibelio.canfd.sdk.model.ChannelProtocol
import com.mibelio.canfd.sdk.model.FilterFrameType
import com.mibelio.canfd.sdk.model.FilterType
import com.mibelio.canfd.sdk.model.FrameReceivedListener
import com.mibelio.canfd.sdk.model.IdFilterEntry
import com.mibelio.canfd.sdk.model.ReceivedFrame
import com.mibelio.canfd.sdk.model.SendFrame
import com.mibelio.canfd.stubs.CanFdAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.LooperMode

/**
 * Robolectric supplies the Android USB and broadcast classes. INSTRUMENTATION_TEST mode runs the
 * main looper on its own thread, so the permission answer can arrive while runBlocking holds the
 * test thread.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
class CanFdExample {

    @Test
    fun run() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // attach registers a fresh adapter with ShadowUsbManager with no permission granted yet,
        // and makes it the one that bulk transfers are routed to.
        CanFdAdapter.attach(context)  // plug in the stand-in adapter

        // first() throws NoSuchElementException if the scan finds no matching device.
        val device = USBCanDevice.scanDevices(context).first()
        println("scan: ${device.deviceName} VID=0x%04X PID=0x%04X".format(device.vendorId, device.productId))
        println("hasPermission: ${USBCanDevice.hasPermission(context, device)}")
        // requestPermission suspends until the prompt answers. The adapter's permissionAnswer is
        // true unless a test changes it.
        println("requestPermission: ${USBCanDevice.requestPermission(context, device)}")

        val can = USBCanDevice(context)
        // This collector never ends by itself. It prints the current state and then each
        // transition, and it is cancelled at the end so runBlocking can return.
        val states = launch(Dispatchers.IO) { can.connectionState.collect { println("state: $it") } }
        println("connect: ${can.connect(device)}")
        can.authenticate()
        println("authenticate: ok")
        println("checkStatus: ${can.checkStatus()}")

        // The other ChannelParams fields keep their defaults. A preset rate such as 500_000 is
        // turned into the device's eight-digit hex by the library.
        can.configureChannel(0, ChannelParams(arbitrationBaudRate = 500_000))
        // A rate of 0 selects the custom hex string instead of a preset. The library pads it to
        // eight upper-case digits, so "70A02" goes out as "00070A02".
        can.configureChannel(1, ChannelParams(
            protocol = ChannelProtocol.CANFD, arbitrationBaudRate = 0, customArbitrationHex = "70A02",
            dataBaudRate = 0, customDataHex = "10930",
        ))
        println("configureChannel: CH0 500K, CH1 custom hex")
        // The adapter passes a frame only if some filter group matches it. IDs 0x120 to 0x122 sent
        // below lie inside this range, and channel 1 has no filter, so it passes everything.
        can.setFilter(0, listOf(IdFilterEntry(0, FilterFrameType.STANDARD, FilterType.RANGE, 0x100, 0x1FF)))
        println("setFilter: CH0 standard 0x100..0x1FF")
        // Channels are opened only after their rates are set. The adapter refuses OPEN_CHANNEL on
        // a channel with no rate.
        can.openChannel(0)
        can.openChannel(1)
        println("openChannel: CH0, CH1")

        // The listener and the receiveFrames flow below are both fed from the same receive loop,
        // so each frame is printed twice.
        can.setFrameReceivedListener(object : FrameReceivedListener {
            override fun onFrameReceived(frame: ReceivedFrame) =
                println("listener: CH${frame.channel} ${frame.idFormatted} [${frame.dataFormatted}]")
            override fun onError(error: Throwable) = println("listener error: $error")
        })
        // take(5) expects the 3 CAN frames and the 2 CAN FD frames to be looped back. If fewer
        // arrive within 5 seconds, withTimeout fails and await() rethrows.
        val received = async(Dispatchers.IO) { withTimeout(5_000) { can.receiveFrames().take(5).toList() } }
        delay(100)  // let the receive flow start reading

        val classic = (0 until 3).map { SendFrame(channel = 0, id = 0x120L + it, data = byteArrayOf(it.toByte(), 0x11)) }
        // The returned count is the number of frames the adapter ACKed, not the number handed
        // over.
        println("sendFrames CAN: acked ${can.sendFrames(0, classic)} of ${classic.size}")
        val fd = (0 until 2).map {
            // A 12-byte payload is allowed only because canFd is set; SendFrame rejects more than
            // 8 bytes for classic CAN. fdAccel comes back as brs on the received frame.
            SendFrame(channel = 1, canFd = true, fdAccel = true, id = 0x300L + it, data = ByteArray(12) { b -> b.toByte() })
        }
        println("sendFrames CAN FD: acked ${can.sendFrames(1, fd)} of ${fd.size}")

        for (frame in received.await()) {
            println("received: CH${frame.channel} ${frame.idFormatted} fd=${frame.canFd} brs=${frame.brs} [${frame.dataFormatted}]")
        }

        // Only CH1 is closed here. disconnect closes whatever channels are still open.
        can.closeChannel(1)
        println("closeChannel: CH1")
        can.disconnect()
        println("disconnect: ${can.connectionState.value}")
        // Without this cancel, runBlocking would wait forever for the state collector child.
        states.cancel()
    }
}
