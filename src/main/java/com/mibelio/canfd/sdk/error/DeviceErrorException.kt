/*
 * Protocol error for a management command the device answered with an error code. Its message
 * combines the command name, a text for the code and the code in hex.
 */
package com.mibelio.canfd.sdk.error

import com.mibelio.canfd.sdk.management.ManagementCommand

class DeviceErrorException(
    val command: ManagementCommand,
    val errorCode: Int
) : ProtocolException(
    "Command ${command.name} failed: ${errorMessage(errorCode)} (code=0x${errorCode.toString(16)})"
) {
    companion object {
        /**
         * Codes 0–3 map to fixed Chinese texts. Any other code, e.g. 5, gives an "unknown error
         * 0x5" text.
         */
        fun errorMessage(code: Int): String = when (code) {
            0 -> "无错误"
            1 -> "索引错误/通道号无效"
            2 -> "系统故障/序列错误/发送模式无效"
            3 -> "列表错误"
            else -> "未知错误 0x${code.toString(16)}"
        }
    }
}
