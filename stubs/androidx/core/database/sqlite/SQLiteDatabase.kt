// Stands for core-ktx's SQLiteDatabase.transaction.
package androidx.core.database.sqlite

import android.database.sqlite.SQLiteDatabase

/** Runs [body] in a transaction that is committed when it returns and rolled back when it throws. */
inline fun <T> SQLiteDatabase.transaction(exclusive: Boolean = true, body: SQLiteDatabase.() -> T): T {
    if (exclusive) beginTransaction() else beginTransactionNonExclusive()
    try {
        val result = body()
        setTransactionSuccessful()
        return result
    } finally {
        endTransaction()
    }
}
