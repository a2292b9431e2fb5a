// Stands in for the Capacitor runtime's plugin annotations.
package com.getcapacitor.annotation

annotation class CapacitorPlugin(val name: String, val permissions: Array<Permission> = [])

annotation class Permission(val alias: String, val strings: Array<String>)
