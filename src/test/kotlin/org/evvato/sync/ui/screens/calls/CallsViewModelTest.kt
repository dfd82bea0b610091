package org.evvato.sync.ui.screens.calls

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.evvato.sync.data.local.SyncDatabase
import org.evvato.sync.data.local.entity.MessageActionEntity
import org.evvato.sync.data.mapper.toEntity
import org.evvato.sync.data.model.Message
import org.evvato.sync.data.repository.CallHistoryRepository
import org.evvato.sync.data.repository.ContactRepository
import org.evvato.sync.data.repository.SessionState
import org.evvato.sync.network.api.SyncApi
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Retrofit

/** The Calls tab lists a finished call as CallSignalingAdapter.logCallEvent records it, with its kind. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class CallsViewModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(context, SyncDatabase::class.java).build()

    @After
    fun close() {
        db.close()
        Dispatchers.resetMain()
    }

    @Test
    fun finishedVideoCallIsListedWithItsKind() = runBlocking {
        Dispatchers.setMain(UnconfinedTestDispatcher())
        // logCallEvent: the call-event message in the peer's chat, then its action row.
        db.messageDao().upsert(Message("m1", from = "me", to = "u1", text = "__call:outgoing_video:2:05", timestamp = 10).toEntity("u1"))
        db.messageActionDao().insert(MessageActionEntity("m1", "call", callStatus = "answered", callDirection = "outgoing", callDurationSec = 125))
        val api = Retrofit.Builder().baseUrl("http://127.0.0.1/").build().create(SyncApi::class.java)
        val vm = CallsViewModel(
            CallHistoryRepository(db.messageActionDao(), db.messageDao()),
            ContactRepository(context, db.contactDao(), db.hiddenContactDao(), api),
            SessionState(),
        )
        val call = withTimeout(10_000) { vm.calls.first { it.isNotEmpty() } }.single()
        assertEquals("call_video", call.actionType)
        assertEquals("outgoing", call.direction)
        assertEquals(125, call.duration)
    }
}
