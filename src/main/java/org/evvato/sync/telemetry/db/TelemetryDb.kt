/*
 * Room database at schema version 1 whose only entity is NetworkEvent; create builds the
 * file-backed instance that the provider module hands out as a singleton.
 */
package org.evvato.sync.telemetry.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import org.evvato.sync.telemetry.NetworkEvent

/**
 * 遥测事件 Room 库 —— 单表 `network_events`。
 */
@Database(
    entities = [NetworkEvent::class],
    version = 1,
    exportSchema = false,
)
abstract class TelemetryDb : RoomDatabase() {
    abstract fun networkEventDao(): NetworkEventDao

    companion object {
        /**
         * Uses applicationContext so the database never holds on to an Activity; with destructive
         * fallback, a version change without a migration drops the tables and loses queued events.
         */
        fun create(context: Context): TelemetryDb =
            Room.databaseBuilder(
                context.applicationContext,
                TelemetryDb::class.java,
                "phantom-telemetry.db",
            )
                .fallbackToDestructiveMigration()
                .build()
    }
}
