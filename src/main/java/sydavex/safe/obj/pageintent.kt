/*
 * Bundles a WebView, its basepage and string settings for a page; every field is mutable and
 * starts unset.
 */
package sydavex.safe.obj

import android.webkit.WebView

import sydavex.safe.basepage

class pageintent {
    var mwebview: WebView? = null
    var html :String=""
    var pagehtml  :String=""
    var versi  :String=""
    var isreload  :String=""
    var reloadsebagian  :String=""
    var isutama  :String=""

    var mcontext: basepage? = null
}
