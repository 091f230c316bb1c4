/*
 * Holds record and offset cursors for the event, alarm and access logs during polling; hasMore
 * starts true.
 */
package z9.drivers.autec.xmp

import z9.drivers.apisync.ApiSyncPollEvtsIterator

class AutecXmpPollEvtsIterator : ApiSyncPollEvtsIterator {
    var eventLogRecord = 0
    var eventLogOffset = 0
    var alarmLogRecord = 0
    var alarmLogOffset = 0
    var accessLogRecord = 0
    var accessLogOffset = 0
    var hasMore = true

    override fun hasMore(): Boolean = hasMore
}
