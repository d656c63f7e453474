package unnamed

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object ChatDatabaseMigrations {
  /**
   * Room chains these by their start and end versions. A database at version 3, for example, runs
   * the 3-to-5 step and then the 5-to-6 step. A start version with no entry here has no path in
   * this array.
   */
  val migrations: Array<Migration> =
      arrayOf(
          migrationFrom(1),
          migrationFrom(2),
          migrationFrom(3),
          migrationFrom(4),
          migration5To6(),
      )

  /**
   * Returns true when sqlite_master lists a table with exactly this name. The name is bound as a
   * query argument, and use closes the cursor when the method returns.
   */
  private fun tableExists(
      db: SupportSQLiteDatabase,
      tableName: String,
  ): Boolean {
    db.query(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
            arrayOf(tableName),
        ).use { cursor ->
      return cursor.moveToFirst()
    }
  }

  private fun columnExists(
      db: SupportSQLiteDatabase,
      tableName: String,
      columnName: String,
  ): Boolean {
    db.query("PRAGMA table_info(`$tableName`)").use { cursor ->
      val nameIndex = cursor.getColumnIndex("name")
      while (cursor.moveToNext()) {
        // getColumnIndex returns -1 when the cursor has no name column, and in that case no row
        // can match.
        if (nameIndex >= 0 && cursor.getString(nameIndex) == columnName) {
          return true
        }
      }
      return false
    }
  }

  private fun addColumnIfMissing(
      db: SupportSQLiteDatabase,
      tableName: String,
      columnName: String,
      sql: String,
  ) {
    // Skips a missing table, because ALTER would fail on it. Also skips a column that is already
    // present, because SQLite rejects a duplicate column. This is what makes repeated runs
    // harmless.
    if (!tableExists(db, tableName) || columnExists(db, tableName, columnName)) return
    db.execSQL(sql)
  }

  private fun createMessageIndex(
      db: SupportSQLiteDatabase,
      indexName: String,
      column: String,
  ) {
    // Builds a composite index on conversationId plus the given column. It leaves the index out
    // when that column is absent, because CREATE INDEX on an unknown column fails.
    if (!columnExists(db, "messages", column)) return
    db.execSQL("CREATE INDEX IF NOT EXISTS `$indexName` ON `messages` (`conversationId`, `$column`)")
  }

  private fun createMessagesTable(db: SupportSQLiteDatabase) {
    // IF NOT EXISTS leaves an older messages table as it is, so the column checks below are what
    // bring it up to this layout.
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS `messages` (
            `id` TEXT NOT NULL,
            `conversationId` TEXT NOT NULL,
            `serverId` TEXT,
            `uniqueId` TEXT,
            `clientId` TEXT,
            `messageId` TEXT,
            `turnId` TEXT,
            `requestId` TEXT,
            `traceId` TEXT,
            `parentMessageId` TEXT,
            `role` TEXT NOT NULL,
            `content` TEXT NOT NULL,
            `toolCallsJson` TEXT,
            `toolCallId` TEXT,
            `toolName` TEXT,
            `metadataJson` TEXT,
            `attachmentsJson` TEXT,
            `orderKey` REAL,
            `userFeedback` TEXT,
            `timeCost` INTEGER,
            `agentId` TEXT,
            `rowId` TEXT,
            `iterationId` TEXT,
            `extJson` TEXT,
            `ts` INTEGER NOT NULL,
            `createdAt` INTEGER NOT NULL,
            `updatedAt` INTEGER NOT NULL,
            PRIMARY KEY(`id`)
        )
        """.trimIndent(),
    )

    addColumnIfMissing(db, "messages", "serverId", "ALTER TABLE `messages` ADD COLUMN `serverId` TEXT")
    addColumnIfMissing(db, "messages", "uniqueId", "ALTER TABLE `messages` ADD COLUMN `uniqueId` TEXT")
    addColumnIfMissing(db, "messages", "clientId", "ALTER TABLE `messages` ADD COLUMN `clientId` TEXT")
    addColumnIfMissing(db, "messages", "messageId", "ALTER TABLE `messages` ADD COLUMN `messageId` TEXT")
    addColumnIfMissing(db, "messages", "turnId", "ALTER TABLE `messages` ADD COLUMN `turnId` TEXT")
    addColumnIfMissing(db, "messages", "requestId", "ALTER TABLE `messages` ADD COLUMN `requestId` TEXT")
    addColumnIfMissing(db, "messages", "traceId", "ALTER TABLE `messages` ADD COLUMN `traceId` TEXT")
    addColumnIfMissing(db, "messages", "parentMessageId", "ALTER TABLE `messages` ADD COLUMN `parentMessageId` TEXT")
    // SQLite only accepts an added NOT NULL column when it has a non-null default. Existing rows
    // take that default: ASSISTANT for role, an empty string for content, and 0 for the three
    // timestamps below.
    addColumnIfMissing(db, "messages", "role", "ALTER TABLE `messages` ADD COLUMN `role` TEXT NOT NULL DEFAULT 'ASSISTANT'")
    addColumnIfMissing(db, "messages", "content", "ALTER TABLE `messages` ADD COLUMN `content` TEXT NOT NULL DEFAULT ''")
    addColumnIfMissing(db, "messages", "toolCallsJson", "ALTER TABLE `messages` ADD COLUMN `toolCallsJson` TEXT")
    addColumnIfMissing(db, "messages", "toolCallId", "ALTER TABLE `messages` ADD COLUMN `toolCallId` TEXT")
    addColumnIfMissing(db, "messages", "toolName", "ALTER TABLE `messages` ADD COLUMN `toolName` TEXT")
    addColumnIfMissing(db, "messages", "metadataJson", "ALTER TABLE `messages` ADD COLUMN `metadataJson` TEXT")
    addColumnIfMissing(db, "messages", "attachmentsJson", "ALTER TABLE `messages` ADD COLUMN `attachmentsJson` TEXT")
    addColumnIfMissing(db, "messages", "orderKey", "ALTER TABLE `messages` ADD COLUMN `orderKey` REAL")
    addColumnIfMissing(db, "messages", "userFeedback", "ALTER TABLE `messages` ADD COLUMN `userFeedback` TEXT")
    addColumnIfMissing(db, "messages", "timeCost", "ALTER TABLE `messages` ADD COLUMN `timeCost` INTEGER")
    addColumnIfMissing(db, "messages", "agentId", "ALTER TABLE `messages` ADD COLUMN `agentId` TEXT")
    addColumnIfMissing(db, "messages", "rowId", "ALTER TABLE `messages` ADD COLUMN `rowId` TEXT")
    addColumnIfMissing(db, "messages", "iterationId", "ALTER TABLE `messages` ADD COLUMN `iterationId` TEXT")
    addColumnIfMissing(db, "messages", "extJson", "ALTER TABLE `messages` ADD COLUMN `extJson` TEXT")
    addColumnIfMissing(db, "messages", "ts", "ALTER TABLE `messages` ADD COLUMN `ts` INTEGER NOT NULL DEFAULT 0")
    addColumnIfMissing(db, "messages", "createdAt", "ALTER TABLE `messages` ADD COLUMN `createdAt` INTEGER NOT NULL DEFAULT 0")
    addColumnIfMissing(db, "messages", "updatedAt", "ALTER TABLE `messages` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
  }

  /**
   * Follows the same pattern as the messages table: create the full layout if absent, then add
   * each missing column, giving the NOT NULL ones a default.
   */
  private fun createSessionsTable(db: SupportSQLiteDatabase) {
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS `sessions` (
            `id` TEXT NOT NULL,
            `title` TEXT NOT NULL,
            `agentId` TEXT,
            `lastUserMessageAt` INTEGER,
            `lastReadAt` INTEGER NOT NULL,
            `updatedAt` INTEGER NOT NULL,
            PRIMARY KEY(`id`)
        )
        """.trimIndent(),
    )

    addColumnIfMissing(db, "sessions", "title", "ALTER TABLE `sessions` ADD COLUMN `title` TEXT NOT NULL DEFAULT ''")
    addColumnIfMissing(db, "sessions", "agentId", "ALTER TABLE `sessions` ADD COLUMN `agentId` TEXT")
    addColumnIfMissing(db, "sessions", "lastUserMessageAt", "ALTER TABLE `sessions` ADD COLUMN `lastUserMessageAt` INTEGER")
    addColumnIfMissing(db, "sessions", "lastReadAt", "ALTER TABLE `sessions` ADD COLUMN `lastReadAt` INTEGER NOT NULL DEFAULT 0")
    addColumnIfMissing(db, "sessions", "updatedAt", "ALTER TABLE `sessions` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
  }

  /**
   * Holds one row per conversation, keyed by conversationId. When the three counters are added to
   * an existing table, old rows get 0.
   */
  private fun createMessageReceiveStateTable(db: SupportSQLiteDatabase) {
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS `message_receive_state` (
            `conversationId` TEXT NOT NULL,
            `lastReceivedWsSeqId` INTEGER NOT NULL,
            `lastFinishedWsSeqId` INTEGER NOT NULL,
            `lastFinishedAt` INTEGER NOT NULL,
            PRIMARY KEY(`conversationId`)
        )
        """.trimIndent(),
    )

    addColumnIfMissing(
        db,
        "message_receive_state",
        "lastReceivedWsSeqId",
        "ALTER TABLE `message_receive_state` ADD COLUMN `lastReceivedWsSeqId` INTEGER NOT NULL DEFAULT 0",
    )
    addColumnIfMissing(
        db,
        "message_receive_state",
        "lastFinishedWsSeqId",
        "ALTER TABLE `message_receive_state` ADD COLUMN `lastFinishedWsSeqId` INTEGER NOT NULL DEFAULT 0",
    )
    addColumnIfMissing(
        db,
        "message_receive_state",
        "lastFinishedAt",
        "ALTER TABLE `message_receive_state` ADD COLUMN `lastFinishedAt` INTEGER NOT NULL DEFAULT 0",
    )
  }

  /**
   * Keeps one cached payload per conversation, keyed by conversationId. An added payloadJson
   * defaults to an empty string and an added fetchedAt to 0.
   */
  private fun createMessagesCacheTable(db: SupportSQLiteDatabase) {
    db.execSQL(
        """
        CREATE TABLE IF NOT EXISTS `messages_cache` (
            `conversationId` TEXT NOT NULL,
            `payloadJson` TEXT NOT NULL,
            `fetchedAt` INTEGER NOT NULL,
            PRIMARY KEY(`conversationId`)
        )
        """.trimIndent(),
    )

    addColumnIfMissing(
        db,
        "messages_cache",
        "payloadJson",
        "ALTER TABLE `messages_cache` ADD COLUMN `payloadJson` TEXT NOT NULL DEFAULT ''",
    )
    addColumnIfMissing(
        db,
        "messages_cache",
        "fetchedAt",
        "ALTER TABLE `messages_cache` ADD COLUMN `fetchedAt` INTEGER NOT NULL DEFAULT 0",
    )
  }

  private fun createMessageIndexes(db: SupportSQLiteDatabase) {
    // Every index here starts with conversationId, so none is made when an existing messages table
    // lacks that column. The column additions above never add it.
    if (!columnExists(db, "messages", "conversationId")) {
      return
    }
    db.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_conversationId` ON `messages` (`conversationId`)")
    createMessageIndex(db, "index_messages_conversationId_serverId", "serverId")
    createMessageIndex(db, "index_messages_conversationId_uniqueId", "uniqueId")
    createMessageIndex(db, "index_messages_conversationId_messageId", "messageId")
    createMessageIndex(db, "index_messages_conversationId_toolCallId", "toolCallId")
    createMessageIndex(db, "index_messages_conversationId_rowId", "rowId")
  }

  /**
   * Indexes come last because they depend on the column additions made by the messages step.
   */
  private fun createAllTables(db: SupportSQLiteDatabase) {
    createMessagesTable(db)
    createSessionsTable(db)
    createMessageReceiveStateTable(db)
    createMessagesCacheTable(db)
    createMessageIndexes(db)
  }

  // Any older schema reaches version 5 through the same idempotent table, column and index setup.
  private fun migrationFrom(from: Int): Migration =
      object : Migration(from, 5) {
        // Each of the four steps runs the full setup, so the outcome is the same whichever older
        // version starts it.
        override fun migrate(database: SupportSQLiteDatabase) {
          createAllTables(database)
        }
      }

  private fun migration5To6(): Migration =
      object : Migration(5, 6) {
        override fun migrate(database: SupportSQLiteDatabase) {
          // Version 6 differs from 5 only by this nullable column. The existence check lets the
          // step run on a database that already has it.
          addColumnIfMissing(database, "messages", "refCardsJson", "ALTER TABLE `messages` ADD COLUMN `refCardsJson` TEXT")
        }
      }
}
