/*
 * Callers fill params before ReportSender.send; as a HashMap it keeps one value per key, in no
 * order.
 */
package app.beacon

/**
 * One event on its way to the upload: its key, the upload SDK's realtime flag and its params.
 * ReportSender sends every record at once; nothing here queues events for later.
 */
class ReportRecord(val key: String) {
    var isImmediate: Boolean = false

    val params: MutableMap<String, Any?> = HashMap()
}
