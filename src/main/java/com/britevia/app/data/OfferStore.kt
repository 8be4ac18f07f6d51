package com.britevia.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.britevia.app.cloud.Cloud
import com.britevia.app.core.Costs
import com.britevia.app.core.Offer
import com.britevia.app.core.Profit

/** The offer log, one database per account (signed-out apart). */
class OfferStore(context: Context, uid: String? = Cloud.uid) :
    SQLiteOpenHelper(context, "offers_${uid ?: "signed-out"}.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE offers (id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, day TEXT NOT NULL, " +
                "raw TEXT NOT NULL, amount REAL, pickup_minutes REAL, pickup_miles REAL, dropoff_minutes REAL, " +
                "dropoff_miles REAL, mpg REAL, gas_price REAL, source TEXT, gas_cost REAL, gross_hourly REAL, " +
                "net_hourly REAL, status TEXT NOT NULL, payload TEXT NOT NULL, synced INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL("CREATE INDEX offers_day ON offers(day, time)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun save(timestamp: Long, day: String, raw: String, offer: Offer?, costs: Costs?, profit: Profit?, status: String, payload: String): Long =
        writableDatabase.insertOrThrow("offers", null, ContentValues().apply {
            put("time", timestamp)
            put("day", day)
            put("raw", raw)
            offer?.let {
                put("amount", it.amount)
                put("pickup_minutes", it.pickupMinutes)
                put("pickup_miles", it.pickupMiles)
                put("dropoff_minutes", it.dropoffMinutes)
                put("dropoff_miles", it.dropoffMiles)
            }
            costs?.let {
                put("mpg", it.mpg)
                put("gas_price", it.gasPrice)
                put("source", it.source)
            }
            profit?.let {
                put("gas_cost", it.gasCost)
                put("gross_hourly", it.grossHourly)
                put("net_hourly", it.netHourly)
            }
            put("status", status)
            put("payload", payload)
            put("synced", 0)
        })

    fun days(): Set<String> =
        readableDatabase.rawQuery("SELECT DISTINCT day FROM offers", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }

    fun forDay(day: String): List<LoggedOffer> =
        readableDatabase.query("offers", null, "day = ?", arrayOf(day), null, null, "time, id").use { c ->
            fun d(name: String) = c.getColumnIndexOrThrow(name).let { if (c.isNull(it)) null else c.getDouble(it) }
            generateSequence {
                if (!c.moveToNext()) null else LoggedOffer(
                    c.getLong(c.getColumnIndexOrThrow("id")),
                    c.getLong(c.getColumnIndexOrThrow("time")),
                    c.getString(c.getColumnIndexOrThrow("day")),
                    c.getString(c.getColumnIndexOrThrow("raw")),
                    d("amount")?.let { Offer(it, d("pickup_minutes")!!, d("pickup_miles")!!, d("dropoff_minutes")!!, d("dropoff_miles")!!) },
                    d("mpg")?.let { Costs(it, d("gas_price")!!, c.getString(c.getColumnIndexOrThrow("source"))) },
                    d("gross_hourly")?.let { Profit(d("gas_cost")!!, it, d("net_hourly")!!) },
                    c.getString(c.getColumnIndexOrThrow("status"))
                )
            }.toList()
        }

    fun pending(): List<Pair<String, String>> =
        readableDatabase.query("offers", arrayOf("id", "payload"), "synced = ?", arrayOf("0"), null, null, "id").use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0).toString() to c.getString(1) else null }.toList()
        }

    fun markSynced(id: String) {
        writableDatabase.update("offers", ContentValues().apply { put("synced", 1) }, "id = ?", arrayOf(id))
    }
}
