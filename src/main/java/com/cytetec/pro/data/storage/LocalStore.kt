/*
 * Turns one SQLite table into a generic object store: put serializes any value with Gson into the
 * row for its kind and id, and get and list read rows back into a given class. Deletes by kind, or
 * by kind and parent, let callers clear a group before rewriting it.
 */
package com.cytetec.pro.data.storage

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson

/**
 * The device store: one table of records, each a Gson JSON row keyed by (kind, id). parent groups
 * rows that belong to one owner (an order's addresses, a provider's branches); rows read back in
 * the order they were first written.
 */
class LocalStore(context: Context, name: String? = "app.db") :
    SQLiteOpenHelper(context, name, null, 1) {

    val gson = Gson()

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE record (kind TEXT NOT NULL, id TEXT NOT NULL, parent TEXT NOT NULL DEFAULT '', " +
                    "json TEXT NOT NULL, PRIMARY KEY (kind, id))"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // A schema version change drops every record and starts again with an empty table.
        db.execSQL("DROP TABLE IF EXISTS record")
        onCreate(db)
    }

    /**
     * Replaces the record in place, so it keeps its position among its kind.
     */
    fun put(kind: String, id: String, value: Any, parent: String = "") {
        val values = ContentValues().apply {
            put("json", gson.toJson(value))
            put("parent", parent)
        }
        val db = writableDatabase
        // update returns how many rows changed; 0 means there is no (kind, id) row yet, so kind
        // and id are added to the values and a new row is inserted at the end of rowid order. A
        // match also rewrites parent with the value given.
        if (db.update("record", values, "kind = ? AND id = ?", arrayOf(kind, id)) == 0) {
            values.put("kind", kind)
            values.put("id", id)
            db.insert("record", null, values)
        }
    }

    /**
     * At most one row can match, since (kind, id) is the primary key; no match gives null.
     */
    fun <T> get(kind: String, id: String, type: Class<T>): T? =
        readableDatabase.query("record", arrayOf("json"), "kind = ? AND id = ?", arrayOf(kind, id), null, null, null)
            .use { if (it.moveToFirst()) gson.fromJson(it.getString(0), type) else null }

    fun <T> list(kind: String, type: Class<T>, parent: String? = null): List<T> {
        val where = if (parent == null) "kind = ?" else "kind = ? AND parent = ?"
        val args = if (parent == null) arrayOf(kind) else arrayOf(kind, parent)
        // Ordering by rowid gives insertion order, which update leaves unchanged.
        return readableDatabase.query("record", arrayOf("json"), where, args, null, null, "rowid").use {
            val result = mutableListOf<T>()
            while (it.moveToNext()) result.add(gson.fromJson(it.getString(0), type))
            result
        }
    }

    fun delete(kind: String, id: String) {
        writableDatabase.delete("record", "kind = ? AND id = ?", arrayOf(kind, id))
    }

    fun deleteAll(kind: String, parent: String? = null) {
        // A null parent clears the kind across every group.
        if (parent == null) writableDatabase.delete("record", "kind = ?", arrayOf(kind))
        else writableDatabase.delete("record", "kind = ? AND parent = ?", arrayOf(kind, parent))
    }

    inline fun <reified T> get(kind: String, id: String): T? = get(kind, id, T::class.java)

    inline fun <reified T> list(kind: String, parent: String? = null): List<T> = list(kind, T::class.java, parent)
}
