/*
 * Hosts a WebView page that takes its HTML and flags from the last entry of umum.listintent and
 * gives the page a JavaScript bridge named JSIAndroid. Through the bridge the page can ask for the
 * paired Bluetooth devices, which come back as JSON via setbluetoothpaired, or ask to connect to
 * one by address. The connection is opened on a background thread over RFCOMM with the serial port
 * UUID, and then a ConnectedThread reads bytes and posts them to mHandler. mHandler runs on the
 * main thread and forwards the text to terimadata and the connection status to settatus, so
 * onCreate must build it before any bridge call arrives. Pressing back closes the socket and pops
 * this page off umum.listintent.
 */
package sydavex.safe

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Toast

import com.google.gson.Gson

import java.io.IOException
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

import sydavex.safe.obj.jsandro
import sydavex.safe.obj.umum

@Suppress("unused", "SameParameterValue")
class pagesapi : basepage() {
    var versi = ""
    var isreload = false
    var isutama = 0
    private var mPairedDevices:Set<BluetoothDevice>?=null
    private val REQUEST_CONNECT_DEVICE = 1

    private val REQUEST_ENABLE_BT = 2
    protected val TAG = "SAPIBT"
    private var mBTAdapter: BluetoothAdapter? = null
    private var mHandler: Handler? = null
    private var mBTSocket: BluetoothSocket? = null
    /**
     * Reader for the socket opened most recently; a new connection closes the old socket, which
     * ends the old reader.
     */
    private var mConnectedThread: ConnectedThread? = null
    private val mBTArrayAdapter by lazy { ArrayAdapter<String>(this, android.R.layout.simple_list_item_1) }

    companion object {
        /**
         * Values for Message.what; with CONNECTING_STATUS, arg1 is 1 on success (obj is the device
         * name) or -1 on failure (no obj).
         */
        const val MESSAGE_READ = 2
        const val CONNECTING_STATUS = 3
        // the serial port profile
        val BTMODULEUUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    // Hands each read of the connected device to mHandler until the socket closes
    inner class ConnectedThread(private val socket: BluetoothSocket) : Thread() {
        override fun run() {
            // One 1024-byte buffer is reused, so each message gets copyOf(ajumlah); a read of 5
            // bytes posts a new 5-byte array with arg1 = 5, and later reads cannot overwrite bytes
            // still queued.
            val abuffer = ByteArray(1024)
            while (true) {
                // An IOException, as when the socket is closed from onBackPressed or konekdevice,
                // becomes -1 so that it ends the loop like end of stream.
                val ajumlah = try { socket.inputStream.read(abuffer) } catch (e: IOException) { -1 }
                if (ajumlah < 0) break
                mHandler!!.obtainMessage(MESSAGE_READ, ajumlah, -1, abuffer.copyOf(ajumlah)).sendToTarget()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.page1)
        // Expects the opener to have pushed this page's entry last; an empty list throws here.
        var apage = umum.listintent[umum.listintent.size-1]
        var ihtml = if (apage.pagehtml != "") {
            apage.pagehtml
        } else {
            ""
        }
        // Only "true" in any letter case sets the flag; any other non-empty text leaves it false.
        if (apage.isreload != "") {
            val isi = apage.isreload.toLowerCase()
            if (isi == "true") {
                isreload = true
            }
        }
        if (apage.versi != "") {
            this.versi = apage.versi
        }
        if (apage.reloadsebagian != "") {
            val isi = apage.reloadsebagian.toLowerCase()
            if (isi == "true") {
                isreloadsebagian = true
            }
        }
        // toInt throws NumberFormatException on non-numeric text; the value 1 marks the main page
        // for onBackPressed.
        if (apage.isutama != ""){
            this.isutama = apage.isutama.toInt()
        }
        val s = findViewById<WebView>(R.id.webview)
        val browserSettings = s.settings
        browserSettings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webview).removeJavascriptInterface("JSIAndroid")
        val wai: jsandro = WebAppInterface()
        findViewById<WebView>(R.id.webview).addJavascriptInterface(wai, "JSIAndroid")
        wai.setContext(this)
        val temp : WebView = findViewById(R.id.webview)
        wai.setwebactivity(temp)
        this.setwebview(findViewById(R.id.webview))
        // Uses a hardware layer from KitKat on and a software layer below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        } else {
            findViewById<WebView>(R.id.webview).setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }
        sethtml(ihtml, versi, this)
        mBTAdapter = BluetoothAdapter.getDefaultAdapter()
        // Handler() with no looper binds to the looper of the thread it is made on, here the main
        // one, so handleMessage may call loadUrl even though messages are sent from background
        // threads.
        mHandler = object : Handler(){
            override fun handleMessage(msg: Message) {
                if (msg.what == MESSAGE_READ){
                    var readMessage: String? = null
                    try {
                        readMessage = String((msg.obj as ByteArray), Charset.forName("UTF-8"))
                    } catch (e: UnsupportedEncodingException) {
                        e.printStackTrace()
                    }
                    // The text passes through umum.jsEscape before it is placed between single
                    // quotes in the JavaScript call.
                    mWebView!!.loadUrl("javascript: terimadata('"+umum.jsEscape(readMessage)+"', 'ok', true)")
                }

                if (msg.what == CONNECTING_STATUS){
                    if (msg.arg1 == 1) {
                        mWebView!!.loadUrl("javascript: settatus('Connected to Device: " + umum.jsEscape(msg.obj as String) + "', 'ok', true)")
                    } else {
                        mWebView!!.loadUrl("javascript: settatus('Connection Failed', 'ok', true)")
                    }
                }

            }
        }
    }

