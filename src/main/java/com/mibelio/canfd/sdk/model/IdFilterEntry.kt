package com.mibelio.canfd.sdk.model

/** 单条 ID 过滤条目（CAN-FD 过滤配置） */
data class IdFilterEntry(
    val groupIndex: Int = 0,                          // 组号
    val frameType: FilterFrameType = FilterFrameType.STANDARD,
    val filterType: FilterType = FilterType.RANGE,
    val id1: Long = 0,                          // 标准帧11位, 扩展帧29位
    val id2: Long = 0
)
