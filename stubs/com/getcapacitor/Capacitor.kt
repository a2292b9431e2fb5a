// Stands in for the Capacitor runtime, with just the members that the plugin calls.
package com.getcapacitor

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

open class Plugin {
    lateinit var context: Context
}

class PluginCall(private val data: JSObject, private val callback: (JSObject?, String?) -> Unit) {
    fun getString(name: String): String? = data.optString(name, null)

    /**
     * Only invokes the callback; real Capacitor returns results to JavaScript.
     */
    fun resolve(result: JSObject) = callback(result, null)

    fun reject(message: String) = callback(null, message)
}

annotation class PluginMethod

class JSObject : JSONObject()

class JSArray : JSONArray()
