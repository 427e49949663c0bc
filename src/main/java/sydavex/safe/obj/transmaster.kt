package sydavex.safe.obj

import android.content.Context
import org.json.JSONArray

/**
 * The master database (mdbmaster): what transdb does for the transaction database, plus the log
 * and the cached pages.
 */
class transmaster(context: Context) : transdb(context, ::mdbmaster) {

    fun deletelog() {
        selectdata("delete from tlog")
    }

    fun insertlog(ijam: String, inilai: String) {
        selectdata("insert into tlog (jam, nilai) values (?, ?)", arrayOf(ijam, inilai))
    }

    // The cached HTML of a page, or "" when tpage has no row for it
    fun gethtml(ikode: String): String {
        val ahasil = selectdata("select nilai from tpage where kode = ?", arrayOf(ikode))
        if (ahasil == "") return ""
        return JSONArray(ahasil).getJSONObject(0).getString("nilai")
    }

    fun simpanhtml(ikode: String, inilai: String, iversi: String) {
        selectdata("delete from tpage where kode = ?", arrayOf(ikode))
        selectdata("insert into tpage (kode, nilai, versi) values (?, ?, ?)", arrayOf(ikode, inilai, iversi))
    }
}
