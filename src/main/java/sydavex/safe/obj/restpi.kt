/*
 * Sends requests to a backend over OkHttp and HttpURLConnection, returning each response body as a
 * string or writing downloaded bytes into a working directory. Most synchronous methods build
 * their own client, post a JSON string to one of three base addresses chosen by ikode (0, 1 or 2),
 * and turn any exception caught around the call into a JSON error document via generateerror.
 * getplsql and uploadImage also retry on the next address before giving up. getpdf, getpdfinvndi
 * and getziphtml enqueue their call and return "" at once. getpdf and getpdfinvndi later write the
 * body through berkaskerja and report to a WebView by loading a javascript: URL on the UI thread.
 * The address fields are mutable and are read at call time, so changing them redirects later
 * calls.
 */
package sydavex.safe.obj

import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import sydavex.safe.basepage

/**
 * Keeps no per-call state: apart from the address fields, every method builds its own client and
 * request, so timeouts and headers are fixed per method.
 */
class restpi  {

    /**
     * Base addresses indexed by ikode: 0 selects _alamat1, 1 selects _alamat2 and 2 selects
     * _alamat3. A method's path suffix such as "/gettsql" is appended to the chosen one.
     */
    var _alamat1 = "https://primary.example/safeapi/andro"
    var _alamat2 = "https://203.0.113.10/safeapi/andro"
    var _alamat3 = "https://203.0.113.20/safeapi/andro"
    /**
     * Used only by uploadImage, which picks one by ikode, and by uploadfile, which always uses
     * _user1.
     */
    var _user1 = "https://primary.example/safeapi/user"
    var _user2 = "https://203.0.113.10/safeapi/user"
    var _user3 = "https://203.0.113.20/safeapi/user"
    /**
     * Base for kirimemaileinv, getziphtml, uploadfotoapi and uploadfotoapitgl. These calls do not
     * take part in the ikode address selection.
     */
    var _gateway = "https://api-gateway.example"


    /**
     * Resolves umum.workdir + ifile to a canonical file and throws IOException unless it lies
     * strictly inside the canonical working directory. For example, with workdir "/data/w/", ifile
     * "a.pdf" gives "/data/w/a.pdf" and is accepted. ifile "../x.pdf" canonicalizes to
     * "/data/x.pdf" and is rejected. An empty ifile resolves to the directory itself, which lacks
     * the trailing separator and is also rejected.
     */
    private fun berkaskerja(ifile: String): java.io.File {
        // An empty workdir falls back to "." so the base still canonicalizes to the current
        // directory instead of an empty path.
        val dasar = java.io.File(if (umum.workdir.isEmpty()) "." else umum.workdir).canonicalFile
        val berkas = java.io.File(umum.workdir + ifile).canonicalFile
        // The trailing separator makes the prefix test exact: without it, a base "/data/w" would
        // also match "/data/wx/file".
        val awal = if (dasar.path.endsWith(java.io.File.separator)) dasar.path else dasar.path + java.io.File.separator
        if (!berkas.path.startsWith(awal)) {
            throw IOException("Invalid file name: $ifile")
        }
        return berkas
    }

    /**
     * Wraps a failure message into a fixed JSON error shape with http_status 422, so callers parse
     * failures the same way as server responses. For example, the message `Unable to resolve host
     * "h": No address associated with hostname` loses its quotes, gains the appended hint, and
     * becomes the "message" value.
     */
    fun generateerror(ival1:String):String{
        // Double quotes are stripped first; JSONObject.quote below would escape them anyway, so
        // this only changes the visible text.
        var ival = ival1.replace("\"", "")
        var tsr = "{ \"errors\": [ { \"message\": \"##\" } ], \"meta\": { \"http_status\": 422 } }"
        if (ival.contains("No address associated with hostname")){
            ival = ival + " ,Cek koneksi internet"
        }
        // The placeholder is replaced together with its surrounding quotes, because quote()
        // returns the value already enclosed in quotes. It also escapes backslashes and control
        // characters, so the template stays valid JSON.
        tsr = tsr.replace("\"##\"", org.json.JSONObject.quote(ival))
        return tsr
    }

