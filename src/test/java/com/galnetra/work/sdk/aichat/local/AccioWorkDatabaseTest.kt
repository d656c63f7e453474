/*
 * Tests the Room database below the data source: message ordering and limits, removal of
 * optimistic user rows, receive-state updates, and migration from an old file. The first test uses
 * an in-memory database. The second writes a version-3 file with raw SQLite at the database's own
 * path, then opens it through Room with ChatDatabaseMigrations, so the registered migrations must
 * bring it to the current schema.
 */
package com.galnetra.work.sdk.aichat.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import unnamed.ChatDatabaseMigrations
import unnamed.ChatEntity
import unnamed.MessageReceiveState
import unnamed.SessionEntity

@RunWith(RobolectricTestRunner::class)
class AccioWorkDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Builds a c1 row with all three timestamps set to ts. content and messageId default to the
     * id, and orderKey may be null.
     */
    private fun row(id: String, orderKey: Double?, ts: Long, role: String = "ASSISTANT", content: String = id, messageId: String? = id) =
        ChatEntity(id = id, conversationId = "c1", messageId = messageId, role = role, content = content,
            orderKey = orderKey, ts = ts, createdAt = ts, updatedAt = ts)

    @Test
    fun messagesLoadKeyedRowsFirstAndOptimisticDuplicatesAreDropped() {
        val db = Room.inMemoryDatabaseBuilder(context, AccioWorkDatabase::class.java).allowMainThreadQueries().build()
        val dao = db.messageDao()
        dao.upsertAll(listOf(
            row("late", null, 1), row("b", 2.0, 5), row("a", 1.0, 9), row("tmp", null, 0, role = "USER", content = "hi", messageId = null),
        ))
        // Rows with an orderKey come first by ascending key (a 1.0, b 2.0), whatever their ts.
        // Rows without one follow by ascending ts (tmp 0, late 1). A limit of 2 keeps the head of
        // that order, a and b.
        assertEquals(listOf("a", "b", "tmp", "late"), dao.loadByConversation("c1", 10).map { it.id })
        assertEquals(listOf("a", "b"), dao.loadByConversation("c1", 2).map { it.id })

        // Of the four rows only tmp is removed: the USER row with a null messageId and content
        // "hi". That leaves 3.
        dao.deleteOptimisticUserDuplicates("c1", listOf("hi"), listOf("none"))
        assertEquals(3, dao.countByConversation("c1"))

        val states = db.messageReceiveStateDao()
        states.updateLastFinishedWsSeqId("c1", 7, 100)
        // The update does not insert a row: with no row for c1 the state is still null.
        assertNull(states.getByConversationId("c1"))
        states.upsert(MessageReceiveState("c1"))
        states.updateLastFinishedWsSeqId("c1", 7, 100)
        // After an upsert with defaults, the same call sets 7 and 100 in the third and fourth
        // fields while the second keeps its default 0.
        assertEquals(MessageReceiveState("c1", 0, 7, 100), states.getByConversationId("c1"))
        db.close()
    }

    @Test
    fun oldDatabaseIsMigratedToTheCurrentSchema() {
        // mkdirs creates the databases folder, which may not exist yet, before SQLite creates the
        // file there.
        val file = context.getDatabasePath(AccioWorkDatabase.databaseName)
        file.parentFile?.mkdirs()
        // The old table has only id, conversationId and content, and version 3 is written into the
        // file. Room then sees an older version and runs the migrations.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            old.execSQL("CREATE TABLE messages (id TEXT NOT NULL, conversationId TEXT NOT NULL, content TEXT NOT NULL, PRIMARY KEY(id))")
            old.execSQL("INSERT INTO messages (id, conversationId, content) VALUES ('m1', 'c1', 'kept')")
            old.version = 3
        }
        val db = Room.databaseBuilder(context, AccioWorkDatabase::class.java, AccioWorkDatabase.databaseName)
            .addMigrations(*ChatDatabaseMigrations.migrations).allowMainThreadQueries().build()
        val kept = db.messageDao().loadByConversation("c1", 10).single()
        assertEquals("kept", kept.content)
        // The old table had no role column, so the migrated row gets ASSISTANT.
        assertEquals("ASSISTANT", kept.role)
        db.sessionDao().upsert(SessionEntity(id = "c1", title = "t", updatedAt = 1))
        // Writing and reading lastReadAt proves the migrated sessions table has that column.
        db.sessionDao().updateLastReadAt("c1", 42)
        assertEquals(42L, db.sessionDao().queryById("c1")!!.lastReadAt)
        db.close()
    }
}
