/*
 * Opens a writable SQLite database through a supplied helper and returns query results as JSON
 * text. The constructor takes a factory that builds the helper, defaulting to ::mdblite. open must
 * succeed before selectdata or close, because both use their fields with !!.
 */
package sydavex.safe.obj

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

open class transdb(private val context: Context, private val buathelper: (Context) -> SQLiteOpenHelper = ::mdblite) {
    private var dbHelper: SQLiteOpenHelper? = null
    private var database: SQLiteDatabase? = null


    fun open(): transdb?
    {
        try {
            dbHelper = buathelper(context)
            database = dbHelper!!.getWritableDatabase()
            return this
        }
        catch (e: Exception) {
            // On failure the error text is shown in a toast and null is returned, so database
            // stays unset.
            Toast.makeText(context, e.toString(), Toast.LENGTH_LONG).show()
        }
        return null
    }

    fun close() {
        // Throws NullPointerException if open was never called.
        dbHelper!!.close()
    }

    // Runs the query and returns all rows as a JSON array string, or "" when empty or on error
    fun selectdata(isql: String, iargs: Array<String>? = null): String {
        var msat = ""
        var cursor: Cursor? = null
        try {
            cursor = database!!.rawQuery(isql, iargs)
            if (cursor.moveToFirst())
            {
                val jarr = JSONArray()
                do
                {
                    val jobj: JSONObject = JSONObject()
                    for (i in 0..cursor.columnCount - 1)
                    {
                        val msat1 = cursor.getString(i)
                        // Every value is read as a string, so a row (id=1, name=NULL) becomes
                        // {"id":"1","name":"null"}.
                        jobj.put(cursor.getColumnName(i), if ((msat1 != null)) msat1 else "null")
                    }
                    jarr.put(jobj)
                }
                while (cursor.moveToNext())
                msat = jarr.toString()
            }
        }
        catch (e: Exception) {
        }
        finally {
           try {
                // Runs even when the query throws, so the cursor is not left open.
                cursor?.close()
            }
            catch (ee: Exception){
                   ee.printStackTrace()
            }
        }

        return msat
    }
}
