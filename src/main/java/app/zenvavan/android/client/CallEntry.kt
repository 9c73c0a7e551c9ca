/*
 * Holds one call record: number, optional name and SIM, time, duration and type.
 */
package app.zenvavan.android.client

data class CallEntry(val number: String, val name: String?, val time: Long, val duration: Int, val type: String, val sim: Int?)
