/*
 * Splits a list of outgoing frames into fixed-size batches and sends them in list order. Each
 * batch is encoded by DataFrameEncoder, written to EP2 OUT, and then the device's ACK is read from
 * EP2 IN. The acknowledged counts are added up and returned. One mutex makes each write-then-read
 * pair run as a unit, so one batch's ACK can't be read during another batch's transfer.
 */
package com.mibelio.canfd.sdk.data

import com.mibelio.canfd.sdk.MAX_CANFD_BATCH
import com.mibelio.canfd.sdk.MAX_CAN_BATCH
import com.mibelio.canfd.sdk.RECEIVE_BUFFER_SIZE
import com.mibelio.canfd.sdk.USB_TIMEOUT_MS
import com.mibelio.canfd.sdk.connection.ConnectionManager
import com.mibelio.canfd.sdk.data.codec.DataFrameDecoder
import com.mibelio.canfd.sdk.data.codec.DataFrameEncoder
import com.mibelio.canfd.sdk.model.SendFrame
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Sends CAN frames to the device via EP2.
 *
 * Frames are split into batches:
 * - CAN:    up to 20 frames per batch
 * - CAN FD: up to 6  frames per batch
 *
 * After each transfer the device returns an ACK containing the count
 * of successfully queued frames.
 */
class DataFrameSender(private val connectionManager: ConnectionManager) {

    // EP2 mutex - prevent concurrent transfers
    private val ep2Mutex = Mutex()

    /**
     * Send a list of frames. Returns the total number of frames
     * successfully queued by the device across all batches.
     *
     * @param frames list of frames to send (must be homogeneous CAN or CANFD)
     * @return number of frames queued by the device
     */
    suspend fun send(frames: List<SendFrame>): Int {
        require(frames.isNotEmpty()) { "Frame list is empty" }

        // Splitting checks that all frames are the same type before any transfer, so a mixed list
        // fails with no bytes sent; for example, 45 classic frames become batches of 20, 20 and 5.
        val batches = splitBatches(frames)
        var totalAcked = 0

        for (batch in batches) {
            totalAcked += sendBatch(batch)
        }

        return totalAcked
    }

    /**
     * Holding the lock across both transfers pairs each OUT write with the IN read that follows
     * it.
     */
    private suspend fun sendBatch(batch: List<SendFrame>): Int = ep2Mutex.withLock {
        val txData = DataFrameEncoder.encode(batch)

        connectionManager.bulkTransferOut(
            connectionManager.ep2Out,
            txData,
            USB_TIMEOUT_MS
        )

        val ackBuffer = ByteArray(RECEIVE_BUFFER_SIZE)
        val actual = connectionManager.bulkTransferIn(
            connectionManager.ep2In,
            ackBuffer,
            USB_TIMEOUT_MS
        )

        if (actual > 0) {
            // Only the bytes actually received go to parseAck, which returns 0 for anything that
            // is not a well-formed ACK.
            DataFrameDecoder.parseAck(ackBuffer.copyOf(actual))
        } else {
            // No ACK received: none of the batch is confirmed as queued
            0
        }
    }

    private fun splitBatches(frames: List<SendFrame>): List<List<SendFrame>> {
        val isFd = frames.first().canFd
        val allMatch = frames.all { it.canFd == isFd }

        require(allMatch) {
            "All frames in a send call must be the same type (CAN or CANFD)"
        }

        val maxBatch = if (isFd) MAX_CANFD_BATCH else MAX_CAN_BATCH
        return frames.chunked(maxBatch)
    }
}
