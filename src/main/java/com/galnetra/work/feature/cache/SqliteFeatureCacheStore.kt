/*
 * Stores feature cache entries in a single SQLite table and keeps them within a retention time,
 * per-scope row counts, and per-account and total byte limits. Every public operation runs on the
 * IO dispatcher under one mutex through withDatabaseLock. That helper opens the database on first
 * use and turns any failure into a default result. In-memory counters (totalBytes, accountBytes,
 * scopeCounts) mirror the table so a write can test limits without scanning, and they are rebuilt
 * from a full scan whenever indexed is false. Writes upsert a row and evict inside the same
 * transaction, and after enough writes or enough time a background trim sweeps all rows. Reads
 * remember access times in memory and write them back in batches.
 */
package com.galnetra.work.feature.cache

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.galnetra.work.feature.FeatureKind
import com.galnetra.work.feature.FeatureSource
import com.alibaba.fastjson.JSON
import java.io.File
import java.nio.charset.StandardCharsets
import kotlin.math.max
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import unnamed.CachePerformancePolicy
import unnamed.CacheStats
import unnamed.FeatureCache
import unnamed.FeatureCacheEntry
import unnamed.FeatureCacheKey
import unnamed.RemovalStats
import unnamed.StorageLimits

/**
 * The database file defaults to the no-backup directory. The two key providers default to
 * returning null, which makes the write path and background maintenance fall back to the written
 * key's own account and environment.
 */
