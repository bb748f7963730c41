/*
 * A one-method callback; implementers receive each reported ReportEvent through handleEvent.
 */
package app.event

import com.tencent.qqlive.module.videoreport.common.ReportEvent

/** Receives each event that the event SDK reports. */
interface ReportEventListener {
    fun handleEvent(event: ReportEvent)
}
