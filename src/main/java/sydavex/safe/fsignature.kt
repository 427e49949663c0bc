/*
 * Lets the user draw a signature, saves it as a JPEG in the app's own DCIM/safemobile folder, and
 * hands the file path and the kode extra to the WebView of the page on top of umum.listintent by
 * calling its JavaScript setsignature function. The pad's listener enables the save and clear
 * buttons once a stroke is drawn and disables them again on clear. Saving relies on the last
 * umum.listintent entry already having mcontext and mwebview set. That page's WebView receives the
 * result, and this activity then finishes.
 */
package sydavex.safe

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.gcacace.signaturepad.views.SignaturePad

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date

import sydavex.safe.obj.pageintent
import sydavex.safe.obj.umum

class fsignature : AppCompatActivity() {

    /**
     * Stays empty when the opening intent has no kode extra, and is passed unchanged as the second
     * argument to setsignature.
     */
    var kode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screen_signature)

        if (intent.hasExtra("kode")) {
            // getStringExtra returns a nullable String, so toString turns a null extra into the
            // text "null".
            kode = intent.getStringExtra("kode").toString()
        }

        findViewById<SignaturePad>(R.id.signature_pad).setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
            }

            override fun onSigned() {
                findViewById<Button>(R.id.save_button).isEnabled = true
                findViewById<Button>(R.id.clear_button).isEnabled = true
            }

            override fun onClear() {
                findViewById<Button>(R.id.save_button).isEnabled = false
                findViewById<Button>(R.id.clear_button).isEnabled = false
            }
        })

        val mClearButton: Button = findViewById(R.id.clear_button)
        mClearButton.setOnClickListener {
            findViewById<SignaturePad>(R.id.signature_pad).clear()
        }

        val mSaveButton: Button = findViewById(R.id.save_button)
        mSaveButton.setOnClickListener {
            val signatureBitmap: Bitmap = findViewById<SignaturePad>(R.id.signature_pad).signatureBitmap
            try {
                // The name only goes down to the second, so two saves within the same second
                // produce the same file name.
                val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
                val imageFileName = "sig_$timeStamp.jpg"

                val rootPath: String = getExternalFilesDir(Environment.DIRECTORY_DCIM)!!.absolutePath + "/safemobile/"
                val dir = File(rootPath)
                if (!dir.exists()) {
                    if (!dir.mkdirs()) {
                        Toast.makeText(this@fsignature, "Gagal membuat direktori foto", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Removes any earlier file with the same name, so the new JPEG replaces it.
                    val file = File(dir, imageFileName)
                    if (file.exists()) {
                        file.delete()
                    }
                }

                var imageFile = File(dir, imageFileName)
                saveBitmapToJPG(signatureBitmap, imageFile)
                // Hand the saved signature back to the page that opened this screen
                val apagebefore = umum.listintent[umum.listintent.size - 1]
                // The UI thread of the previous page's activity is used because its WebView is
                // touched next.
                val mcontext = apagebefore.mcontext!!
                mcontext.runOnUiThread(Runnable {
                    run {
                        val mwebview = apagebefore.mwebview!!
                        // A File interpolated into a string gives its path, so the script receives
                        // the full path of the saved JPEG, then kode, then true.
                        mwebview.loadUrl("javascript: setsignature('$imageFile', '$kode', true)")
                        // Finishing after queuing the script returns the user to the page that
                        // received the signature.
                        this@fsignature.finish()
                    }
                })
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

    }

    fun getAlbumStorageDir(albumName: String): File {
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),albumName)
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created")
        }
        return file
    }

    @Throws(IOException::class)
    fun saveBitmapToJPG(bitmap: Bitmap, photo: File) {
        // JPEG has no alpha channel, so the pad bitmap is drawn over a white canvas of the same
        // size to flatten its transparent background to white.
        val newBitmap: Bitmap =
        Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(newBitmap)
        canvas.drawColor(Color.WHITE)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val stream: OutputStream = FileOutputStream(photo)
        // Writes at JPEG quality 80 out of 100.
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        stream.close()
    }
}