    override fun onBackPressed() {
        // Closing happens before the canback check, so every back press drops the connection even
        // when navigation is blocked; the close makes ConnectedThread's read fail and stop.
        if (mBTSocket != null && mBTSocket!!.isConnected)
            mBTSocket!!.close() //close connection
        if (!this.canback){
            return
        }
        // The main page asks for confirmation and only calls umum.keluar on yes; other pages pop
        // themselves directly.
        if (isutama == 1){
            AlertDialog.Builder(this)
                .setTitle("SAFE Mobile")
                .setMessage("Apakah Anda Ingin Keluar?")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, { _, _ -> umum.keluar(this) })
                .create()
                .show()
        }else {
            // Needs at least two entries in the list, and runs the previous page's partial reload
            // on that page's UI thread.
            if (isreloadsebagian) {
                val apagebefore = umum.listintent[umum.listintent.size - 2]
                apagebefore.mcontext!!.runOnUiThread {
                    apagebefore.mwebview!!.loadUrl("javascript: reloadsebagian('', 'ok', true)")
                }
            }
            // Popping before finish keeps the top of the list matching the page that is visible.
            umum.listintent.removeAt(umum.listintent.size - 1)
            finish()
        }
    }

    /**
     * On each ACTION_FOUND, appends "name\naddress" for the found device to mBTArrayAdapter.
     */
    internal val blReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {
                val kdevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                mBTArrayAdapter!!.add(kdevice!!.name + "\n" + kdevice.address)
                mBTArrayAdapter!!.notifyDataSetChanged()
            }
        }
    }

    /**
     * Gson names the JSON keys after these fields, so the page receives [{"id":..., "nama":...},
     * ...].
     */
    private class itempaired {
        var id = ""
        var nama = ""
    }

    private fun listPairedDevices(){
        // The bonded set is read before Bluetooth is checked; it is only used when the adapter is
        // enabled.
        mPairedDevices = mBTAdapter!!.getBondedDevices()
        if(mBTAdapter!!.isEnabled) {
            val session = mPairedDevices!!.size
            val alistdevice = ArrayList<itempaired>()
            // With zero bonded devices the range 0..-1 is empty, and the page receives "[]".
            for(kntu in 0..session-1){
                var device = mPairedDevices!!.elementAt(kntu)
                val item = itempaired()
                item.id = device.address
                item.nama = device.name
                alistdevice.add(item)
            }
            // Bridge methods run off the main thread, so the loadUrl call is posted to the UI
            // thread.
            this.runOnUiThread {
                var ali = Gson().toJson(alistdevice)
                mWebView!!.loadUrl("javascript: setbluetoothpaired('"+ali+"', 'ok', true)")
            }
            Toast.makeText(applicationContext, "Show Paired Devices", Toast.LENGTH_SHORT).show()
        }
        else {
            Toast.makeText(applicationContext, "Bluetooth not on", Toast.LENGTH_SHORT).show()
        }
    }

    @Throws(JSONException::class)
    fun konekdevice(idata:String){
        if (!mBTAdapter!!.isEnabled) {
            Toast.makeText(baseContext, "Bluetooth not on", Toast.LENGTH_SHORT).show()
            return
        }
        this.runOnUiThread {
            mWebView!!.loadUrl("javascript: settatus('Connecting...', 'ok', true)")
        }

        // idata must be a JSON object with "id" (a device address for getRemoteDevice) and "nama";
        // a missing key throws JSONException before any thread starts.
        val p = JSONObject(idata)
        val kid = p.get("id").toString()
        val knama = p.get("nama").toString()

        // Spawn a new thread to avoid blocking the GUI one
        Thread {
            // Once set, fail skips the later steps.
            var fail = false
            // a new connection replaces the one before, whose reader then ends
            try { mBTSocket?.close() } catch (e: IOException) { }

            val device = mBTAdapter!!.getRemoteDevice(kid)

            try {
                mBTSocket = createBluetoothSocket(device)
            } catch (e: IOException) {
                fail = true
                runOnUiThread { Toast.makeText(baseContext, "Socket creation failed", Toast.LENGTH_SHORT).show() }
            }
            // Establish the Bluetooth socket connection.
            if (!fail) try {
                // connect blocks until the link is up or fails, which is why all of this runs on
                // its own thread.
                mBTSocket!!.connect()
            } catch (e: IOException) {
                try {
                    fail = true
                    mBTSocket!!.close()
                    // arg1 -1 makes the handler show "Connection Failed".
                    mHandler!!.obtainMessage(CONNECTING_STATUS, -1, -1)
                        .sendToTarget()
                } catch (e2: IOException) {
                    runOnUiThread { Toast.makeText(baseContext, "Socket creation failed", Toast.LENGTH_SHORT).show() }
                }

            }

            if (!fail) {
                // The reader starts only after a successful connect, and the success status
                // carries knama for display.
                mConnectedThread = ConnectedThread(mBTSocket!!)
                mConnectedThread!!.start()

                mHandler!!.obtainMessage(CONNECTING_STATUS, 1, -1, knama)
                    .sendToTarget()
            }
        }.start()
    }

    @Throws(IOException::class)
    private fun createBluetoothSocket(device: BluetoothDevice): BluetoothSocket {
        return try {
            // Looks up the insecure RFCOMM method by reflection; any exception, including the
            // method not being found, falls back to the regular createRfcommSocketToServiceRecord
            // with the same UUID.
            val m = device.javaClass.getMethod("createInsecureRfcommSocketToServiceRecord", UUID::class.java)
            m.invoke(device, BTMODULEUUID) as BluetoothSocket
        } catch (e: Exception) {
            Log.e(TAG, "Could not create Insecure RFComm Connection",e)
            device.createRfcommSocketToServiceRecord(BTMODULEUUID)
        }
    }

    inner class WebAppInterface : jsandro() {
        fun WebAppInterface() {
            setContext(this@pagesapi)
        }

        @android.webkit.JavascriptInterface
        fun jsUserPass(iUsername: String, iPassword: String) {

        }

        @android.webkit.JavascriptInterface
        fun jsVersi(): String { // Invoked from javascript in the html page
            // Fixed version string returned to the page on request.
            return "3.2"
        }

        @android.webkit.JavascriptInterface
        fun ambilpaired(){
            // Returns at once; the list arrives later through setbluetoothpaired.
            listPairedDevices()
        }

        @android.webkit.JavascriptInterface
        @Throws(JSONException::class)
        fun connectdevice(idata:String){
            // The outcome arrives later through settatus, while received data goes to terimadata.
            konekdevice(idata)
        }
    }
}
