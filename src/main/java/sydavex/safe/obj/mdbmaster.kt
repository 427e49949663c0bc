/*
 * Opens the SQLite database named by umum.dbutama at version 3 and creates seven tables: a
 * key-value table, versioned page blobs, menu rows, log lines and three generic helper tables with
 * eleven text fields. An upgrade drops four of these tables and calls onCreate again to rebuild
 * the schema.
 */
package sydavex.safe.obj

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class mdbmaster(context: Context) : SQLiteOpenHelper(context, New_DB_NAME, null, version) {


    override fun onCreate(db: SQLiteDatabase) {

    // All the creates share one try, so the first failure skips the rest. On upgrade the thelp
    // tables are not dropped, so creating thelp1 throws, and the error is only printed.
    try {
        db.execSQL("create table tumum ( kode text primary key  ,  nilai text  null ); ")
        // The columns are separated by tabs, which SQLite accepts as whitespace. nilai is declared
        // as BLOB.
        db.execSQL("CREATE TABLE tpage ( kode\tTEXT,nilai\tBLOB,versi\tINTEGER);")//BLOB
        db.execSQL("create table tmenu ( urut int   ,  idmenu text  null,  nama text  null,  deskripsi text  null,  html text  null,  reload text  null,  gbr text  null , versi text  null , activit text  null , kodetampil text  null , grupmenu text  null ); ")
        db.execSQL("CREATE TABLE tlog ( jam TEXT,nilai\ttext);")
        db.execSQL("create table thelp1 ( id  INTEGER PRIMARY KEY AUTOINCREMENT,field0  text null,field1  text null,field2  text null,field3  text null,field4  text null,field5  text null,field6  text null,field7  text null,field8  text null,field9  text null,field10  text null);")
        db.execSQL("create table thelp2 ( id  INTEGER PRIMARY KEY AUTOINCREMENT,field0  text null,field1  text null,field2  text null,field3  text null,field4  text null,field5  text null,field6  text null,field7  text null,field8  text null,field9  text null,field10  text null);")
        db.execSQL("create table thelp3 ( id  INTEGER PRIMARY KEY AUTOINCREMENT,field0  text null,field1  text null,field2  text null,field3  text null,field4  text null,field5  text null,field6  text null,field7  text null,field8  text null,field9  text null,field10  text null);")

    } catch (ex: Exception) {
        print(ex.toString())
    }

    }


    override fun onUpgrade(sqld: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        sqld.execSQL("DROP TABLE IF EXISTS tumum")
        sqld.execSQL("DROP TABLE IF EXISTS tpage")
        sqld.execSQL("DROP TABLE IF EXISTS tmenu")
        sqld.execSQL("DROP TABLE IF EXISTS tlog")

        onCreate(sqld)
    }

    companion object {

        /**
         * This is read once, when the companion object is initialized, so later changes to
         * umum.dbutama have no effect here.
         */
        val New_DB_NAME = umum.dbutama
        val version = 3

    }

}
