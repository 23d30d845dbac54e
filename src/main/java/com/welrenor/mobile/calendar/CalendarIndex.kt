/*
 * Keeps, in one SQLite file per owner, which system calendar row and server revision each (target,
 * event id) pair maps to, plus the event body last seen on the phone. CalendarSync reads a
 * target's entries before diffing or writing, and saves an entry after each accepted upload or
 * applied change.
 */
package com.welrenor.mobile.calendar

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

internal class CalendarIndex(context: Context, owner: String) : SQLiteOpenHelper(context, "calendar-${digest(owner)}.db", null, 1) {
    /**
     * The composite primary key allows one entry per target and event id. row_id stays null when
     * the event has no system row, for example after a deletion.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL("create table event(target text not null,id text not null,row_id integer,revision integer not null,observed text,primary key(target,id))")
    override fun onUpgrade(db: SQLiteDatabase, old: Int, newVersion: Int) = Unit
    fun entries(target: String): Map<String, Mapping> = readableDatabase.rawQuery("select id,row_id,revision,observed from event where target=?", arrayOf(target)).use { q ->
        buildMap<String, Mapping> {
            // Column 1 is checked with isNull so a null row_id stays null instead of being read as
            // a number. The observed text is parsed back into a JSONObject.
            while (q.moveToNext()) put(q.getString(0), Mapping(if (q.isNull(1)) null else q.getLong(1), q.getLong(2), q.getString(3)?.let(::JSONObject)))
        }
    }

    fun save(target: String, id: String, row: Long?, revision: Long, observed: JSONObject?) {
        // insert or replace overwrites any entry with the same target and id, so only the latest
        // save is kept.
        writableDatabase.execSQL("insert or replace into event values(?,?,?,?,?)", arrayOf(target, id, row, revision, observed?.toString()))
    }
}
