/*
 * Shows a menu page in a WebView and builds a native grid of menu items from JSON that the page
 * sends through a JavaScript bridge. onCreate reads its parameters from the newest entry in
 * umum.listintent, enables JavaScript, registers WebAppInterface as JSIAndroid and loads the page
 * through sethtml with its version. A page call to loadmenu replaces menuList with the parsed
 * items and sets a new menuadapter on the gvMenu grid.
 */
package sydavex.safe

import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.GridView

import org.json.JSONArray
import org.json.JSONObject

import sydavex.safe.obj.cmenu
import sydavex.safe.obj.jsandro
import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

class pagemenu1 ( ) : basepage() {
    var menuList = ArrayList<cmenu>()
    var adapter: menuadapter? = null
    var isreload : Boolean = false
    var isutama : Int = 0
    var versi : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pagemenu_layout)

        // The newest umum.listintent entry must hold this page's parameters; an empty list makes
        // get(-1) throw.
        val pageintent = umum.listintent.get(umum.listintent.size-1)
        var html = ""

        if(pageintent.pagehtml!="") {
            html = pageintent.pagehtml
        }
        if(pageintent.isreload!="") {
            // "True" or "TRUE" counts as true, and any other non-empty value leaves isreload
            // false.
            val tipe = (pageintent.isreload).toLowerCase()
            if (tipe == "true") {
                isreload = true
            }
        }
        if(pageintent.versi!="") {
            versi = pageintent.versi
        }
        if(pageintent.reloadsebagian!="") {
            val tipe = (pageintent.reloadsebagian).toLowerCase()
            if (tipe == "true") {
                isreloadsebagian = true
            }
        }
        if(pageintent.isutama!="") {
            // A non-numeric isutama value throws NumberFormatException here.
            isutama = pageintent.isutama.toInt()
        }
        findViewById<WebView>(R.id.webviewmenu).getSettings().setJavaScriptEnabled(true);
        val wai = WebAppInterface()
        findViewById<WebView>(R.id.webviewmenu).addJavascriptInterface(wai, "JSIAndroid");
        wai.setContext(this@pagemenu1);
        wai.setwebactivity(findViewById<WebView>(R.id.webviewmenu))
        setwebview(findViewById<WebView>(R.id.webviewmenu))
        if (Build.VERSION.SDK_INT >= 19) {
            findViewById<WebView>(R.id.webviewmenu).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            findViewById<WebView>(R.id.webviewmenu).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        // Unlike the barcode page, no session values are appended here; the page version is passed
        // to sethtml together with the path.
        sethtml(html, versi,  this)
    }

    inner class WebAppInterface : jsandro() {
        fun WebAppInterface() {
            setContext(this@pagemenu1);
        }

        // builds the menu grid from a JSON array sent by the page
        @JavascriptInterface
        fun loadmenu(ival: String) {
            // Bridge calls arrive on a WebView background thread, so the list and grid are updated
            // inside runOnUiThread.
            runOnUiThread (object : Runnable {
                override fun run() {
                    val jsonmenulist = JSONArray(ival)
                    var jsonmenu = JSONObject()
                    var cmen = cmenu()
                    menuList.clear()
                    // For an array of length 2, i takes the values 0 and 1; an empty array gives
                    // the empty range 0..-1, which leaves menuList cleared.
                    for (i in 0..jsonmenulist.length()-1) {
                        jsonmenu = jsonmenulist.getJSONObject(i)
                        cmen = cmenu()
                        menuList.add(cmen)
                        // Each object must contain html, activit, reload, versi, gbr and nama;
                        // getString throws JSONException when any of them is missing.
                        cmen.ahtml = jsonmenu.getString("html")
                        cmen.intent = jsonmenu.getString("activit")
                        cmen.refresh = jsonmenu.getString("reload")
                        cmen.versi = jsonmenu.getString("versi")
                        cmen.image = jsonmenu.getString("gbr")
                        cmen.name = jsonmenu.getString("nama")
                    }

                // A new adapter is built for every loadmenu call, so the grid always shows the
                // latest list.
                adapter = menuadapter(
                        this@pagemenu1,
                menuList
            )
                    val view = findViewById<GridView>(R.id.gvMenu)
                    view.adapter = adapter

                }})
        }

        @JavascriptInterface
        fun jsVersi() : String {
            return "3.2"
        }

        @JavascriptInterface
        fun jsUserPass(iUsername:String,iPassword:String) {

        }
    }


}