    /**
     * Posts icontent to _alamat1 + "/ambil". A non-2xx reply is returned as its body text
     * unchanged; only thrown exceptions become generateerror output.
     */
    fun getdata(icontent: String, ikode: Int = 0): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var body = okhttp3.RequestBody.create(mediaType, icontent)
        var request: Request
        var pesan = _alamat1 + "/ambil"

        request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_API>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_API>")
                .build()
        try {
            var response = client.newCall(request).execute()
            // A null body makes the !! throw, and the catch below turns that into an error
            // document as well.
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())

        }
    }

    /**
     * Selects the base address by ikode. Any value other than 0, 1 or 2 leaves pesan empty, so
     * Request.Builder.url throws while the request is built, outside the try, and the exception
     * reaches the caller.
     */
    fun loginsql(icontent: String, ikode: Int = 0): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var body = okhttp3.RequestBody.create(mediaType, icontent)
        var request: Request
        var pesan = ""
        if (ikode == 0) {
            pesan = _alamat1 + "/loginsqltgllahir"
        }
        if (ikode == 1) {
            pesan = _alamat2 + "/loginsqltgllahir"
        }
        if (ikode == 2) {
            pesan = _alamat3 + "/loginsqltgllahir"
        }

        request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_API>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_API>")
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())
        }
    }

    /**
     * Fetches ialamat with a plain GET and no auth headers, allowing 180 seconds for reads and
     * writes. This is three times the other synchronous calls.
     */
    fun buatpdfeinv(ialamat: String): String{
        var client = OkHttpClient.Builder()
                .readTimeout(180000, TimeUnit.MILLISECONDS)
                .writeTimeout(180000, TimeUnit.MILLISECONDS)
                .build()
         var request= Request.Builder()
                .url(ialamat)
                .method("GET", null)
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())
        }
    }

    /**
     * Same request shape and ikode handling as loginsql, but with the "/gettsql" suffix and no
     * retry on failure.
     */
    fun gettsql(icontent: String, ikode: Int = 0): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var body = okhttp3.RequestBody.create(mediaType, icontent)
        var request: Request
        var pesan = ""
        if (ikode == 0) {
            pesan = _alamat1 + "/gettsql"
        }
        if (ikode == 1) {
            pesan = _alamat2 + "/gettsql"
        }
        if (ikode == 2) {
            pesan = _alamat3 + "/gettsql"
        }
        request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_API>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_API>")
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())
        }
    }

    /**
     * Same pattern with the "/ambilorc" suffix; a failure is reported after one attempt on the
     * chosen address.
     */
    fun getdataoracle(icontent: String, ikode: Int = 0): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var body = okhttp3.RequestBody.create(mediaType, icontent)
        var request: Request
        var pesan = ""
        if (ikode == 0) {
            pesan = _alamat1 + "/ambilorc"
        }
        if (ikode == 1) {
            pesan = _alamat2 + "/ambilorc"
        }
        if (ikode == 2) {
            pesan = _alamat3 + "/ambilorc"
        }

        request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_API>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_API>")
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())
        }
    }

    /**
     * Same pattern with the "/simpanorc" suffix; the reply body is returned as is, whatever its
     * status.
     */
    fun simpandataoracle(icontent: String, ikode: Int = 0): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var body = okhttp3.RequestBody.create(mediaType, icontent)
        var request: Request
        var pesan = ""
        if (ikode == 0) {
            pesan = _alamat1 + "/simpanorc"
        }
        if (ikode == 1) {
            pesan = _alamat2 + "/simpanorc"
        }
        if (ikode == 2) {
            pesan = _alamat3 + "/simpanorc"
        }



        request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_API>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_API>")
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())
        }
    }



    /**
     * Tries the address chosen by ikode and, on an exception, recurses with ikode + 1, so a call
     * starting at 0 makes at most three attempts (0, 1, 2). Starting at 2 allows one attempt. Only
     * the last attempt's message is returned, and a non-2xx reply counts as success and is not
     * retried.
     */
    fun getplsql(icontent: String, ikode: Int = 0): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var body = okhttp3.RequestBody.create(mediaType, icontent)
        var request: Request
        var pesan = ""
        if (ikode == 0) {
            pesan = _alamat1 + "/getplsql"
        }
        if (ikode == 1) {
            pesan = _alamat2 + "/getplsql"
        }
        if (ikode == 2) {
            pesan = _alamat3 + "/getplsql"
        }




        request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_API>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_API>")
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            // on failure, retry with the next server address
            if (ikode <2) {
                // Recursion depth is bounded by the ikode < 2 test, so this never goes past the
                // third address.
                return getplsql(icontent, ikode + 1)
            }else{
                return generateerror(e.message.toString())
            }
        }
    }



    /**
     * Asks the server for a named HTML file and sends the file credentials instead of the API
     * ones. For example, ialamat "menu" with isdev false posts {"isdev": false, "namafile":
     * "menu.html"}.
     */
    fun getfile(ialamat: String, isdev:Boolean, ikode: Int = 0): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        // ialamat is concatenated into the JSON as is, so it must not contain characters that need
        // JSON escaping.
        val content = "{\n  \"isdev\": " + isdev + ",\n  \"namafile\": \"" + ialamat + ".html\" \n}"
        var body = okhttp3.RequestBody.create(mediaType, content)
        var request: Request
        var pesan = ""
        if (ikode == 0) {
            pesan = _alamat1 + "/getfile"
        }
        if (ikode == 1) {
            pesan = _alamat2 + "/getfile"
        }
        if (ikode == 2) {
            pesan = _alamat3 + "/getfile"
        }


        request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_FILE>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_FILE>")
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())
        }
    }



    /**
     * Posts an empty JSON object to ialamat and returns "" immediately. The real result arrives
     * later through the page function hasilpdf, with the file path on success or the error text on
     * failure. ikode is passed back so the page can match the reply to its request.
     */
    fun getpdf(ialamat: String, ifile: String, icontent: basepage, iWebView: android.webkit.WebView, iandro: jsandro, ikode: String): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var body = okhttp3.RequestBody.create(mediaType, "{\n    \n}")
        var request: Request

        request = Request.Builder()
                .url(ialamat)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_FILE>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_FILE>")
                .build()


        client.newCall(request).enqueue(object: Callback {
            // Runs on the client's background thread, so the WebView call is posted to the UI
            // thread through icontent.runOnUiThread.
            override fun onFailure(call: Call, e: IOException) {
                iandro.hideprogress()
                icontent.runOnUiThread(Runnable {
                    iWebView.loadUrl("javascript: hasilpdf('" + ikode + "','','" + e.toString() + "', 'ok', true)")
                })
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // A non-2xx status is closed and routed through onFailure, so the page sees one
                // error path for both transport and HTTP failures.
                if (!response.isSuccessful) {
                    response.close()
                    return onFailure(call, IOException("Failed to download file: $response"))
                }

                // berkaskerja runs before anything is written, so a path outside the working
                // directory throws here and no file is created. The whole body is read into memory
                // before the write.
                FileOutputStream(berkaskerja(ifile)).use { it.write(response.body()!!.bytes()) }
                iandro.hideprogress()
                // The page receives the plain workdir + ifile string, not the canonical path that
                // berkaskerja resolved.
                val bfile = umum.workdir+ifile
                icontent.runOnUiThread(Runnable {
                    iWebView.loadUrl("javascript: hasilpdf('" + ikode + "','" + bfile + "','sukses', 'ok', true)")
                })
            }
        })

        return ""



    }

    /**
     * Reads ialamat with HttpURLConnection and returns the text with each line followed by "\n".
     * Line endings are therefore normalized and a non-empty result always ends in a newline. Any
     * exception, including the IOException getInputStream raises for an error status, is printed
     * and yields "".
     */
    fun getwebpajak( ialamat: String):String{
        val bacaalamat:String = ialamat
        var reader: BufferedReader? = null

        try {
            val url = URL(bacaalamat)
            val conn = url.openConnection() as HttpURLConnection
            reader = BufferedReader(InputStreamReader(conn.getInputStream()))
            val stringBuilder = StringBuilder()
 
            var line: String? = reader.readLine()
            while (line != null) 
            {
                stringBuilder.append(line)
                stringBuilder.append("\n")
                line = reader.readLine()
            }

            return stringBuilder.toString()
        }
        catch (e: Exception) {
            println(e.toString())
            
            // An empty string is the only failure signal here; unlike the other methods, no JSON
            // error document is built.
            return "";
        }
        finally
        {
            // The reader is closed in every case; a failure while closing is only printed, so it
            // cannot replace the value already being returned.
            try
            {
                reader?.close()
            }
            catch (e: IOException) {
                  println(e.toString())
             }
        }
    }


    /**
     * Downloads ialamat with a GET and 180-second timeouts, writes it through berkaskerja, and
     * reports to the page through hasilpdfinv. isweb chooses between calling hasilpdfinv directly
     * and calling it as window.acm.hasilpdfinv. It returns "" before the download finishes.
     */
    fun getpdfinvndi(ialamat: String, ifile: String, icontent: basepage, iWebView: android.webkit.WebView, iandro: jsandro, ikode: String, isweb:Boolean=false): String {

        var client = OkHttpClient.Builder()
                .readTimeout(180000, TimeUnit.MILLISECONDS)
                .writeTimeout(180000, TimeUnit.MILLISECONDS)
                .build()
        var request= Request.Builder()
                .url(ialamat)
                .method("GET", null)
                .build()


        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                iandro.hideprogress()
                // The same branch on isweb is repeated in onResponse, so both outcomes use the
                // same callback target.
                if (isweb==false) {
                    icontent.runOnUiThread(Runnable {
                        iWebView.loadUrl("javascript: hasilpdfinv('" + ikode + "','','" + e.toString() + "', 'ok', true)")
                    })
                } else{
                    icontent.runOnUiThread(Runnable {
                        iWebView.loadUrl("javascript: window.acm.hasilpdfinv('" + ikode + "','','" + e.toString() + "', 'ok', true)")
                    })
                }
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                // Non-2xx replies reuse onFailure, so the page gets the error text and
                // hideprogress still runs.
                if (!response.isSuccessful) {
                    response.close()
                    return onFailure(call, IOException("Failed to download file: $response"))
                }

                FileOutputStream(berkaskerja(ifile)).use { it.write(response.body()!!.bytes()) }
                iandro.hideprogress()
                val bfile = umum.workdir+ifile
                if (isweb==false) {
                    icontent.runOnUiThread(Runnable {
                        iWebView.loadUrl("javascript: hasilpdfinv('" + ikode + "','" + bfile + "','sukses', 'ok', true)")
                    })
                }else{
                    icontent.runOnUiThread(Runnable {
                        iWebView.loadUrl("javascript: window.acm.hasilpdfinv('" + ikode + "','" + bfile + "','sukses', 'ok', true)")
                    })
                }
            }
        })

        return ""



    }


    /**
     * Posts icontent to the gateway's email endpoint with the API credentials and returns the
     * reply text or an error document.
     */
    fun kirimemaileinv(icontent: String, ikode: Int = 0): String {
        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        val mediaType = MediaType.parse("application/json")
        var pesan = _gateway + "/other/email/sendemailsafe"
        var body = okhttp3.RequestBody.create(mediaType, icontent)

        var request = Request.Builder()
                .url(pesan)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_API>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_API>")
                .build()
        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())
        }
    }

    /**
     * Starts an asynchronous GET of the HTML zip from the gateway and returns "" before it
     * completes. Success is visible only through the file appearing in the working directory, and
     * failures are only printed.
     */
    fun getziphtml(): String {

        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()
        var request: Request

        request = Request.Builder()
                .url(_gateway + "/other/andro/downloadhtmlzip")
                .get()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Basic <BASIC_AUTH_FILE>")
                .addHeader("cache-control", "no-cache")
                .addHeader("Postman-Token", "<POSTMAN_TOKEN_FILE>")
                .build()

        client.newCall(request).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    response.close()
                    return onFailure(call, IOException("Failed to download file: $response"))
                }

                // Writes to the fixed name workdir + "msafehtml.zip", replacing any earlier
                // download. It does not go through berkaskerja.
                FileOutputStream(umum.workdir+"msafehtml.zip").use { it.write(response.body()!!.bytes()) }
            }
        })

        return ""


    }

    /**
     * Uploads the trimmed path as the multipart part "hidden_data" to the user address chosen by
     * ikode, using a default client without the custom timeouts. A missing file returns "" before
     * any request. On an exception it retries with the next address, as getplsql does.
     */
    fun uploadImage(ipath:String, ikode: Int = 0): String {
        var client = OkHttpClient()
        val fpath = ipath.trim()
        val fl = java.io.File(fpath)
        var exs = fl.exists()
        // This check runs again on every retry, because the retry re-enters the method with the
        // same ipath.
        if (!exs) {
            return ""
        }
        var filename = fl.name

        var body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("hidden_data",filename ,
                RequestBody.create(MediaType.parse("application/octet-stream"), fl)).build()

        var pesan = ""
        // Any ikode outside 0 to 2 leaves pesan empty, and building the request then throws
        // outside the try.
        if (ikode==2){
            pesan = _user3 + "/PostUserImage"
        } else if (ikode == 1) {
            pesan = _user2 + "/PostUserImage"
        } else if (ikode == 0){
            pesan = _user1 + "/PostUserImage"
        }
        var request = Request.Builder().url(pesan).post(body)
                .build()

        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            // on failure, retry with the next server address
            if (ikode<2){
               return uploadImage(ipath, ikode+1)
            }else {
                return generateerror(e.message.toString())
            }
        }
    }



    /**
     * Uploads the file at ipath to _user1 + "/PostFile" with no retry. No existence check is made,
     * so a missing file only fails when the body is written during execute, inside the try, and
     * becomes an error document.
     */
    fun uploadfile(ipath:String): String {
        var fpath = ipath
        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()

        val fl = java.io.File(fpath)
        var filename = fl.name

        var body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("hidden_data",filename ,
                RequestBody.create(MediaType.parse("application/octet-stream"), fl)).build()


        var request = Request.Builder().url(_user1 + "/PostFile").post(body)
                .build()

        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())

        }
    }

    /**
     * Sends the file as the part "isifile" with two text parts: "path" carries ifolder and
     * "namafile" repeats the file's own name. The target is the gateway's uploadpicture endpoint.
     */
    fun uploadfotoapi(ipath:String, ifolder:String): String {
        var fpath = ipath
        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()

        val fl = java.io.File(fpath)
        var filename = fl.name
        var body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("isifile",filename ,
                RequestBody.create(MediaType.parse("application/octet-stream"), fl))
                .addFormDataPart("path", ifolder)
                .addFormDataPart("namafile", filename)
                .build()
        


        var request = Request.Builder().url(_gateway + "/andro/uploadpicture").post(body)
                .build()

        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())

        }
    }

    /**
     * Like uploadfotoapi, but adds itgl as "tgl", sends the folder as "folder" instead of "path",
     * and posts to the gateway's putimgfolder endpoint.
     */
    fun uploadfotoapitgl(ipath:String, itgl:String, ifolder:String): String {
        var fpath = ipath
        var client = OkHttpClient.Builder()
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .writeTimeout(60000, TimeUnit.MILLISECONDS)
                .build()

        val fl = java.io.File(fpath)
        var filename = fl.name
        var body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("isifile",filename ,
                        RequestBody.create(MediaType.parse("application/octet-stream"), fl))
                .addFormDataPart("tgl", itgl)
                .addFormDataPart("folder", ifolder)
                .addFormDataPart("namafile", filename)
                .build()


        var request = Request.Builder().url(_gateway + "/andro/putimgfolder").post(body)
                .build()

        try {
            var response = client.newCall(request).execute()
            return response.body()!!.string()
        } catch (e: Exception){
            return generateerror(e.message.toString())

        }
    }



}
