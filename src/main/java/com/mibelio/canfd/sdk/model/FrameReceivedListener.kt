/*
 * Callback receiving each ReceivedFrame, with a separate hook for errors.
 */
package com.mibelio.canfd.sdk.model

/**
 * 帧接收回调接口
 */
interface FrameReceivedListener {
    fun onFrameReceived(frame: ReceivedFrame)
    fun onError(error: Throwable)
}
