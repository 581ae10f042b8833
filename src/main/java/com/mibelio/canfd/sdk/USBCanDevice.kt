/*
 * Wraps one USB CAN FD adapter in a coroutine API whose connection state is published as a
 * StateFlow. connect asks for USB permission, then connects a ConnectionManager and builds the
 * management, send and receive helpers on it. It queries DeviceInfo and starts the receive flow,
 * storing these objects in nullable fields only after every step has succeeded, and releases the
 * USB connection when a step fails. Management and data calls then go through requireConnected,
 * so they must follow a successful connect or they throw NotConnectedException. Channel numbers
 * are checked against the channel count the device reports, and channels opened here are tracked
 * so disconnect can close them before it releases the USB connection.
 */
package com.mibelio.canfd.sdk

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.util.Log
import com.mibelio.canfd.sdk.connection.ConnectionManager
import com.mibelio.canfd.sdk.data.DataFrameReceiver
import com.mibelio.canfd.sdk.data.DataFrameSender
import com.mibelio.canfd.sdk.error.AlreadyConnectedException
import com.mibelio.canfd.sdk.error.DeviceErrorException
import com.mibelio.canfd.sdk.error.InvalidChannelException
import com.mibelio.canfd.sdk.error.NotConnectedException
import com.mibelio.canfd.sdk.management.ManagementChannel
import com.mibelio.canfd.sdk.management.ManagementCommand
import com.mibelio.canfd.sdk.management.codec.ManagementDecoder
import com.mibelio.canfd.sdk.management.codec.ManagementEncoder
import com.mibelio.canfd.sdk.model.BaudRate
import com.mibelio.canfd.sdk.model.ChannelParams
import com.mibelio.canfd.sdk.model.ConnectionState
import com.mibelio.canfd.sdk.model.DeviceInfo
import com.mibelio.canfd.sdk.model.FilterFrameType
import com.mibelio.canfd.sdk.model.FilterType
import com.mibelio.canfd.sdk.model.FrameReceivedListener
import com.mibelio.canfd.sdk.model.IdFilterEntry
import com.mibelio.canfd.sdk.model.ReceivedFrame
import com.mibelio.canfd.sdk.model.SendFrame
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * USB CAN FD device — user-facing main class.
 * USB CAN FD 设备 — 用户面向的主类。
 *
 * Provides a layered API:
 * - **Group 1 (Connection)**: scan devices, check/request permission, connect, disconnect
 * - **Group 2 (Management)**: device info, status check, authenticate, baud rate, filters
 * - **Group 3 (Data)**: send frames, receive flow, frame received listener
 *
 * 提供分层 API：
 * - **第一组 (连接)**：扫描设备、检查/请求权限、连接、断开
 * - **第二组 (管理)**：设备信息、状态检查、鉴权、波特率、滤波器
 * - **第三组 (数据)**：发送帧、接收 Flow、帧到达监听器
 */
class USBCanDevice(private val context: Context) {

    // ========== State / 状态 ==========

    private val _connectionState = MutableStateFlow(ConnectionState.DISCONNECTED)
    /**
     * Read-only view of the state; only connect and disconnect in this class write
     * _connectionState.
     */
    val connectionState: StateFlow<ConnectionState> = _connectionState.asStateFlow()

    /**
     * The four helpers are assigned together at the end of a successful connect and cleared
     * together in disconnect, which is what lets the later !! dereferences hold once
     * requireConnected passes.
     */
    private var connectionManager: ConnectionManager? = null
    private var managementChannel: ManagementChannel? = null
    private var dataSender: DataFrameSender? = null
    private var dataReceiver: DataFrameReceiver? = null
    /**
     * Result of the DEVICE_INFO query made during connect, returned again when connect is called
     * for the device that is already connected.
     */
    private var _deviceInfo: DeviceInfo? = null
    /**
     * Compared by deviceName, not object identity, to tell a repeated connect to the same device
     * apart from an attempt to open a second one.
     */
    private var connectedDevice: UsbDevice? = null  // 保存连接的设备，用于同设备检测

