/*
 * Shared constants for the SDK: the vendor and product IDs that device scanning and detach
 * handling match against, frame header and status bytes, frame and batch sizes, USB endpoint
 * addresses, a transfer timeout in milliseconds, and buffer sizes.
 */
package com.mibelio.canfd.sdk

// ── 设备标识 ──────────────────────────────────────────────────
const val VID = 0x1FC9
const val PID = 0x0100

// ── 协议帧头 ──────────────────────────────────────────────────
const val HEADER_MANAGEMENT: Byte = 0x11
const val HEADER_DATA: Byte = 0x21
const val STATUS_SUCCESS: Byte = 0x30
/**
 * 0xB0 is above Byte's signed range, so toByte() is needed and stores it as -80.
 */
const val STATUS_FAILURE: Byte = 0xB0.toByte()

// ── 帧大小 ────────────────────────────────────────────────────
const val CAN_FRAME_SIZE = 24
const val CANFD_FRAME_SIZE = 80
const val MAX_CAN_BATCH = 20
const val MAX_CANFD_BATCH = 6

// ── USB 端点 ──────────────────────────────────────────────────
const val EP1_MGMT_OUT = 0x01
/**
 * Addresses with bit 7 set (0x80) are IN endpoints under USB rules, so 0x81 is the IN side of
 * endpoint 1.
 */
const val EP1_MGMT_IN = 0x81
const val EP2_DATA_OUT = 0x02
const val EP2_DATA_IN = 0x82
const val EP3_DATA_IN = 0x83

// ── 超时（毫秒）──────────────────────────────────────────────
const val USB_TIMEOUT_MS = 1000

// ── 管理帧固定数据域大小 ──────────────────────────────────────
const val MGMT_DATA_SIZE = 48
const val RECEIVE_BUFFER_SIZE = 512
