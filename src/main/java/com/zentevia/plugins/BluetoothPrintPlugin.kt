/*
 * Lets the web layer list bonded Bluetooth devices and send a Base64-encoded byte payload to one
 * of them over an RFCOMM serial socket. Both methods read the adapter through the getter and
 * reject early when it is missing or disabled. print then runs connect and write on an IO
 * coroutine and settles the call from there. Each print opens and closes its own socket, so calls
 * share no connection state.
 */
package com.zentevia.plugins

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Base64
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

@CapacitorPlugin(
    name = "BluetoothPrint",
    permissions = [
        Permission(alias = "bluetooth", strings = [Manifest.permission.BLUETOOTH, "bluetooth"]),
        Permission(alias = "bluetooth_admin", strings = [Manifest.permission.BLUETOOTH_ADMIN, "bluetooth_admin"]),
        Permission(alias = "bluetooth_connect", strings = [Manifest.permission.BLUETOOTH_CONNECT, "bluetooth_connect"]),
        Permission(alias = "bluetooth_scan", strings = [Manifest.permission.BLUETOOTH_SCAN, "bluetooth_scan"]),
    ]
)
class BluetoothPrintPlugin : Plugin() {

    /**
     * SupervisorJob stops one failed print from cancelling the scope for later prints, and the IO
     * dispatcher keeps the blocking connect and write off the calling thread.
     */
    private val pluginScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * This is the well-known Serial Port Profile service UUID, used to reach the printer's serial
     * channel.
     */
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * The getter reads the system service on every access and yields null when there is no
     * BluetoothManager or adapter.
     */
    private val adapter: BluetoothAdapter?
        get() {
            val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            return manager?.adapter
        }

    @PluginMethod
    fun listPairedDevices(call: PluginCall) {
        val bt = adapter
        if (bt == null) {
            call.reject("Bluetooth not available on this device")
            return
        }
        if (!bt.isEnabled) {
            call.reject("Bluetooth is disabled — please enable it in settings")
            return
        }
        try {
            val devices = JSArray()
            // A null bonded set is treated as empty, so the call resolves with an empty devices
            // array.
            for (dev in (bt.bondedDevices ?: emptySet())) {
                val obj = JSObject()
                obj.put("name", dev.name ?: "Unknown")
                obj.put("address", dev.address ?: "")
                devices.put(obj)
            }
            val ret = JSObject()
            ret.put("devices", devices)
            call.resolve(ret)
        } catch (e: SecurityException) {
            call.reject("Bluetooth permission denied: ${e.message}")
        }
    }

    @PluginMethod
    fun print(call: PluginCall) {
        val address = call.getString("address") ?: run {
            call.reject("address required")
            return
        }
        val dataB64 = call.getString("data") ?: run {
            call.reject("data required")
            return
        }

        val bt = adapter
        if (bt == null) {
            call.reject("Bluetooth not available")
            return
        }
        if (!bt.isEnabled) {
            call.reject("Bluetooth is disabled")
            return
        }

        pluginScope.launch {
            var socket: BluetoothSocket? = null
            try {
                // A malformed address throws here and reaches the generic handler as "Print
                // failed".
                val device = bt.getRemoteDevice(address)
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID)
                bt.cancelDiscovery()
                socket.connect()
                // Decoding happens after connecting, so invalid Base64 fails with the socket
                // already open, and finally still closes it.
                val bytes = Base64.decode(dataB64, Base64.DEFAULT)
                socket.outputStream.write(bytes)
                socket.outputStream.flush()
                val obj = JSObject()
                obj.put("ok", true)
                call.resolve(obj)
            } catch (e: SecurityException) {
                call.reject("Bluetooth permission denied: ${e.message}")
            } catch (e: Exception) {
                call.reject("Print failed: ${e.message}")
            } finally {
                // Close errors are ignored so they cannot override the resolve or reject already
                // sent.
                try { socket?.close() } catch (_: Exception) {}
            }
        }
    }
}