public class SqliteFeatureCacheStore(
    context: Context,
    private val databaseFile: File = File(context.noBackupFilesDir, DATABASE_NAME),
    private val policy: StorageLimits = StorageLimits.defaults(),
    private val performancePolicy: CachePerformancePolicy = CachePerformancePolicy(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val currentAccountKeyProvider: () -> String? = { null },
    private val currentEnvironmentKeyProvider: () -> String? = { null },
) : FeatureCacheStore {
    // Row metadata without the payload, which is all that eviction and counter bookkeeping need.
    // Built only by queryCandidates and writeEntry.
    private data class Candidate(
        val cacheKey: String,
        val accountKey: String,
        val linkType: String,
        val environmentKey: String,
        val feature: FeatureKind,
        val payloadBytes: Long,
        val savedAt: Long,
        val lastAccessedAt: Long,
    ) {
        /**
         * Groups rows that share a row-count limit. Rows of the fixed kinds are grouped per
         * account, link type and feature regardless of environment, so their environment slot is
         * null. SKILL rows are also split by environment. DEVICE rows have no group, so no
         * per-scope limit applies to them.
         */
        val scopeGroup: ScopeGroup?
            get() = when (feature) {
                FeatureKind.AGENT,
                FeatureKind.PLUGIN,
                FeatureKind.MODEL,
                FeatureKind.PLUGIN_SELECTION,
                FeatureKind.CONVERSATION,
                FeatureKind.CONVERSATION_COUNT,
                    -> ScopeGroup(accountKey, linkType, feature, null)

                FeatureKind.SKILL -> ScopeGroup(accountKey, linkType, feature, environmentKey)
                FeatureKind.DEVICE -> null
            }
    }

    // Used as a map key in scopeCounts, so data-class equality over all four fields defines when
    // two rows count toward the same limit.
    private data class ScopeGroup(
        val accountKey: String,
        val linkType: String,
        val feature: FeatureKind,
        val environmentKey: String?,
    )

    // Running total of rows and payload bytes deleted. It is passed through several
    // deleteCandidates calls so one write or trim reports a single combined figure.
    private class Accumulator {
        var count: Int = 0
        var bytes: Long = 0
    }

    private companion object {
        const val TABLE_NAME = "feature_cache_entries"

        const val COL_CACHE_KEY = "cache_key"

        const val COL_ACCOUNT_KEY = "account_key"

        const val COL_LINK_TYPE = "link_type"

        const val COL_FEATURE = "feature"

        const val COL_ENVIRONMENT_KEY = "environment_key"

        const val COL_SCOPE_KEY = "scope_key"

        const val COL_SOURCE = "source"

        const val COL_SCHEMA_VERSION = "schema_version"

        const val COL_PAYLOAD = "payload"

        const val COL_PAYLOAD_BYTES = "payload_bytes"

        const val COL_SAVED_AT = "saved_at"

        const val COL_LAST_ACCESSED_AT = "last_accessed_at"

        const val LOG_TAG = "AccioWork-SqliteFeatureCache"

        const val DATABASE_NAME = "accio_work_feature_cache_v1.sqlite"

        const val SCHEMA_VERSION = 2

        const val BUSY_TIMEOUT_MILLIS = 1500

        /**
         * Dropped when the schema version changes. Only five of these names are created by
         * createSchema; the account and scope entries are only ever dropped.
         */
        val INDEX_NAMES = listOf(
            "idx_feature_cache_account",
            "idx_feature_cache_scope",
            "idx_feature_cache_access",
            "idx_feature_cache_saved",
            "idx_feature_cache_scope_lru",
            "idx_feature_cache_feature_lru",
            "idx_feature_cache_account_lru",
        )

        /**
         * Columns needed to rebuild a FeatureCacheEntry on read. This is the only query that loads
         * the payload blob.
         */
        val SOURCE_COLUMNS = arrayOf(
            COL_SOURCE,
            COL_SCHEMA_VERSION,
            COL_PAYLOAD,
            COL_SAVED_AT,
            COL_LAST_ACCESSED_AT,
        )

        /**
         * Metadata columns for queryCandidates. The payload is left out so scans over the whole
         * table stay light.
         */
        val ENTRY_COLUMNS = arrayOf(
            COL_CACHE_KEY,
            COL_ACCOUNT_KEY,
            COL_LINK_TYPE,
            COL_ENVIRONMENT_KEY,
            COL_FEATURE,
            COL_PAYLOAD_BYTES,
            COL_SAVED_AT,
            COL_LAST_ACCESSED_AT,
        )
    }

    // Serialises all database access and every piece of the mutable state below. Helpers with a db
    // parameter assume the caller already holds it.
    private val mutex = Mutex()

    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    // Access times waiting to be written to last_accessed_at, keyed by cache key. Insertion order
    // is the order they are flushed, and a key read again keeps only its latest time.
    private val pendingAccessTouches = LinkedHashMap<String, Long>()

    // Access times seen by reads that may not yet be stored in the database.
    private val accessTouchesInFlight = LinkedHashMap<String, Long>()

    // Sum of payload_bytes per account. Entries are removed once they reach zero, so the keys are
    // the accounts that performTrim checks.
    private val accountBytes = mutableMapOf<String, Long>()

    private val scopeCounts = mutableMapOf<ScopeGroup, Int>()

    // Opened lazily by openDatabase; also reopened when the handle is found closed.
    private var database: SQLiteDatabase? = null

    // Set after a reset and a retry have both failed to open. From then on openDatabase returns
    // null and every operation returns its default.
    private var openFailed = false

    private var accessTouchJob: Job? = null

    private var maintenanceJob: Job? = null

    // False until the counters match the table. Anything that may have left them inaccurate clears
    // it so ensureIndexed rescans.
    private var indexed = false

    private var totalBytes = 0L

    private var writesSinceMaintenance = 0

    private var lastMaintenanceAt = 0L

    // A row is deleted and counted as corrupted when its stored schema version differs from the
    // caller's, its source name is no longer a FeatureSource, or it is past retention. For
    // example, with retentionMillis 1000, a row saved at 0 and read at 1001 is expired. A hit
    // returns lastAccessedAt set to the read time, even when the stored column is only updated
    // later.
    override suspend fun read(
        key: FeatureCacheKey,
        schemaVersion: Int,
    ): FeatureCacheEntry? = withDatabaseLock(null) { db ->
        val startedAt = clock()
        var returnedEntry: FeatureCacheEntry? = null
        db.query(
            TABLE_NAME,
            SOURCE_COLUMNS,
            "$COL_CACHE_KEY = ?",
            arrayOf(key.cacheKey),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                FeatureCache.logEvent(
                    "cache_read_miss",
                    key,
                    durationMs = elapsedSince(startedAt),
                )
                return@use
            }

            val storedVersion = cursor.readInt(COL_SCHEMA_VERSION)
            val sourceName = cursor.readString(COL_SOURCE)
            val payload = cursor.readBlob(COL_PAYLOAD)
            val savedAt = cursor.readLong(COL_SAVED_AT)
            val lastAccessedAt = cursor.readLong(COL_LAST_ACCESSED_AT)
            val source = runCatching { FeatureSource.valueOf(sourceName) }.getOrNull()
            val currentTime = clock()
            val expired = currentTime - savedAt > policy.retentionMillis
            if (storedVersion != schemaVersion || source == null || expired) {
                deleteEntry(db, key.cacheKey)
                FeatureCache.logEvent(
                    "cache_corrupted",
                    key,
                    durationMs = elapsedSince(startedAt),
                    error = IllegalStateException("invalid cache entry"),
                )
                return@use
            }

            // Recorded on every hit so eviction ranks this row as recent before the database
            // catches up.
            accessTouchesInFlight[key.cacheKey] = currentTime
            // Only touches older than the interval are queued. For example, with an interval of
            // 60000, a row last stored as accessed 30000 ms ago is not rewritten, but the
            // in-flight time above still protects it.
            if (currentTime - lastAccessedAt >= performancePolicy.accessTouchIntervalMillis) {
                queueAccessTouchLocked(db, key.cacheKey, currentTime)
            }
            FeatureCache.logEvent(
                "cache_read_hit",
                key,
                source = source,
                payloadBytes = payload.size.toLong(),
                durationMs = elapsedSince(startedAt),
            )
            returnedEntry = FeatureCacheEntry(
                schemaVersion = storedVersion,
                source = source,
                payload = payload,
                savedAt = savedAt,
                lastAccessedAt = currentTime,
            )
        }
        returnedEntry
    }

    // Source, size and JSON checks run before the database is opened, so rejected entries never
    // take the lock. Any exception inside writeEntry is swallowed by withDatabaseLock and reported
    // as STORE_UNAVAILABLE.
    override suspend fun write(
        key: FeatureCacheKey,
        entry: FeatureCacheEntry,
    ): FeatureCacheWriteResult {
        if (!entry.source.diskWritable) {
            return FeatureCacheWriteResult.SOURCE_NOT_PERSISTABLE
        }
        if (entry.payloadSize > policy.maxEntryBytes) {
            return FeatureCacheWriteResult.ENTRY_OVERSIZE
        }
        if (!isValidJson(entry.payload)) {
            return FeatureCacheWriteResult.INVALID_PAYLOAD
        }

        val startedAt = clock()
        var shouldSchedule = false
        val outcome = withDatabaseLock(FeatureCacheWriteResult.STORE_UNAVAILABLE) { db ->
            val writeOutcome = writeEntry(db, key, entry, startedAt)
            shouldSchedule = writeOutcome.second
            writeOutcome.first
        }
        // Maintenance is started outside the lock, since the trim it launches needs the same
        // mutex.
        if (outcome === FeatureCacheWriteResult.WRITTEN && shouldSchedule) {
            scheduleMaintenance()
        }
        return outcome
    }

    // Deletes through deleteCandidates rather than one bulk DELETE, so the in-memory counters are
    // reduced row by row.
    override suspend fun clearAccount(accountKey: String) {
        withDatabaseLock(Unit) { db ->
            ensureIndexed(db)
            val rows = queryCandidates(db, "$COL_ACCOUNT_KEY = ?", arrayOf(accountKey))
            deleteCandidates(db, rows, Accumulator())
        }
    }

    override suspend fun clearAll() {
        withDatabaseLock(Unit) { db ->
            ensureIndexed(db)
            deleteCandidates(db, queryCandidates(db, null, null), Accumulator())
        }
    }

    override suspend fun remove(key: FeatureCacheKey) {
        withDatabaseLock(Unit) { db ->
            deleteEntry(db, key.cacheKey)
        }
    }

    // Runs the whole sweep under one lock hold. The pending touch job is cancelled and its touches
    // are flushed first, so eviction order uses stored access times. Both maintenance counters
    // restart afterwards.
    override suspend fun trim(
        currentAccountKey: String?,
        currentEnvironmentKey: String?,
    ): RemovalStats = withDatabaseLock(RemovalStats(0, 0L)) { db ->
        accessTouchJob?.cancel()
        accessTouchJob = null
        flushAccessTouches(db)
        ensureIndexed(db)

        val removalStats = performTrim(db, currentAccountKey, currentEnvironmentKey)
        writesSinceMaintenance = 0
        lastMaintenanceAt = clock()

        // With auto_vacuum set to INCREMENTAL in createSchema, the passive checkpoint and
        // incremental_vacuum hand freed pages back to the file system. Their failures are ignored
        // so the removal stats are still returned.
        if (removalStats.removedCount > 0) {
            runCatching {
                db.rawQuery("PRAGMA wal_checkpoint(PASSIVE)", null).use { it.moveToFirst() }
            }
            runCatching { db.execPragma("PRAGMA incremental_vacuum") }
        }
        removalStats
    }

    // Counts straight from the table rather than from the counters. COALESCE makes an empty match
    // report 0 bytes instead of null. A null account means the whole table.
    override suspend fun stats(accountKey: String?): CacheStats = withDatabaseLock(CacheStats(0, 0L)) { db ->
        val selection = accountKey?.let { "$COL_ACCOUNT_KEY = ?" }
        val args = accountKey?.let { arrayOf(it) }
        db.query(
            TABLE_NAME,
            arrayOf("COUNT(*)", "COALESCE(SUM($COL_PAYLOAD_BYTES), 0)"),
            selection,
            args,
            null,
            null,
            null,
        ).use { cursor ->
            if (cursor.moveToFirst()) {
                CacheStats(cursor.getInt(0), cursor.getLong(1))
            } else {
                CacheStats(0, 0L)
            }
        }
    }

    // Blocks the calling thread until the mutex is free, so an operation already in progress
    // finishes before the handle closes. The jobs are cancelled before the lock is taken and the
    // scope after it.
    public fun close() {
        accessTouchJob?.cancel()
        maintenanceJob?.cancel()
        runBlocking {
            withContext(ioDispatcher) {
                mutex.withLock {
                    database?.close()
                    database = null
                }
            }
        }
        scope.cancel()
    }

    // Returns defaultValue when the database cannot be opened or when the block throws, so callers
    // never see storage exceptions.
    private suspend fun <T> withDatabaseLock(
        defaultValue: T,
        block: (SQLiteDatabase) -> T,
    ): T = withContext(ioDispatcher) {
        mutex.withLock {
            val db = openDatabase() ?: return@withLock defaultValue
            runCatching { block(db) }.getOrDefault(defaultValue)
        }
    }

    // On the first failure it deletes the database files and tries once more. If the retry fails,
    // it records openFailed and returns null; otherwise it returns the fresh handle.
    private fun openDatabase(): SQLiteDatabase? {
        database?.takeIf { it.isOpen }?.let { return it }
        if (openFailed) {
            return null
        }
        return try {
            database = openAndPrepare()
            database
        } catch (error: Throwable) {
            resetDatabaseFiles()
            try {
                database = openAndPrepare()
            } catch (retryError: Throwable) {
                openFailed = true
            }
            database
        }
    }

    // The handle is closed before the error is rethrown, so resetDatabaseFiles can delete the
    // files. The WAL journal, relaxed synchronous mode, 1500 ms busy timeout and in-memory temp
    // tables are applied on every open.
    private fun openAndPrepare(): SQLiteDatabase {
        databaseFile.parentFile?.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(databaseFile, null)
        try {
            db.enableWriteAheadLogging()
            db.execPragma("PRAGMA synchronous=NORMAL")
            db.execPragma("PRAGMA busy_timeout=$BUSY_TIMEOUT_MILLIS")
            db.execPragma("PRAGMA temp_store=MEMORY")
            createSchema(db)
            ensureIndexed(db)
            return db
        } catch (error: Throwable) {
            db.close()
            throw error
        }
    }

    // On a version mismatch, the old table and indexes are dropped before the table is recreated.
    // SQLite only applies a changed auto_vacuum mode to a database that already has tables after a
    // VACUUM. That is why VACUUM runs only when the stored version is nonzero, meaning the file
    // existed before.
    private fun createSchema(db: SQLiteDatabase) {
        val currentVersion = db.version
        if (currentVersion != SCHEMA_VERSION) {
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME")
            INDEX_NAMES.forEach { name -> db.execSQL("DROP INDEX IF EXISTS $name") }
            db.execPragma("PRAGMA auto_vacuum=INCREMENTAL")
            if (currentVersion != 0) {
                db.execSQL("VACUUM")
            }
        }
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS $TABLE_NAME (
                $COL_CACHE_KEY TEXT PRIMARY KEY NOT NULL,
                $COL_ACCOUNT_KEY TEXT NOT NULL,
                $COL_LINK_TYPE TEXT NOT NULL,
                $COL_FEATURE TEXT NOT NULL,
                $COL_ENVIRONMENT_KEY TEXT NOT NULL,
                $COL_SCOPE_KEY TEXT NOT NULL,
                $COL_SOURCE TEXT NOT NULL,
                $COL_SCHEMA_VERSION INTEGER NOT NULL,
                $COL_PAYLOAD BLOB NOT NULL,
                $COL_PAYLOAD_BYTES INTEGER NOT NULL,
                $COL_SAVED_AT INTEGER NOT NULL,
                $COL_LAST_ACCESSED_AT INTEGER NOT NULL
            )
            """.trimIndent(),
        )
        // These indexes lead with the columns that the scope, account and age queries filter on,
        // followed by the access and save times used to order rows.
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_feature_cache_scope_lru ON $TABLE_NAME(" +
                "$COL_ACCOUNT_KEY, $COL_LINK_TYPE, $COL_FEATURE, $COL_ENVIRONMENT_KEY, " +
                "$COL_LAST_ACCESSED_AT, $COL_SAVED_AT)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_feature_cache_feature_lru ON $TABLE_NAME(" +
                "$COL_ACCOUNT_KEY, $COL_LINK_TYPE, $COL_FEATURE, $COL_LAST_ACCESSED_AT, $COL_SAVED_AT)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_feature_cache_account_lru ON $TABLE_NAME(" +
                "$COL_ACCOUNT_KEY, $COL_LAST_ACCESSED_AT, $COL_SAVED_AT)",
        )
        db.execSQL(
            "CREATE INDEX IF NOT EXISTS idx_feature_cache_access ON $TABLE_NAME(" +
                "$COL_LAST_ACCESSED_AT, $COL_SAVED_AT)",
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_feature_cache_saved ON $TABLE_NAME($COL_SAVED_AT)")
        // Set last, so a matching version on a later open means the table and all the indexes
        // above exist.
        db.version = SCHEMA_VERSION
    }

    // At most one maintenance job is active at a time. The providers are read when the job runs,
    // so the trim protects whichever account and environment are current then.
    private fun scheduleMaintenance() {
        if (maintenanceJob?.isActive == true) {
            return
        }
        maintenanceJob = scope.launch {
            val accountKey = currentAccountKeyProvider()
            val environmentKey = currentEnvironmentKeyProvider()
            trim(accountKey, environmentKey)
            maintenanceJob = null
        }
    }

    // Rebuilds totalBytes, accountBytes and scopeCounts from a full table scan. Rows whose feature
    // name no longer parses are skipped by queryCandidates and are never counted. The first
    // indexing also starts the maintenance interval clock.
    private fun ensureIndexed(db: SQLiteDatabase) {
        if (indexed) {
            return
        }
        totalBytes = 0
        accountBytes.clear()
        scopeCounts.clear()
        queryCandidates(db, selection = null, selectionArgs = null).forEach { candidate ->
            addCandidate(candidate)
        }
        indexed = true
        if (lastMaintenanceAt == 0L) {
            lastMaintenanceAt = clock()
        }
    }

    // Returns the write result paired with whether maintenance is due.
    private fun writeEntry(
        db: SQLiteDatabase,
        key: FeatureCacheKey,
        entry: FeatureCacheEntry,
        startedAt: Long,
    ): Pair<FeatureCacheWriteResult, Boolean> {
        ensureIndexed(db)
        // The old row is read before the upsert so its size and scope count can be subtracted when
        // CONFLICT_REPLACE overwrites it.
        val existing = queryCandidates(
            db = db,
            selection = "$COL_CACHE_KEY = ?",
            selectionArgs = arrayOf(key.cacheKey),
        ).firstOrNull()
        val now = clock()
        // Zero or negative timestamps from the caller are replaced with the current time.
        val savedAt = entry.savedAt.takeIf { it > 0 } ?: now
        val lastAccessedAt = entry.lastAccessedAt.takeIf { it > 0 } ?: now
        val candidate = Candidate(
            key.cacheKey,
            key.accountKey,
            key.linkType.name,
            key.environmentKey,
            key.feature,
            entry.payloadSize,
            savedAt,
            lastAccessedAt,
        )

        val values = ContentValues().apply {
            put(COL_CACHE_KEY, key.cacheKey)
            put(COL_ACCOUNT_KEY, key.accountKey)
            put(COL_LINK_TYPE, key.linkType.name)
            put(COL_FEATURE, key.feature.name)
            put(COL_ENVIRONMENT_KEY, key.environmentKey)
            put(COL_SCOPE_KEY, key.scopeKey)
            put(COL_SOURCE, entry.source.name)
            put(COL_SCHEMA_VERSION, entry.schemaVersion)
            put(COL_PAYLOAD, entry.payload)
            put(COL_PAYLOAD_BYTES, entry.payloadSize)
            put(COL_SAVED_AT, savedAt)
            put(COL_LAST_ACCESSED_AT, lastAccessedAt)
        }

        // The counters are changed inside the transaction. If anything throws, the rollback
        // restores the table, and clearing indexed makes the next ensureIndexed rebuild the
        // counters from it.
        val trimResult = Accumulator()
        db.beginTransactionNonExclusive()
        try {
            val result = db.insertWithOnConflict(
                TABLE_NAME,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE,
            )
            if (result == -1L) {
                error("feature cache upsert failed")
            }
            existing?.let(::subtractCandidate)
            addCandidate(candidate)
            // Dropping queued touches for this key keeps a later flush from overwriting the
            // lastAccessedAt just written.
            pendingAccessTouches.remove(key.cacheKey)
            accessTouchesInFlight.remove(key.cacheKey)
            // Limits are applied in order: scope first, then the writer's account, then the whole
            // store. Each step sees the deletions of the ones before it. The row just written can
            // itself be evicted if it ranks lowest.
            enforceScopeLimit(db, candidate, trimResult)
            enforceAccountLimit(db, key.accountKey, currentEnvironmentKeyProvider() ?: key.environmentKey, trimResult)
            enforceTotalLimit(
                db,
                currentAccountKeyProvider() ?: key.accountKey,
                currentEnvironmentKeyProvider() ?: key.environmentKey,
                trimResult,
            )
            db.setTransactionSuccessful()
        } catch (error: Throwable) {
            indexed = false
            throw error
        } finally {
            db.endTransaction()
        }

        writesSinceMaintenance += 1
        // Due when either threshold is met. For example, with a threshold of 50, the 50th write
        // since the last trim schedules one, however recently that trim ran.
        val scheduleMaintenance = writesSinceMaintenance >= performancePolicy.maintenanceWriteThreshold ||
            now - lastMaintenanceAt >= performancePolicy.maintenanceIntervalMillis
        FeatureCache.logEvent(
            "cache_write_success",
            key,
            source = entry.source,
            payloadBytes = entry.payloadSize,
            durationMs = elapsedSince(startedAt),
        )
        if (trimResult.count > 0) {
            FeatureCache.logEvent(
                "cache_trim",
                key,
                itemCount = trimResult.count,
                payloadBytes = trimResult.bytes,
            )
        }
        return FeatureCacheWriteResult.WRITTEN to scheduleMaintenance
    }

    // The row's metadata is read before deleting it so the counters are reduced only when a row
    // was actually removed.
    private fun deleteEntry(db: SQLiteDatabase, cacheKey: String): Int {
        ensureIndexed(db)
        val candidate = queryCandidates(db, "$COL_CACHE_KEY = ?", arrayOf(cacheKey)).firstOrNull()
        val deletedRows = db.delete(TABLE_NAME, "$COL_CACHE_KEY = ?", arrayOf(cacheKey))
        if (deletedRows > 0 && candidate != null) {
            subtractCandidate(candidate)
        }
        return deletedRows
    }

    // Trims an over-limit account down to the low watermark, not just under the limit, so the next
    // few writes do not trigger eviction again. For example, with a limit of 100 and an 80%
    // watermark, an account at 130 whose rows rank as 20, 25, 10 and 30 bytes loses the first
    // three: 110, then 85, then 75, which is at or below 80.
    private fun enforceAccountLimit(
        db: SQLiteDatabase,
        accountKey: String,
        currentEnvironmentKey: String?,
        accumulator: Accumulator,
    ) {
        val size = accountBytes[accountKey] ?: 0L
        if (size <= policy.maxAccountBytes) {
            return
        }
        val target = lowWatermark(policy.maxAccountBytes)
        // Every row here has the same account, so the account term of evictionOrder ranks all of
        // them alike. The order comes from scope rank and then age.
        val candidates = queryCandidates(db, "$COL_ACCOUNT_KEY = ?", arrayOf(accountKey))
            .sortedWith(evictionOrder(accountKey, currentEnvironmentKey))
        var current = accountBytes[accountKey] ?: 0L
        val selected = mutableListOf<Candidate>()
        for (candidate in candidates) {
            if (current <= target) {
                break
            }
            selected += candidate
            current -= candidate.payloadBytes
        }
        deleteCandidates(db, selected, accumulator)
    }

    // Same watermark walk as enforceAccountLimit, but over every row. Rows of accounts other than
    // currentAccountKey rank first for eviction.
    private fun enforceTotalLimit(
        db: SQLiteDatabase,
        currentAccountKey: String?,
        currentEnvironmentKey: String?,
        accumulator: Accumulator,
    ) {
        if (totalBytes <= policy.maxTotalBytes) {
            return
        }
        val target = lowWatermark(policy.maxTotalBytes)
        val candidates = queryCandidates(db, null, null)
            .sortedWith(evictionOrder(currentAccountKey, currentEnvironmentKey))
        var current = totalBytes
        val selected = mutableListOf<Candidate>()
        for (candidate in candidates) {
            if (current <= target) {
                break
            }
            selected += candidate
            current -= candidate.payloadBytes
        }
        deleteCandidates(db, selected, accumulator)
    }

    // Uses the cached scope count to skip the query in the common case where the group is within
    // its limit.
    private fun enforceScopeLimit(
        db: SQLiteDatabase,
        candidate: Candidate,
        accumulator: Accumulator,
    ) {
        val group = candidate.scopeGroup ?: return
        val limit = scopeLimit(candidate.feature) ?: return
        if ((scopeCounts[group] ?: 0) <= limit) {
            return
        }
        // Keeps the most recently accessed rows of the scope and deletes the rest.
        deleteCandidates(
            db,
            queryScopeRows(db, candidate).sortedByDescending(::lastAccessOf).drop(limit),
            accumulator,
        )
    }

    // A null limit means rows of that feature are never trimmed by count. CONVERSATION_COUNT
    // allows three times the fixed limit; for example, a fixed limit of 4 lets 12 such rows stay
    // per account and link.
    private fun scopeLimit(feature: FeatureKind): Int? = when (feature) {
        FeatureKind.AGENT,
        FeatureKind.PLUGIN,
        FeatureKind.MODEL,
        FeatureKind.CONVERSATION,
            -> policy.maxFixedEnvironmentsPerAccountAndLink

        FeatureKind.CONVERSATION_COUNT -> policy.maxFixedEnvironmentsPerAccountAndLink * 3

        FeatureKind.SKILL -> policy.maxSkillScopesPerEnvironment
        FeatureKind.PLUGIN_SELECTION -> policy.maxPluginSelectionsPerAccountAndLink
        FeatureKind.DEVICE -> null
    }

    // Sweeps in four passes: rows saved before the retention cutoff, rows beyond each scope's
    // count limit, each account over its byte limit, and finally the total. Each pass rescans or
    // reads counters already reduced by the earlier ones.
    private fun performTrim(
        db: SQLiteDatabase,
        currentAccountKey: String?,
        currentEnvironmentKey: String?,
    ): RemovalStats {
        val accumulator = Accumulator()
        val cutoff = clock() - policy.retentionMillis
        deleteCandidates(db, queryCandidates(db, "$COL_SAVED_AT < ?", arrayOf(cutoff.toString())), accumulator)

        val grouped = queryCandidates(db, null, null)
        val scopeRows = grouped.mapNotNull { candidate ->
            val group = candidate.scopeGroup ?: return@mapNotNull null
            group to candidate
        }
        // Rebuilds the scope groups from the rows themselves instead of trusting scopeCounts, so a
        // limit applies even if the counters have drifted.
        val rankedByScope = scopeRows.groupBy({ it.first }, { it.second })

        val selected = rankedByScope.flatMap { (group, rows) ->
            val limit = scopeLimit(group.feature) ?: return@flatMap emptyList()
            rows.sortedByDescending(::lastAccessOf).drop(limit)
        }
        deleteCandidates(db, selected, accumulator)

        // The keys are copied because enforceAccountLimit removes accounts from the map as their
        // bytes reach zero.
        accountBytes.keys.toList().forEach { accountKey ->
            enforceAccountLimit(db, accountKey, currentEnvironmentKey, accumulator)
        }

        enforceTotalLimit(db, currentAccountKey, currentEnvironmentKey, accumulator)

        return RemovalStats(accumulator.count, accumulator.bytes)
    }

    // Deletes in batches so each statement binds a bounded number of arguments.
    private fun deleteCandidates(
        db: SQLiteDatabase,
        candidates: List<Candidate>,
        accumulator: Accumulator,
    ) {
        // Removes duplicate keys so one row is never subtracted from the counters twice. For
        // example, 250 unique keys with a batch size of 100 run as deletes of 100, 100 and 50.
        val uniqueCandidates = candidates.distinctBy { it.cacheKey }
        uniqueCandidates.chunked(performancePolicy.deleteBatchSize).forEach { chunk ->
            if (chunk.isEmpty()) {
                return@forEach
            }
            val selection = chunk.joinToString(",") { "?" }
            val selectionArgs = chunk.map { it.cacheKey }.toTypedArray()
            val deletedRows = db.delete(TABLE_NAME, "$COL_CACHE_KEY IN ($selection)", selectionArgs)
            // A row count that differs from the chunk size means the counters no longer match the
            // table, so the next ensureIndexed rebuilds them. The loop below still subtracts every
            // candidate.
            if (deletedRows != chunk.size) {
                indexed = false
            }
            chunk.forEach { candidate ->
                subtractCandidate(candidate)
                accumulator.count += 1
                accumulator.bytes += candidate.payloadBytes
            }
        }
    }

    // Takes the later of the stored time and an unflushed read time. Long.MIN_VALUE lets the
    // stored time win when no read is remembered.
    private fun lastAccessOf(candidate: Candidate): Long =
        max(candidate.lastAccessedAt, accessTouchesInFlight[candidate.cacheKey] ?: Long.MIN_VALUE)

    // Clamped so a clock that moves backwards never logs a negative duration.
    private fun elapsedSince(startedAt: Long): Long = (clock() - startedAt).coerceAtLeast(0L)

    // Ascending order puts the first rows to evict at the front. Keys are compared in this order:
    // rows of other accounts before the current one (every row ties when the current account is
    // unknown), then scope rank, then oldest access, then oldest save, and finally the cache key
    // as a deterministic tie-break.
    private fun evictionOrder(
        currentAccountKey: String?,
        currentEnvironmentKey: String?,
    ): Comparator<Candidate> = compareBy(
        { candidate -> if (currentAccountKey != null && candidate.accountKey != currentAccountKey) 0 else 1 },
        { candidate -> scopeRank(candidate, currentEnvironmentKey) },
        { candidate -> lastAccessOf(candidate) },
        { candidate -> candidate.savedAt },
        { candidate -> candidate.cacheKey },
    )

    // Lower ranks are evicted first. Plugin selections go before skills, skills before fixed-kind
    // rows from another environment, those before fixed-kind rows of the current environment, and
    // DEVICE rows go last. Without a current environment, every fixed-kind row gets 3.
    private fun scopeRank(candidate: Candidate, currentEnvironmentKey: String?): Int = when (candidate.feature) {
        FeatureKind.PLUGIN_SELECTION -> 0
        FeatureKind.SKILL -> 1
        FeatureKind.AGENT,
        FeatureKind.PLUGIN,
        FeatureKind.MODEL,
        FeatureKind.CONVERSATION,
        FeatureKind.CONVERSATION_COUNT,
            -> if (currentEnvironmentKey != null && candidate.environmentKey != currentEnvironmentKey) 2 else 3
        FeatureKind.DEVICE -> 4
    }

    // The filters match how Candidate.scopeGroup groups rows: fixed kinds ignore the environment
    // column and SKILL includes it.
    private fun queryScopeRows(
        db: SQLiteDatabase,
        candidate: Candidate,
    ): List<Candidate> = when (candidate.feature) {
        FeatureKind.AGENT,
        FeatureKind.PLUGIN,
        FeatureKind.MODEL,
        FeatureKind.CONVERSATION,
        FeatureKind.CONVERSATION_COUNT,
        FeatureKind.PLUGIN_SELECTION,
            -> queryCandidates(
            db = db,
            selection = "$COL_ACCOUNT_KEY = ? AND $COL_LINK_TYPE = ? AND $COL_FEATURE = ?",
            selectionArgs = arrayOf(candidate.accountKey, candidate.linkType, candidate.feature.name),
        )

        FeatureKind.SKILL -> queryCandidates(
            db = db,
            selection = "$COL_ACCOUNT_KEY = ? AND $COL_LINK_TYPE = ? AND $COL_FEATURE = ? AND $COL_ENVIRONMENT_KEY = ?",
            selectionArgs = arrayOf(candidate.accountKey, candidate.linkType, candidate.feature.name, candidate.environmentKey),
        )

        FeatureKind.DEVICE -> emptyList()
    }

    // A row whose feature name fails to parse as FeatureKind is skipped rather than failing the
    // whole scan.
    private fun queryCandidates(
        db: SQLiteDatabase,
        selection: String?,
        selectionArgs: Array<String>?,
    ): List<Candidate> {
        val result = mutableListOf<Candidate>()
        db.query(TABLE_NAME, ENTRY_COLUMNS, selection, selectionArgs, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                val feature = runCatching { FeatureKind.valueOf(cursor.readString(COL_FEATURE)) }.getOrNull()
                    ?: continue
                result += Candidate(
                    cacheKey = cursor.readString(COL_CACHE_KEY),
                    accountKey = cursor.readString(COL_ACCOUNT_KEY),
                    linkType = cursor.readString(COL_LINK_TYPE),
                    environmentKey = cursor.readString(COL_ENVIRONMENT_KEY),
                    feature = feature,
                    payloadBytes = cursor.readLong(COL_PAYLOAD_BYTES),
                    savedAt = cursor.readLong(COL_SAVED_AT),
                    lastAccessedAt = cursor.readLong(COL_LAST_ACCESSED_AT),
                )
            }
        }
        return result
    }

    // Must be called with the mutex held. A full batch is flushed at once within the current lock.
    // Otherwise a single delayed job is started, and it takes the lock again after the delay to
    // flush everything queued by then.
    private fun queueAccessTouchLocked(db: SQLiteDatabase, cacheKey: String, accessedAt: Long) {
        pendingAccessTouches[cacheKey] = accessedAt
        if (pendingAccessTouches.size >= performancePolicy.accessTouchBatchSize) {
            accessTouchJob?.cancel()
            accessTouchJob = null
            flushAccessTouches(db)
            return
        }
        if (accessTouchJob?.isActive == true) {
            return
        }
        accessTouchJob = scope.launch {
            delay(performancePolicy.accessTouchFlushDelayMillis)
            withDatabaseLock(Unit) { flushAccessTouches(it) }
            accessTouchJob = null
        }
    }

    // The batch is written in one transaction with one reused statement. If the transaction
    // throws, it rolls back and the pending touches stay queued for the next flush. Afterwards an
    // entry is removed from either map only if it still holds the exact time that was flushed.
    private fun flushAccessTouches(db: SQLiteDatabase) {
        if (pendingAccessTouches.isEmpty()) {
            return
        }
        val touches = LinkedHashMap<String, Long>(pendingAccessTouches)
        db.beginTransactionNonExclusive()
        try {
            db.compileStatement(
                "UPDATE $TABLE_NAME SET $COL_LAST_ACCESSED_AT = ? WHERE $COL_CACHE_KEY = ?",
            ).use { statement ->
                touches.forEach { (cacheKey, accessedAt) ->
                    statement.clearBindings()
                    statement.bindLong(1, accessedAt)
                    statement.bindString(2, cacheKey)
                    statement.executeUpdateDelete()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        touches.forEach { (cacheKey, accessedAt) ->
            val pending = pendingAccessTouches[cacheKey]
            if (pending == accessedAt) {
                pendingAccessTouches.remove(cacheKey)
            }
            if (accessTouchesInFlight[cacheKey] == accessedAt) {
                accessTouchesInFlight.remove(cacheKey)
            }
        }
    }

    // Clamps totals at zero and drops map entries that reach zero, so accountBytes and scopeCounts
    // hold only positive values. Any touches queued for the row are discarded along with it.
    private fun subtractCandidate(candidate: Candidate) {
        totalBytes = (totalBytes - candidate.payloadBytes).coerceAtLeast(0)
        val currentAccountBytes = (accountBytes[candidate.accountKey] ?: 0L) - candidate.payloadBytes
        if (currentAccountBytes <= 0L) {
            accountBytes.remove(candidate.accountKey)
        } else {
            accountBytes[candidate.accountKey] = currentAccountBytes
        }
        candidate.scopeGroup?.let { group ->
            val count = (scopeCounts[group] ?: 0) - 1
            if (count <= 0) {
                scopeCounts.remove(group)
            } else {
                scopeCounts[group] = count
            }
        }
        pendingAccessTouches.remove(candidate.cacheKey)
        accessTouchesInFlight.remove(candidate.cacheKey)
    }

    private fun addCandidate(candidate: Candidate) {
        totalBytes += candidate.payloadBytes
        accountBytes[candidate.accountKey] = (accountBytes[candidate.accountKey] ?: 0L) + candidate.payloadBytes
        candidate.scopeGroup?.let { group ->
            scopeCounts[group] = (scopeCounts[group] ?: 0) + 1
        }
    }

    // Size to trim down to once a limit is exceeded, as a percentage of that limit.
    private fun lowWatermark(limit: Long): Long = limit * performancePolicy.lowWatermarkPercent / 100L

    // Empty payloads, parse exceptions and a null parse result are all reported as invalid.
    private fun isValidJson(payload: ByteArray): Boolean {
        if (payload.isEmpty()) {
            return false
        }
        return runCatching {
            JSON.parse(String(payload, StandardCharsets.UTF_8)) != null
        }.getOrDefault(false)
    }

    private fun SQLiteDatabase.execPragma(sql: String) {
        rawQuery(sql, null).use { cursor ->
            if (cursor.columnCount > 0) {
                cursor.moveToFirst()
            }
        }
    }

    private fun Cursor.readBlob(columnName: String): ByteArray = getBlob(getColumnIndexOrThrow(columnName))

    private fun Cursor.readInt(columnName: String): Int = getInt(getColumnIndexOrThrow(columnName))

    private fun Cursor.readLong(columnName: String): Long = getLong(getColumnIndexOrThrow(columnName))

    private fun Cursor.readString(columnName: String): String = getString(getColumnIndexOrThrow(columnName))

    // Deletes the main file with its WAL and shared-memory companions, so the retry starts from an
    // empty database. Queued access times are cleared and indexed is reset, so the counters are
    // rebuilt from the new table.
    private fun resetDatabaseFiles() {
        database?.close()
        database = null
        databaseFile.delete()
        File("${databaseFile.path}-wal").delete()
        File("${databaseFile.path}-shm").delete()
        indexed = false
        pendingAccessTouches.clear()
        accessTouchesInFlight.clear()
    }
}
