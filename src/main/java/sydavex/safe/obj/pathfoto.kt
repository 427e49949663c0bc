/*
 * Holds a code, a Uri, a file path and an optional PDF File.
 */
package sydavex.safe.obj

import android.net.Uri

import java.io.File

class pathfoto {
    var _kode: String=""
    var _uri: Uri?=null

    var _path: String=""
    var _pdfpath: File? =null
}
