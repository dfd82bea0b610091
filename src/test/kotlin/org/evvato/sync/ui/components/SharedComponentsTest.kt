package org.evvato.sync.ui.components

import android.graphics.Typeface
import android.text.style.StyleSpan
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.swipeLeft
import org.evvato.sync.data.model.Contact
import org.evvato.sync.ui.componentActivityRegistered
import org.evvato.sync.ui.components.richtext.RichTextToolbar
import org.evvato.sync.ui.screens.chat.DeleteConfirmationDialog
import org.evvato.sync.ui.theme.PhantomTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedComponentsTest {
    private val rule = createAndroidComposeRule<ComponentActivity>()

    // Library manifests are not merged, so the test host activity is registered with Robolectric's
    // package manager before the compose rule launches it.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(componentActivityRegistered()).around(rule)

    @Test
    fun tabBarSwitchesTabsAndShowsUnreadBadges() {
        var active by mutableStateOf(Tab.CHATS)
        rule.setContent {
            PhantomTheme { TabBar(active, { active = it }, totalUnread = 3, missedCalls = 0, totalGroupUnread = 120) }
        }
        rule.onNodeWithText("3").assertExists()
        rule.onNodeWithText("99+").assertExists()
        rule.onAllNodesWithText("0").assertCountEquals(0)
        rule.onNodeWithText("Calls").performClick()
        assertEquals(Tab.CALLS, active)
    }

    @Test
    fun searchBarFiltersContactsAsTyped() {
        val contacts = listOf(Contact("u1", "Alice"), Contact("u2", "Bob"), Contact("u3", "Alina"))
        rule.setContent { PhantomTheme { ContactPicker(contacts, emptySet(), {}, {}) } }
        rule.onNodeWithText("Search contacts").assertExists()
        rule.onNode(hasSetTextAction()).performTextInput("Ali")
        rule.onNodeWithText("Alice").assertExists()
        rule.onNodeWithText("Alina").assertExists()
        rule.onNodeWithText("Bob").assertDoesNotExist()
    }

    @Test
    fun deleteConfirmationDialogConfirmsAndDismisses() {
        val calls = mutableListOf<String>()
        rule.setContent {
            PhantomTheme { DeleteConfirmationDialog("Delete chat?", { calls += "confirm" }, { calls += "dismiss" }, body = "Gone for good") }
        }
        rule.onNodeWithText("Gone for good").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("confirm", "dismiss"), calls)
    }

    @Test
    fun swipeToReplyRepliesToTheMessageItNowShows() {
        var message by mutableStateOf("first")
        val replies = mutableListOf<String>()
        // As a message list row does, the callback captures the message of its composition.
        rule.setContent { PhantomTheme { val shown = message; SwipeToReply(onSwipe = { replies += shown }) { Text(shown, Modifier.fillMaxWidth()) } } }
        rule.onNodeWithText("first").performTouchInput { swipeLeft() }
        message = "second"
        rule.waitForIdle()
        rule.onNodeWithText("second").performTouchInput { swipeLeft() }
        assertEquals(listOf("first", "second"), replies)
    }

    @Test
    fun imageViewerPagesThroughTheSameImageSentTwice() {
        rule.setContent { PhantomTheme { ImageViewer("file:///a.jpg", true, {}, allImageUrls = listOf("file:///a.jpg", "file:///a.jpg")) } }
        rule.onRoot().performTouchInput { swipeLeft() }
        rule.waitForIdle()
    }

    @Test
    fun richTextToolbarAppliesBoldToSelection() {
        val controller = PhantomComposerController()
        val edit = PhantomEditText(rule.activity).apply { setText("hello world") }
        controller.attach(edit)
        edit.onSelectionChange = { controller.onSelectionChanged() }
        edit.setSelection(0, 5)
        rule.setContent {
            PhantomTheme {
                RichTextToolbar(controller.flags, controller::toggleBold, controller::toggleItalic,
                    controller::toggleUnderline, controller::toggleStrikethrough, {}, {}, {}, {})
            }
        }
        rule.onNodeWithContentDescription("Bold").performClick()
        val spans = edit.text!!.getSpans(0, 5, StyleSpan::class.java)
        assertTrue(spans.any { it.style == Typeface.BOLD && edit.text!!.getSpanStart(it) == 0 && edit.text!!.getSpanEnd(it) == 5 })
        assertTrue(controller.flags.bold)
        // After the message is sent, Bold on a bare caret in the next message styles none of its text.
        controller.consumeText()
        edit.setText("next message")
        edit.setSelection(12)
        rule.onNodeWithContentDescription("Bold").performClick()
        assertTrue(edit.text!!.getSpans(0, 12, StyleSpan::class.java).none { edit.text!!.getSpanEnd(it) > edit.text!!.getSpanStart(it) })
    }
}