    /** Cached receive flow / 缓存的接收 Flow */
    private var receiveFlow: Flow<ReceivedFrame>? = null

    /** Own ACTION_USB_PERMISSION receivers (Group 1 only) / 自管的权限广播接收器 */
    private val attachedReceivers = mutableListOf<BroadcastReceiver>()

    /** Currently open channels / 当前已打开的通道 */
    private val openChannels = mutableSetOf<Int>()

    /** Max channel count, updated from DeviceInfo on connect / 最大通道数，连接时从 DeviceInfo 更新 */
    private var maxChannelCount: Int = 2

    // ========== Group 1: Connection / 第一组：连接 ==========

    /**
     * Request USB permission for a device. Suspends until user responds.
     * Internally creates a receiver and releases it after completion.
     *
     * 请求 USB 权限。挂起直到用户响应。内部创建一个即用即释放的接收器。
     */
    private suspend fun requestPermission(device: UsbDevice): Boolean =
        suspendCancellableCoroutine { continuation ->
            val usbManager = context.applicationContext.getSystemService(Context.USB_SERVICE) as UsbManager
            // Fast path: when permission is already held, resume at once without registering a
            // receiver or showing a prompt.
            if (usbManager.hasPermission(device)) {
                continuation.resume(true)
            } else {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent) {
                        // The receiver is one-shot: on the first broadcast it unregisters itself
                        // and leaves attachedReceivers, so a later cancellation handler or
                        // unregisterAllReceivers may find it already gone.
                        ctx.unregisterReceiver(this)
                        attachedReceivers.remove(this)
                        if (intent.action == ACTION_USB_PERMISSION) {
                            val grantedResult = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                            // isActive keeps a cancelled continuation from being resumed. A
                            // broadcast that lacks EXTRA_PERMISSION_GRANTED counts as denied.
                            if (continuation.isActive) continuation.resume(grantedResult)
                        }
                    }
                }
                // Tracked so that disconnect can unregister a receiver whose permission prompt
                // never got an answer.
                attachedReceivers.add(receiver)

                // setPackage limits the reply intent to this app. Request code 0 with
                // FLAG_UPDATE_CURRENT reuses one PendingIntent across requests, and FLAG_MUTABLE
                // lets the system fill in EXTRA_PERMISSION_GRANTED and EXTRA_DEVICE.
                val permissionIntent = PendingIntent.getBroadcast(
                    context.applicationContext,
                    0,
                    Intent(ACTION_USB_PERMISSION).setPackage(context.applicationContext.packageName),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                )
                // Registered before requestPermission is called, so the reply broadcast cannot
                // arrive before its receiver exists.
                context.applicationContext.registerReceiver(
                    receiver,
                    IntentFilter(ACTION_USB_PERMISSION),
                    Context.RECEIVER_EXPORTED,
                )
                usbManager.requestPermission(device, permissionIntent)

