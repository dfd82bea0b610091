package org.evvato.sync.ui.components

import org.evvato.sync.data.model.Message
import org.evvato.sync.ui.components.bubble.computeGrouping
import org.evvato.sync.ui.components.bubble.groupByDate
import org.junit.Assert.assertEquals
import org.junit.Test

class MessageGroupingTest {
    @Test
    fun groupsBySenderGapAndDay() {
        // Noon today, so every message but the first falls on today whatever the time of the run.
        val now = java.util.Calendar.getInstance().apply { set(java.util.Calendar.HOUR_OF_DAY, 12); set(java.util.Calendar.MINUTE, 0) }.timeInMillis
        val day = 24 * 60 * 60 * 1000L
        val msgs = listOf(
            Message("1", "me", "you", "a", now - 2 * day),
            Message("2", "you", "me", "b", now - 60_000),
            Message("3", "you", "me", "c", now - 30_000),
            Message("4", "you", "me", "d", now - 30_000 + 121_000),
            Message("5", "me", "you", "e", now - 30_000 + 122_000),
        )
        val info = computeGrouping(msgs, "me")
        // sender changes and gaps over two minutes open a group; the last of a run shows the time
        assertEquals(listOf(true, true, false, true, true), info.map { it.isFirstInGroup })
        assertEquals(listOf(true, false, true, true, true), info.map { it.showTimestamp })
        assertEquals(listOf(true, false, false, false, true), info.map { it.isMine })
        val sections = groupByDate(info)
        assertEquals(2, sections.size)
        assertEquals("TODAY", sections[1].first)
        assertEquals(listOf("2", "3", "4", "5"), sections[1].second.map { it.message.id })
    }

    @Test
    fun splitsLongTextAtSentenceThenSpace() {
        val text = "First sentence here. Second part goes on and on"
        assertEquals(listOf("First sentence here.", "Second part goes on and on"), splitMessage(text, 30))
        assertEquals(listOf("aaaa bbbb", "cccc"), splitMessage("aaaa bbbb cccc", 10))
        assertEquals(listOf("abcdefghij", "klm"), splitMessage("abcdefghijklm", 10))
    }
}
