/*
 * Reads CAN data from the EP3 IN endpoint in a background loop and decodes each chunk into frames.
 * Each frame goes both into the flow returned by start and to an optional listener. Each
 * collection of that flow creates a new IO scope that runs the reading job. When collection ends,
 * that collection's own scope is cancelled and the listener is cleared, and stop does the same from
 * outside. Whenever the reading job ends, the flow's channel is closed, so the collector completes.
 * The scope field is overwritten on every start, so only the latest collection's scope is reachable
 * from stop.
 */
package com.mibelio.canfd.sdk.data

import com.mibelio.canfd.sdk.RECEIVE_BUFFER_SIZE
import com.mibelio.canfd.sdk.connection.ConnectionManager
import com.mibelio.canfd.sdk.data.codec.DataFrameDecoder
import com.mibelio.canfd.sdk.error.DeviceDisconnectedException
import com.mibelio.canfd.sdk.model.FrameReceivedListener
import com.mibelio.canfd.sdk.model.ReceivedFrame

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * CAN 数据接收器——持续 bulkTransfer(EP3 IN) 并把解析结果以 callback Flow 发出。
 */
class DataFrameReceiver internal constructor(
    private val connectionManager: ConnectionManager
) {

    /**
     * The listener is written from caller threads and read on the IO reading coroutine.
     */
    @Volatile
    private var listener: FrameReceivedListener? = null

    private var scope: CoroutineScope? = null

    fun setListener(listener: FrameReceivedListener?) {
        this.listener = listener
    }

    /**
     * 启动持续接收，返回 callback Flow。
     * 调用方在 Flow.collect 中收集帧，collect 取消时自动停止接收。
     */
    fun start(): Flow<ReceivedFrame> = callbackFlow {
        val readScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
        this@DataFrameReceiver.scope = readScope

        val job = readScope.launch {
            val ep3In = connectionManager.ep3In

            // The loop re-checks cancellation and both connection flags on every pass.
            while (isActive && connectionManager.isConnected && !connectionManager.disconnected) {
                try {
                    // A new 512-byte buffer is used on each pass. The 200 ms timeout limits how
                    // long a state change can go unnoticed.
                    val buffer = ByteArray(RECEIVE_BUFFER_SIZE)
                    // 带超时读取，返回后循环重新检查连接状态。
                    val read = connectionManager.bulkTransferIn(ep3In, buffer, 200)
                    if (read > 0) {
                        // Only the bytes actually read are decoded, for example 64 of 512.
                        val data = buffer.copyOf(read)
                        val frames = DataFrameDecoder.parse(data)
                        for (frame in frames) {
                            // Because the flow has 256 buffered slots and DROP_OLDEST, a slow
                            // collector loses the oldest frames instead of stalling this loop.
                            send(frame)
                            listener?.onFrameReceived(frame)
                        }
                    }
                } catch (e: DeviceDisconnectedException) {
                    listener?.onError(e)
                    // Closing with the exception makes the collector's flow fail with the
                    // disconnect error.
                    close(e)
                    break
                } catch (e: CancellationException) {
                    // Coroutine cancellation uses this exception type, so cancelling the scope
                    // ends the loop here.
                    break
                } catch (e: Exception) {
                    // Any other error is reported to the listener, and reading continues.
                    listener?.onError(e)
                }
            }
        }
        // However reading ends (the connection flags turn false, stop or a cancel), the channel is
        // closed, so the collector does not wait in awaitClose forever.
        job.invokeOnCompletion { close() }

        // flow 被取消时清理
        awaitClose {
            // This block runs once the collector stops collecting or the channel is closed.
            listener = null
            job.cancel()
            // Only this collection's scope is cancelled, and the field is cleared only while it
            // still holds that scope, so a later collection keeps reading.
            readScope.cancel()
            if (this@DataFrameReceiver.scope === readScope) this@DataFrameReceiver.scope = null
        }
    }.buffer(256, BufferOverflow.DROP_OLDEST)

    /**
     * 主动停止接收
     */
    fun stop() {
        listener = null
        scope?.cancel()
        scope = null
    }
}