                // On cancellation the receiver is removed, and any exception is ignored, for
                // example when the receiver has already unregistered itself.
                continuation.invokeOnCancellation {
                    try {
                        context.applicationContext.unregisterReceiver(receiver)
                        attachedReceivers.remove(receiver)
                    } catch (_: Exception) {}
                }
            }
        }

    /**
     * Connect to a USB CAN FD device and query device info.
     *
     * 连接 USB CAN FD 设备并查询设备信息。
     */
    suspend fun connect(device: UsbDevice): DeviceInfo = withContext(Dispatchers.IO) {
        // 已连接同一设备：返回缓存的信息
        if (connectionManager?.isConnected == true) {
            // If the same device is already connected, the call returns the cached info instead of
            // reconnecting; a missing cache is treated as an inconsistent state.
            if (connectedDevice?.deviceName == device.deviceName) {
                return@withContext _deviceInfo ?: throw IllegalStateException("Connected but no device info cached")
            }
            // A different device is refused while one is connected, so the caller must disconnect
            // first.
            throw AlreadyConnectedException(connectionManager!!.currentDeviceName)
        }

        // Set before the permission prompt, so observers see CONNECTING while the user decides.
        _connectionState.value = ConnectionState.CONNECTING
        val connMgr = ConnectionManager(context.applicationContext)

        try {
            // 请求权限（如已有则快速返回）
            val granted = requestPermission(device)
            // A denied prompt surfaces as SecurityException and, through the catch below, leaves
            // the state DISCONNECTED.
            if (!granted) {
                throw SecurityException("USB permission denied")
            }

            // 打开并连接到设备
            connMgr.connect(device)

            // 创建各通道
            val mgmtChannel = ManagementChannel(connMgr)
            val dataSend = DataFrameSender(connMgr)
            val dataRecv = DataFrameReceiver(connMgr)

            // 查询设备信息
            val infoCommand = ManagementEncoder.encodeDeviceInfoQuery()
            // The query goes straight through the new mgmtChannel because the fields are not
            // assigned yet, so executeManagement and its requireConnected check cannot be used at
            // this point.
            val infoPayload = mgmtChannel.execute(ManagementCommand.DEVICE_INFO, infoCommand)
            val info = ManagementDecoder.parseDeviceInfo(infoPayload)

            // 启动接收
            val flow = dataRecv.start()

            // Fields are written only after every step above has succeeded, so a failure part way
            // through leaves them as they were.
            connectionManager = connMgr
            managementChannel = mgmtChannel
            dataSender = dataSend
            dataReceiver = dataRecv
            _deviceInfo = info
            connectedDevice = device
            receiveFlow = flow
            // From here on requireChannel accepts 0 until channelCount; for example, a count of 4
            // allows channels 0 to 3.
            maxChannelCount = info.channelCount  // 缓存通道数

            _connectionState.value = ConnectionState.CONNECTED
            info
        } catch (e: Exception) {
            // Any failure, including cancellation, releases a USB connection opened above, resets
            // the state and rethrows the original exception.
            withContext(NonCancellable) { connMgr.disconnect() }
            _connectionState.value = ConnectionState.DISCONNECTED
            throw e
        }
    }

    /**
     * Disconnect from the device and release all resources.
     *
     * 断开与设备的连接并释放所有资源。
     *
     * 正确顺序：
     * 1. 停止接收循环（不再读取端点）
     * 2. 逐个关闭所有已打开的通道
     * 3. 关闭 USB 连接
     */
    suspend fun disconnect() {
        val connMgr = connectionManager
        // Calling disconnect with no connection does nothing and leaves connectionState
        // unchanged; after an unplug it still runs, so the helpers are stopped and cleared.
        if (connMgr == null) {
            Log.w(TAG, "disconnect: 未连接，直接返回")
            return  // 直接返回，不改变状态
        }

        withContext(Dispatchers.IO) {
            Log.i(TAG, "disconnect: 开始断开连接")
            _connectionState.value = ConnectionState.DISCONNECTING
            try {
                // 1. 停止接收事件
                Log.i(TAG, "disconnect: 停止接收循环")
                // Reading stops first, so the receive loop is no longer reading the endpoint while
                // channels are closed and the connection is torn down.
                dataReceiver?.stop()
                receiveFlow = null

                // 2. 关闭所有已打开的通道
                Log.i(TAG, "disconnect: 开始关闭所有通道")
                // Channels are closed with management commands, so this must run while
                // connectionManager and managementChannel are still set: before step 3 and before
                // the finally block clears them.
                closeAllChannels()

                // 3. 关闭 USB 连接
                Log.i(TAG, "disconnect: 关闭 USB 连接")
                connectionManager?.disconnect()
                Log.i(TAG, "disconnect: USB 连接已关闭")
            } finally {
                // The finally block clears every helper, unregisters pending permission receivers
                // and ends in DISCONNECTED even when a step above throws; that exception still
                // reaches the caller.
                connectionManager = null
                managementChannel = null
                dataSender = null
                dataReceiver = null
                _deviceInfo = null
                connectedDevice = null
                unregisterAllReceivers()
                _connectionState.value = ConnectionState.DISCONNECTED
                Log.i(TAG, "disconnect: 断开完成")
            }
        }
    }

    // ========== Group 2: Management / 第二组：管理 ==========

    /**
     * Query device information (usually called automatically during connect).
     * 查询设备信息（通常在连接时自动调用）。
     */
    suspend fun queryDeviceInfo(): DeviceInfo {
        val command = ManagementEncoder.encodeDeviceInfoQuery()
        // Unlike the query in connect, this result is neither stored in _deviceInfo nor used to
        // update maxChannelCount.
        val payload = executeManagement(ManagementCommand.DEVICE_INFO, command)
        return ManagementDecoder.parseDeviceInfo(payload)
    }

    /**
     * Check device status. Returns true if device is functioning normally.
     * 检查设备状态。设备正常工作时返回 true。
     */
    suspend fun checkStatus(): Boolean {
        // Only DeviceErrorException maps to false; other failures, such as NotConnectedException,
        // propagate. The response payload is ignored.
        return try {
            val command = ManagementEncoder.encodeCheckStatus()
            executeManagement(ManagementCommand.CHECK_STATUS, command)
            true
        } catch (e: DeviceErrorException) {
            false
        }
    }

    /**
     * Authenticate with the device.
     * 与设备鉴权。
     */
    suspend fun authenticate() {
        val command = ManagementEncoder.encodeAuthenticate()
        executeManagement(ManagementCommand.AUTHENTICATE, command)
    }

    /**
     * Configure baud rate for a channel.
     * 设置通道的波特率。
     *
     * @throws InvalidChannelException if channel is out of range
     */
    suspend fun configureChannel(channel: Int, params: ChannelParams) {
        requireChannel(channel)
        // Each rate is turned into its hex form from the params' rate value and custom hex.
        // BaudRate.ARBITRATION or BaudRate.DATA selects which phase is resolved.
        val arbHex = ManagementEncoder.resolveBaudRateHex(
            params.arbitrationBaudRate, params.customArbitrationHex,
            BaudRate.ARBITRATION,
        )
        val dataHex = ManagementEncoder.resolveBaudRateHex(
            params.dataBaudRate, params.customDataHex,
            BaudRate.DATA,
        )
        val command = ManagementEncoder.encodeSetBaudRate(
            channel, params.protocol, params.fdStandard, params.workMode, arbHex, dataHex,
        )
        executeManagement(ManagementCommand.SET_BAUD_RATE, command)
    }

    /**
     * Set ID filters for a channel.
     * If entries is empty, a default pass-all filter is applied (standard 0-2047 + extended ALL).
     * 设置 ID 过滤器。空列表时自动设置全通过滤器。
     *
     * @throws InvalidChannelException if channel is out of range
     */
    suspend fun setFilter(channel: Int, entries: List<IdFilterEntry>) {
        requireChannel(channel)
        // An empty list becomes two RANGE entries at indices 0 and 1: standard IDs 0 to 2047 (the
        // full 11-bit range) and extended IDs 0 to 536870911 (the full 29-bit range).
        val filters = if (entries.isEmpty()) {
            listOf(
                IdFilterEntry(0, FilterFrameType.STANDARD, FilterType.RANGE, 0L, 2047L),
                IdFilterEntry(1, FilterFrameType.EXTENDED, FilterType.RANGE, 0L, 536870911L),
            )
        } else {
            entries
        }

        // Each entry is sent as its own SET_FILTER command, in list order. If one fails the loop
        // stops, and entries sent before it remain applied.
        for (entry in filters) {
            val command = ManagementEncoder.encodeSetFilter(channel, entry)
            executeManagement(ManagementCommand.SET_FILTER, command)
        }
    }

    /**
     * Open a channel for communication.
     *
     * 打开通道以进行通信。
     */
    suspend fun openChannel(channel: Int) {
        requireChannel(channel)
        val command = ManagementEncoder.encodeOpenChannel(channel)
        Log.i(TAG, "openChannel: 发送打开命令 CH$channel")
        executeManagement(ManagementCommand.OPEN_CHANNEL, command)
        // Recorded only after the device accepted the command, so a failed open is not tracked.
        // Because openChannels is a set, opening the same channel twice records it once.
        openChannels.add(channel)
        Log.i(TAG, "openChannel: 通道 CH$channel 已打开, openChannels=$openChannels")
    }

    /**
     * Close a channel.
     *
     * 关闭通道。
     */
    suspend fun closeChannel(channel: Int) {
        requireChannel(channel)
        val command = ManagementEncoder.encodeCloseChannel(channel)
        Log.i(TAG, "closeChannel: 发送关闭命令 CH$channel")
        executeManagement(ManagementCommand.CLOSE_CHANNEL, command)
        Log.i(TAG, "closeChannel: 通道 CH$channel 已关闭")
        // Removed only after the close succeeds; a failed close leaves the channel tracked until
        // closeAllChannels clears the set.
        openChannels.remove(channel)
    }

    /**
     * Close all open channels. Called during disconnect.
     * 关闭所有已打开的通道。在断开连接时调用。
     */
    private suspend fun closeAllChannels() {
        // Iterates over a copy because closeChannel removes entries from openChannels during the
        // loop.
        val channels = openChannels.toSet()
        Log.i(TAG, "closeAllChannels: 待关闭通道: $channels")
        for (ch in channels) {
            // Each close is tried on its own and failures are only logged, so one failing channel
            // neither stops the others from closing nor aborts disconnect.
            try {
                closeChannel(ch)
            } catch (e: Exception) {
                Log.e(TAG, "closeAllChannels: 关闭通道 CH$ch 失败: ${e.message}")
            }
        }
        // Cleared whether or not the closes succeeded, so tracking starts empty for the next
        // connection.
        openChannels.clear()
        Log.i(TAG, "closeAllChannels: 全部通道关闭完成")
    }

    /**
     * Configure a channel's baud rate, set filter, and open it in one call.
     * 一次性配置通道波特率、设置过滤器并打开通道。
     *
     * @throws InvalidChannelException if channel is out of range
     */
    suspend fun configureAndOpenChannel(channel: Int, params: ChannelParams, filters: List<IdFilterEntry> = emptyList()) {
        // The three steps run in order and stop at the first failure, so a channel is opened only
        // after its rate and filters were accepted. Leaving filters at its default applies the
        // pass-all filter from setFilter.
        configureChannel(channel, params)
        setFilter(channel, filters)
        openChannel(channel)
    }

    // ========== Group 3: Data / 第三组：数据 ==========

    /**
     * Send a single CAN FD frame.
     * @throws NotConnectedException if not connected
     */
    suspend fun sendFrame(channel: Int, frame: SendFrame): Int {
        // Wraps the frame in a one-item list and returns whatever the batch send returns.
        return sendFrames(channel, listOf(frame))
    }

    /**
     * Send multiple CAN FD frames in one call (batch send).
     * 批量发送多帧。
     * @throws NotConnectedException if not connected
     * @throws IllegalArgumentException if frames is empty
     */
    suspend fun sendFrames(channel: Int, frames: List<SendFrame>): Int {
        requireConnected()
        // An empty list is rejected with IllegalArgumentException before anything reaches the
        // sender.
        require(frames.isNotEmpty()) { "Frame list is empty" }
        return dataSender!!.send(frames)
    }

    /**
     * Get the Flow of received frames.
     * 获取接收帧的 Flow。
     * @throws NotConnectedException if not connected
     */
    fun receiveFrames(): Flow<ReceivedFrame> {
        requireConnected()
        // Every call returns the same flow that dataRecv.start() produced in connect; emptyFlow is
        // only a fallback when none is cached.
        return receiveFlow ?: emptyFlow()
    }

    /**
     * Set or remove the frame received callback.
     * 设置或移除帧接收回调。
     * @param listener null to remove callback
     * @throws NotConnectedException if not connected
     */
    fun setFrameReceivedListener(listener: FrameReceivedListener?) {
        requireConnected()
        // Passing null removes the current listener.
        dataReceiver!!.setListener(listener)
    }

    // ========== Internal / 内部 ==========

    private fun requireConnected() {
        // A missing manager and a manager that reports it is not connected are treated the same
        // way.
        if (connectionManager?.isConnected != true) throw NotConnectedException()
    }

    private fun requireChannel(channel: Int) {
        // maxChannelCount stays 2 until the first successful connect; with 2 channels, channel 2
        // fails with "Channel must be 0..1, got: 2".
        if (channel !in 0 until maxChannelCount) {
            throw InvalidChannelException("Channel must be 0..${maxChannelCount - 1}, got: $channel")
        }
    }

    /**
     * Execute a management command via the management channel.
     * 通过管理通道执行管理命令。
     */
    private suspend fun executeManagement(command: ManagementCommand, encodedCommand: ByteArray): ByteArray {
        requireConnected()
        // The !! relies on managementChannel being set whenever requireConnected passes, since
        // connect assigns both together.
        return managementChannel!!.execute(command, encodedCommand)
    }

    /**
     * Unregister all Group 1 receivers.
     * 注销所有第一组创建的接收器。
     */
    private fun unregisterAllReceivers() {
        // Iterates over a copy and ignores unregister errors, because receivers may already have
        // unregistered themselves or been removed on cancellation.
        for (receiver in attachedReceivers.toList()) {
            try { context.applicationContext.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
        attachedReceivers.clear()
    }

    companion object {
        /**
         * Used by both the instance and the static permission requests; receivers accept only
         * broadcasts carrying this action.
         */
        private const val ACTION_USB_PERMISSION = "com.mibelio.canfd.sdk.USB_PERMISSION"
        private const val TAG = "USBCanDevice"

        /**
         * Static scan — does not require an instance.
         * 静态扫描 — 不需要 SDK 实例。
         */
        fun scanDevices(context: Context): List<UsbDevice> = ConnectionManager.scanDevices(context)

        /**
         * Static permission check.
         * 静态权限检查。
         */
        fun hasPermission(context: Context, device: UsbDevice): Boolean =
            ConnectionManager.hasPermission(context, device)

        /**
         * Static permission request. Internally creates and cleans up receiver.
         * 静态权限请求。内部创建接收器，用完即释放。
         */
        suspend fun requestPermission(context: Context, device: UsbDevice): Boolean =
            suspendCancellableCoroutine { continuation ->
                if (hasPermission(context, device)) {
                    continuation.resume(true)
                } else {
                    // Works like the instance version but uses the caller's context as given and
                    // tracks the receiver nowhere, so disconnect never unregisters it; only the
                    // reply broadcast or cancellation does.
                    val receiver = object : BroadcastReceiver() {
                        override fun onReceive(ctx: Context, intent: Intent) {
                            ctx.unregisterReceiver(this)
                            if (intent.action == ACTION_USB_PERMISSION) {
                                val grantedResult = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                                if (continuation.isActive) continuation.resume(grantedResult)
                            }
                        }
                    }
                    val permissionIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    )
                    // Registered before the request is made, so the reply cannot arrive before the
                    // receiver exists.
                    context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED)
                    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
                    usbManager.requestPermission(device, permissionIntent)

                    // Ignores the exception raised when the receiver has already unregistered
                    // itself on the reply.
                    continuation.invokeOnCancellation {
                        try { context.unregisterReceiver(receiver) } catch (_: Exception) {}
                    }
                }
            }
    }
}
