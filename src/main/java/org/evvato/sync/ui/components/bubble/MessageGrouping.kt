/*
 * Turns a message list into bubble layout data in two passes. computeGrouping compares each
 * message with its list neighbours to mark where a same-sender run starts and ends. groupByDate
 * then files those results under day labels and keeps the input order both across labels and
 * within each label.
 */
package org.evvato.sync.ui.components.bubble

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.evvato.sync.data.model.MessageLike

/**
 * Two minutes, so 2 * 60 * 1000 = 120000 ms between neighbours.
 */
private const val GROUP_THRESHOLD_MS = 2 * 60 * 1000L

fun <T : MessageLike> computeGrouping(
    messages: List<T>,
    myUserId: String,
    thresholdMs: Long = GROUP_THRESHOLD_MS
): List<MessageGroupInfo<T>> {
    if (messages.isEmpty()) return emptyList()

    return messages.mapIndexed { index, msg ->
        val prev = messages.getOrNull(index - 1)
        val next = messages.getOrNull(index + 1)

        // A new group starts when there is no predecessor, the sender changes, or the gap is
        // larger than thresholdMs; a gap of exactly 120000 ms stays in the same group.
        val isFirstInGroup = prev == null || prev.from != msg.from || msg.timestamp - prev.timestamp > thresholdMs

        // This mirrors the check above against the next message, so the timestamp lands on the
        // last bubble of each run.
        val showTimestamp = next == null || next.from != msg.from || next.timestamp - msg.timestamp > thresholdMs

        MessageGroupInfo(
            message = msg,
            isMine = msg.from == myUserId,
            isFirstInGroup = isFirstInGroup,
            showTimestamp = showTimestamp
        )
    }
}

fun <T : MessageLike> groupByDate(messages: List<MessageGroupInfo<T>>): List<Pair<String, List<MessageGroupInfo<T>>>> {
    if (messages.isEmpty()) return emptyList()

    val todayCal = Calendar.getInstance()
    val todayDay = todayCal.get(Calendar.DAY_OF_YEAR)
    val todayYear = todayCal.get(Calendar.YEAR)

    // Yesterday is taken from a shifted Calendar rather than todayDay - 1, so on the first day of
    // a year it gets the previous year's last day and year.
    val yesterdayCal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
    val yesterdayDay = yesterdayCal.get(Calendar.DAY_OF_YEAR)
    val yesterdayYear = yesterdayCal.get(Calendar.YEAR)

    // One Calendar is reused for every message, and only its time is reset on each pass.
    val calendar = Calendar.getInstance()
    val fullDateFormat = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())

    // Insertion order keeps the labels in the order their first message appears.
    val groups = linkedMapOf<String, MutableList<MessageGroupInfo<T>>>()

    for (info in messages) {
        calendar.timeInMillis = info.message.timestamp
        val day = calendar.get(Calendar.DAY_OF_YEAR)
        val year = calendar.get(Calendar.YEAR)

        val label = when {
            day == todayDay && year == todayYear -> "TODAY"
            day == yesterdayDay && year == yesterdayYear -> "YESTERDAY"
            else -> fullDateFormat.format(Date(info.message.timestamp))
        }

        groups.getOrPut(label) { mutableListOf() }.add(info)
    }

    // Each label appears once.
    return groups.toList()
}
