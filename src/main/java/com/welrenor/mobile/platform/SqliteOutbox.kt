package com.welrenor.mobile.platform

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.welrenor.shared.Outbox
import com.welrenor.shared.QueueChannel
import com.welrenor.shared.QueuedItem
import com.welrenor.shared.ServerConfig
import java.security.MessageDigest

/**
 * Durable [Outbox] in SQLite. It belongs to the config stored when it is opened and accepts
 * only that config. Each device (storage URL and device id) has its own database file, so rows
 * queued for one device are never sent with another device's token; a new token for the same
 * device keeps the queue.
 */
class SqliteOutbox(context: Context) : Outbox {
    private val owner: ServerConfig?
    private val helper: Helper

    init {
        val store = ConfigStore(context)
        owner = store.load()
        val name = owner?.let { config ->
            val device = "${store.storageUrl(config.baseUrl.trim().trimEnd('/'))}\n${config.deviceId}"
            val hash = MessageDigest.getInstance("SHA-256").digest(device.toByteArray())
            "outbox-" + hash.take(12).joinToString("") { "%02x".format(it) } + ".db"
        } ?: "outbox-unbound.db"
        // One helper per file for the process: a reopened outbox shares the old one's connection,
        // so a collector still draining the old instance does not contend for the file.
        val path = context.getDatabasePath(name).path
        helper = synchronized(helpers) { helpers.getOrPut(path) { Helper(context.applicationContext, name) } }
    }

    override fun acceptsConfig(config: ServerConfig): Boolean = config == owner

    override fun enqueue(channel: QueueChannel, body: String, createdAtMs: Long) =
        enqueueMany(channel, listOf(body), createdAtMs)

    override fun enqueueMany(channel: QueueChannel, bodies: List<String>, createdAtMs: Long) {
        val db = helper.writableDatabase
        // One transaction, so the batch lands whole and contiguous.
        db.beginTransaction()
        try {
            db.compileStatement("INSERT INTO queue(channel, body, created_at_ms) VALUES (?, ?, ?)").use { insert ->
                for (body in bodies) {
                    insert.bindLong(1, channel.code.toLong())
                    insert.bindString(2, body)
                    insert.bindLong(3, createdAtMs)
                    insert.executeInsert()
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun peek(channel: QueueChannel, limit: Int): List<QueuedItem> =
        helper.readableDatabase.rawQuery(
            "SELECT id, body FROM queue WHERE channel = ? ORDER BY id LIMIT ?",
            arrayOf(channel.code.toString(), limit.toString()),
        ).use { cursor ->
            val items = ArrayList<QueuedItem>(cursor.count)
            while (cursor.moveToNext()) items.add(QueuedItem(cursor.getLong(0), cursor.getString(1)))
            items
        }

    override fun delete(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            // Chunks stay below SQLite's bound-parameter limit.
            for (chunk in ids.chunked(500)) {
                val marks = chunk.joinToString(",") { "?" }
                db.delete("queue", "id IN ($marks)", chunk.map { it.toString() }.toTypedArray())
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun count(channel: QueueChannel?): Int {
        val db = helper.readableDatabase
        val rows = if (channel == null) {
            DatabaseUtils.queryNumEntries(db, "queue")
        } else {
            DatabaseUtils.queryNumEntries(db, "queue", "channel = ?", arrayOf(channel.code.toString()))
        }
        return rows.toInt()
    }

    /** Drops rows strictly older than [olderThanMs]; one created exactly then is kept. */
    override fun prune(olderThanMs: Long): Int =
        helper.writableDatabase.delete("queue", "created_at_ms < ?", arrayOf(olderThanMs.toString()))

    override fun getState(key: String): String? =
        helper.readableDatabase.rawQuery("SELECT value FROM state WHERE key = ?", arrayOf(key))
            .use { if (it.moveToFirst()) it.getString(0) else null }

    /** A null value deletes the key. */
    override fun setState(key: String, value: String?) {
        val db = helper.writableDatabase
        if (value == null) {
            db.delete("state", "key = ?", arrayOf(key))
        } else {
            db.execSQL("INSERT OR REPLACE INTO state(key, value) VALUES (?, ?)", arrayOf(key, value))
        }
    }

    private companion object {
        val helpers = HashMap<String, Helper>()
    }

    private class Helper(context: Context, name: String) : SQLiteOpenHelper(context, name, null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE queue (id INTEGER PRIMARY KEY AUTOINCREMENT, channel INTEGER NOT NULL, " +
                    "body TEXT NOT NULL, created_at_ms INTEGER NOT NULL)",
            )
            db.execSQL("CREATE INDEX queue_channel ON queue(channel, id)")
            db.execSQL("CREATE TABLE state (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }
}
