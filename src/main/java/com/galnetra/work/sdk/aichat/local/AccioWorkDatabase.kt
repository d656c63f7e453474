/*
 * Defines the single Room database that holds chat messages, sessions, streaming receive state and
 * a render cache, and exposes one DAO for each. Callers get the process-wide instance through
 * getDatabase, which builds it once from the application context with the registered migrations.
 * DAOs taken from that instance all work against the same database file.
 */
package com.galnetra.work.sdk.aichat.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.galnetra.work.sdk.aichat.local.dao.MessageDao
import com.galnetra.work.sdk.aichat.local.dao.MessageReceiveStateDao
import com.galnetra.work.sdk.aichat.local.dao.MessagesCacheDao
import com.galnetra.work.sdk.aichat.local.dao.SessionDao
import unnamed.ChatDatabaseMigrations
import unnamed.ChatEntity
import unnamed.ChatTypeConverters
import unnamed.MessageReceiveState
import unnamed.MessagesCacheEntity
import unnamed.SessionEntity

/**
 * AccioWork 项目的统一 Room 数据库。
 *
 * 管理消息（`messages`）、会话（`sessions`）、流式消息接收状态（`message_receive_state`）
 * 与消息缓存（`messages_cache`）表。
 */
@Database(
    entities = [
        ChatEntity::class,
        SessionEntity::class,
        MessageReceiveState::class,
        MessagesCacheEntity::class
    ],
    version = 6,
    exportSchema = false
)
/**
 * The database is at version 6 with exportSchema off. Raising the version needs a matching entry
 * in ChatDatabaseMigrations, or Room refuses to open an older file at runtime.
 */
@TypeConverters(ChatTypeConverters::class)
abstract class AccioWorkDatabase : RoomDatabase() {

    abstract fun messageDao(): MessageDao
    abstract fun sessionDao(): SessionDao
    abstract fun messageReceiveStateDao(): MessageReceiveStateDao
    abstract fun messagesCacheDao(): MessagesCacheDao


    companion object {
        /**
         * Android 侧实际 Room 数据库文件名。
         */
        const val databaseName = "accio_chat_stream.db"

        /**
         * Volatile so that a thread reading INSTANCE outside the lock sees a fully built database.
         */
        @Volatile
        private var INSTANCE: AccioWorkDatabase? = null

        fun getDatabase(context: Context): AccioWorkDatabase =
            INSTANCE ?: synchronized(this) {
                // This second null check inside the lock means two threads that both saw null
                // outside it still build only one database. Using applicationContext keeps an
                // Activity from being held by the singleton.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AccioWorkDatabase::class.java,
                    databaseName
                )
                    .addMigrations(*ChatDatabaseMigrations.migrations)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
