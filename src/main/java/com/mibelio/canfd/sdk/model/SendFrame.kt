/*
 * Holds the parameters of one CAN or CAN FD frame to send, checked in init so that a bad channel,
 * ID or payload size throws IllegalArgumentException. Equality compares the payload by content and
 * ignores fdAccel, sendType and dlc.
 */
package com.mibelio.canfd.sdk.model

/**
 * 发送帧参数
 */
data class SendFrame(
    /** 通道标识 (从0开始) */
    val channel: Int = 0,
    /** 帧格式 */
    val frameFormat: FrameFormat = FrameFormat.STANDARD,
    /** 数据类型 */
    val frameDataType: FrameDataType = FrameDataType.DATA,
    /** 是否CANFD帧 */
    val canFd: Boolean = false,
    /** 是否使用加速位 */
    val fdAccel: Boolean = false,
    /** 发送类型 */
    val sendType: Int = 0,
    /** 帧ID */
    val id: Long = 0,
    /** 数据负载 */
    val data: ByteArray = ByteArray(0),
    /**
     * DLC - Data Length Code (数据长度码)
     * 默认为数据负载长度。
     */
    val dlc: Int = data.size
) {
    /**
     * 验证发送帧参数合法性
     * @throws IllegalArgumentException 当参数不合法时抛出
     */
    init {
        // 验证通道号
        require(channel >= 0) { 
            "Channel must be >= 0, got: $channel" 
        }
        
        // 验证ID范围
        val maxId = if (frameFormat == FrameFormat.STANDARD) 0x7FFL else 0x1FFFFFFFL
        // Example: id 0x800 fails for STANDARD because its limit is 0x7FF, any other format allows
        // up to 0x1FFFFFFF, and a negative id always fails.
        require(id in 0..maxId) { 
            "ID 0x${id.toString(16)} exceeds max for ${frameFormat.name}" 
        }
        
        // 验证数据长度
        val maxDataSize = if (canFd) 64 else 8
        // Only the byte count is checked, so a 10-byte payload passes when canFd is true and fails
        // when it is false.
        require(data.size <= maxDataSize) { 
            "Data size ${data.size} exceeds max $maxDataSize for ${if(canFd) "CANFD" else "CAN"}" 
        }
        
    }

    // fdAccel, sendType 和 dlc 不参与相等比较
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SendFrame) return false
        // The payload uses contentEquals because ByteArray equality compares references, not
        // bytes.
        return channel == other.channel && frameFormat == other.frameFormat &&
            frameDataType == other.frameDataType && canFd == other.canFd &&
            id == other.id && data.contentEquals(other.data)
    }

    /**
     * Mixes the same fields as equals with the multiplier 31, so equal frames get equal hash
     * codes.
     */
    override fun hashCode(): Int {
        var result = channel
        result = 31 * result + frameFormat.hashCode()
        result = 31 * result + frameDataType.hashCode()
        result = 31 * result + canFd.hashCode()
        result = 31 * result + id.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
