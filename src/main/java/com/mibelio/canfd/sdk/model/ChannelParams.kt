package com.mibelio.canfd.sdk.model

/**
 * 单通道参数。
 */
data class ChannelParams(
    val channel: Int = 0,
    val protocol: ChannelProtocol = ChannelProtocol.CAN,
    val workMode: WorkMode = WorkMode.NORMAL,
    val fdStandard: FdStandard = FdStandard.ISO,
    val arbitrationBaudRate: Int = 250_000,
    val dataBaudRate: Int = 100_000,
    val customArbitrationHex: String = "",
    val customDataHex: String = "",
)
