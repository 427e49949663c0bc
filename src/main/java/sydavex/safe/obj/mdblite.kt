/*
 * Opens the SQLite database named by umum.dbtrans at version 2 and builds its schema by running
 * each statement in umum.listsqldb. On upgrade it drops every table named in umum.listnamadb, then
 * rebuilds it through onCreate.
 */
package sydavex.safe.obj

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class mdblite(context: Context) : SQLiteOpenHelper(context, New_DB_NAME, null, version) {


    override fun onCreate(db: SQLiteDatabase) {
    // If one statement fails, the rest of the loop is skipped and the error is only printed.
    try {

        val lastIndex = umum.listsqldb.size - 1
        if (lastIndex >= 0) {
            for (i in 0..lastIndex) {
                db.execSQL(umum.listsqldb.get(i))
            }
        }
    } catch (ex: Exception) {
        print(ex.toString())
    }

    }
    override fun onUpgrade(sqld: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        var i=umum.listnamadb.size - 1
        if(i >=0){
            for (j in 0..i){
                sqld.execSQL("DROP TABLE IF EXISTS "+umum.listnamadb.get(j))
            }
        }
        onCreate(sqld)
    }

    companion object {

        /**
         * This is a getter, so umum.dbtrans is read on each access.
         */
        val New_DB_NAME get() = umum.dbtrans
        val version = 2

    }

}
