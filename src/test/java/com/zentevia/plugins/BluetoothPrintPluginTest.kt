/*
 * Asserts the exact JSON or reject message of listPairedDevices and print against Robolectric's
 * shadow Bluetooth stack; each test sets shadow state first, and printed bytes are read back from
 * the output sink of a socket made from the same device.
 */
package com.zentevia.plugins

import android.bluetooth.BluetoothManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BluetoothPrintPluginTest {
    /**
     * The lateinit context must be set before any call.
     */
    private val plugin = BluetoothPrintPlugin().apply { context = RuntimeEnvironment.getApplication() }
    private val adapter = plugin.context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val printer = adapter.getRemoteDevice("00:11:22:33:44:55")

    /**
     * JUnit builds a new instance for each test, so every test starts with the adapter enabled.
     */
    init { shadowOf(adapter).setEnabled(true) }

    private fun list() = call(plugin::listPairedDevices)

    /**
     * The default data is Base64 that printsDecodedBytes expects to reach the printer as "hi".
     */
    private fun print(address: String? = printer.address, data: String? = "aGk=") =
        call(plugin::print, "address" to address, "data" to data)

    @Test
    fun listsPairedDevices() {
        shadowOf(printer).setName("Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer, adapter.getRemoteDevice("00:11:22:33:44:66")))
        // A bonded device with no name is listed as "Unknown", in the order the set was built.
        assertEquals("""{"devices":[{"name":"Printer","address":"00:11:22:33:44:55"},""" +
            """{"name":"Unknown","address":"00:11:22:33:44:66"}]}""", list())
    }

    @Test
    fun printsDecodedBytes() {
        assertEquals("""{"ok":true}""", print())
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(null)).outputStreamSink
        assertEquals("hi", String(sink.readNBytes(sink.available())))
    }

    @Test
    fun listsNoneUnpairedAndRejectsWhileDisabled() {
        // A null bonded set lists as empty; once the adapter is disabled, each method rejects with
        // its own message.
        shadowOf(adapter).setBondedDevices(null)
        assertEquals("""{"devices":[]}""", list())
        shadowOf(adapter).setEnabled(false)
        assertEquals("Bluetooth is disabled — please enable it in settings", list())
        assertEquals("Bluetooth is disabled", print())
    }

    @Test
    fun rejectsWithoutAdapterOrService() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        assertEquals("Bluetooth not available on this device", list())
        // Support is restored so that the second case fails only because the system service was
        // removed.
        ShadowBluetoothAdapter.setIsBluetoothSupported(true)
        shadowOf(RuntimeEnvironment.getApplication()).removeSystemService(Context.BLUETOOTH_SERVICE)
        assertEquals("Bluetooth not available", print())
    }

    @Test
    fun rejectsPrintWithoutAddressOrData() {
        assertEquals("address required", print(address = null))
        assertEquals("data required", print(data = null))
    }

    @Test
    fun rejectsWhenPermissionIsDenied() {
        // Makes the device throw SecurityException, so both methods reject with the same
        // permission message.
        shadowOf(printer).setShouldThrowSecurityExceptions(true)
        shadowOf(adapter).setBondedDevices(setOf(printer))
        val denied = "Bluetooth permission denied: Bluetooth connect permission required."
        assertEquals(denied, list())
        assertEquals(denied, print())
    }

    @Test
    fun rejectsBadDataAfterConnectingAndClosesSocket() {
        assertEquals("Print failed: bad base-64", print(data = "a"))
        val socket = printer.createRfcommSocketToServiceRecord(null)
        // Closing can trail the reject, so this polls for up to about one second (100 × 10 ms)
        // before asserting.
        repeat(100) { if (socket.isConnected) Thread.sleep(10) }
        assertFalse(socket.isConnected)
    }
}
