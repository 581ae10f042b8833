/*
 * Holds one received CAN frame as plain data and supplies hex strings for its ID and payload.
 * Equality and hashing are written by hand so the data array counts by content, not by reference.
 */
package com.mibelio.canfd.sdk.model

/**
 * SDK 层收到的 CAN 帧数据（纯数据，无 Android 依赖）
 */
data class ReceivedFrame(
    val channel: Int,                    // 通道号
    val timestamp: Long,                 // 时间戳
    val frameFormat: FrameFormat,        // 标准帧 / 扩展帧
    val frameDataType: FrameDataType,    // 数据帧 / 远程帧
    val canFd: Boolean,
    val fdAccel: Boolean = false,        // 加速自定义帧
    val brs: Boolean,
    val errorFrame: Boolean,             // 是否为错误帧
    val id: Long,                        // CAN ID
    val dlc: Int,                        // 数据长度码
    val data: ByteArray,                 // 数据域
) {
    /** ID 的十六进制字符串表示，如 "0x00000123" */
    val idFormatted: String
        get() = "0x${id.toString(16).padStart(8, '0').uppercase()}"

    /** 数据域的十六进制字符串表示，如 "01 02 03" */
    val dataFormatted: String
        get() = data.joinToString(" ") { "%02X".format(it) }

    // fdAccel 不参与相等性比较与哈希计算
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReceivedFrame) return false
        // Data uses contentEquals, so two frames with separate arrays holding the same bytes are
        // equal, where default array equality would compare references.
        return channel == other.channel &&
                timestamp == other.timestamp &&
                frameFormat == other.frameFormat &&
                frameDataType == other.frameDataType &&
                canFd == other.canFd &&
                brs == other.brs &&
                errorFrame == other.errorFrame &&
                id == other.id &&
                dlc == other.dlc &&
                data.contentEquals(other.data)
    }

    override fun hashCode(): Int {
        // Folds the same fields equals checks, with multiplier 31; contentHashCode agrees with
        // contentEquals, so equal frames always hash alike.
        var result = channel
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + frameFormat.hashCode()
        result = 31 * result + frameDataType.hashCode()
        result = 31 * result + canFd.hashCode()
        result = 31 * result + brs.hashCode()
        result = 31 * result + errorFrame.hashCode()
        result = 31 * result + id.hashCode()
        // Int fields are added directly; any overflow just wraps, which is harmless for a hash.
        result = 31 * result + dlc
        result = 31 * result + data.contentHashCode()
        return result
    }
}
