/*
 * Supplies call, which turns a plugin method into a blocking call that returns what JavaScript
 * would see, and PrintExample, a runnable walkthrough that pairs a shadow printer, lists it,
 * prints text and shows the bytes that the printer's socket received. The address and the text
 * come from the system properties address and text.
 */
package com.zentevia.plugins

import android.bluetooth.BluetoothManager
import android.util.Base64
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Calls as the app's JavaScript does: the resolved JSON or the reject message. */
fun call(method: (PluginCall) -> Unit, vararg data: Pair<String, String?>): String? {
    // The plugin may answer on another thread; the latch waits up to 10 seconds, and on timeout
    // answer stays null.
    val done = CountDownLatch(1)
    var answer: String? = null
    // A null value removes the key, so getString sees that argument as missing.
    val json = JSObject().apply { data.forEach { put(it.first, it.second) } }
    method(PluginCall(json) { result, message -> answer = result?.toString() ?: message; done.countDown() })
    done.await(10, TimeUnit.SECONDS)
    return answer
}

/** The host's part: pairs a printer at -Daddress, lists and prints -Dtext. */
@RunWith(RobolectricTestRunner::class)
class PrintExample {
    @Test
    fun run() {
        val address = System.getProperty("address", "00:11:22:33:44:55")
        val plugin = BluetoothPrintPlugin().apply { context = RuntimeEnvironment.getApplication() }
        val adapter = plugin.context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        val printer = adapter.getRemoteDevice(address)
        shadowOf(printer).setName("Printer")
        shadowOf(adapter).setBondedDevices(setOf(printer))
        println("listPairedDevices: " + call(plugin::listPairedDevices))
        // NO_WRAP keeps the Base64 on one line.
        val data = Base64.encodeToString(System.getProperty("text", "Hello").toByteArray(), Base64.NO_WRAP)
        println("print: " + call(plugin::print, "address" to address, "data" to data))
        val sink = shadowOf(printer.createRfcommSocketToServiceRecord(null)).outputStreamSink
        println("printer received: " + String(sink.readNBytes(sink.available())))
    }
}
