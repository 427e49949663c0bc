package sydavex.safe

import android.app.ProgressDialog
import android.os.Looper
import android.text.TextUtils
import android.webkit.WebView

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

import sydavex.safe.album.Image
import sydavex.safe.obj.umum

class ZipFileImageTask(
    private val page: basepage,
    private val iArrPath: ArrayList<Image>,
    private val progressDialog: ProgressDialog
) :
    Runnable {

    override fun run() {

        try {
            // This thread gets its own message queue here. If it already has one, prepare throws
            // and the outer catch dismisses the dialog.
            Looper.prepare()

            val arPath: ArrayList<String> = ArrayList()
            arPath.clear()
            for (element in iArrPath) {
                val sd: String? = umum.workdir

                val iDir = File(sd)

                if (!iDir.exists()) {
                    // mkdir creates only the last level, so if a parent is missing, canWrite
                    // returns false.
                    iDir.mkdir()
                }

                try {
                    if (iDir.canWrite()) {
                        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                        println("(sd.canWrite()) = " + iDir.canWrite())
                        // create a temp file
                        var tempFile = File.createTempFile("FSI_$timeStamp", ".jpg", iDir)
                        tempFile.createNewFile()

                        val src = File(element.path)

                        // copy the image into the work directory
                        if (src.exists()) {
                            // use closes both channels even if the copy throws. transferFrom
                            // copies the whole source, starting at position 0.
                            FileInputStream(src).channel.use { filesource ->
                                FileOutputStream(tempFile).channel.use { fileDest ->
                                    fileDest.transferFrom(filesource, 0, filesource.size())
                                }
                            }

                            val iuri ="file://$tempFile"

                            arPath.add(iuri)
                        }
                    } else {
                        // The dialog is dismissed but the loop goes on, so later images are still
                        // tried.
                        page.runOnUiThread{
                            progressDialog.dismiss()
                        }
                    }
                }catch (e : Exception){
                    page.runOnUiThread{
                        progressDialog.dismiss()
                    }
                }
             }

            var imgCompresPath =""
            for (i in 0 until arPath.size){

                val worksrc: String = arPath[i].replace("file://", "")

                try {
                    // Each result is appended. A failing image adds nothing.
                    imgCompresPath += page.compressImage(worksrc)
                }catch (e : Exception){ }
            }

            if(imgCompresPath ==""){
                var fotoremotesrc =""
                fotoremotesrc = if(arPath.size >1){
                    TextUtils.join (",", arPath);
                }else{
                    arPath[0]
                }
                fotoremotesrc = fotoremotesrc.replace("file://", "")
                val finalBitmap = fotoremotesrc
                page.runOnUiThread{
                    progressDialog.dismiss()
                    val myWebView: WebView = page.findViewById(R.id.webview)
                    // All paths go inside single quotes, so the script gets them as one JavaScript
                    // string argument.
                    myWebView.loadUrl("javascript: JSIAddFoto('${page._kode}','$finalBitmap', true)")
                }
            }else{
                page.runOnUiThread{
                    progressDialog.dismiss()
                }
            }

            // Runs what was posted to this thread's looper so far, then the thread ends.
            Looper.myLooper()!!.quitSafely()
            Looper.loop();

        } catch (e: Exception) {

            page.runOnUiThread{
                progressDialog.dismiss()
            }
        }

    }

}
