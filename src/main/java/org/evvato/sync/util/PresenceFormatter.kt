/*
 * Turns an online flag and a last-seen time in epoch millis into a presence label, taking the
 * first tier that fits: online, under a minute, minutes ago, same calendar day, yesterday, weekday
 * within seven days, otherwise a plain date.
 */
package org.evvato.sync.util

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Calendar
import org.evvato.sync.R

object PresenceFormatter {

    fun format(context: Context, isOnline: Boolean, lastSeen: Long?, now: Long = System.currentTimeMillis()): String {
        if (isOnline) return context.getString(R.string.status_online)
        // Null or non-positive lastSeen gives an empty string instead of a label.
        if (lastSeen == null || lastSeen <= 0L) return ""

        // A lastSeen later than now counts as zero elapsed, so it reads as just now.
        val deltaMs = (now - lastSeen).coerceAtLeast(0)
        val deltaSec = deltaMs / 1000
        if (deltaSec < 60) return context.getString(R.string.presence_just_now)
        if (deltaSec < 60 * 60) {
            val minutes = (deltaSec / 60).toInt().coerceAtLeast(1)
            return context.getString(R.string.presence_minutes_ago, minutes)
        }

        val seenCal = Calendar.getInstance().apply { timeInMillis = lastSeen }
        val nowCal = Calendar.getInstance().apply { timeInMillis = now }
        val timeStr = android.text.format.DateFormat.getTimeFormat(context).format(java.util.Date(lastSeen))

        // The minutes tier wins first, so 23:50 seen at 00:10 the next day shows 20 minutes ago,
        // not yesterday.
        val sameDay = seenCal.get(Calendar.YEAR) == nowCal.get(Calendar.YEAR) &&
            seenCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)
        if (sameDay) return context.getString(R.string.presence_today_at, timeStr)

        // Calendar.add rolls across years: on 1 January, yesterday is 31 December.
        val yesterdayCal = (nowCal.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        val yesterday = seenCal.get(Calendar.YEAR) == yesterdayCal.get(Calendar.YEAR) &&
            seenCal.get(Calendar.DAY_OF_YEAR) == yesterdayCal.get(Calendar.DAY_OF_YEAR)
        if (yesterday) return context.getString(R.string.presence_yesterday_at, timeStr)

        // Counts whole 24-hour spans, not calendar days: 6 days 23 hours gives 6 and keeps the
        // weekday form, while 7 days falls through to the date.
        val withinWeek = (deltaMs / (24 * 60 * 60 * 1000)) < 7
        if (withinWeek) {
            val weekday = SimpleDateFormat("EEEE", context.resources.configuration.locales[0])
                .format(java.util.Date(lastSeen))
                .replaceFirstChar { it.uppercase() }
            return context.getString(R.string.presence_weekday_at, weekday, timeStr)
        }

        val dateOnly = android.text.format.DateFormat.getDateFormat(context).format(java.util.Date(lastSeen))
        return context.getString(R.string.presence_date, dateOnly)
    }
}
