// Stand-in for the WebView engine's part of WebChromeClient.FileChooserParams: under Robolectric
// there is no engine, and parseResult throws. This Robolectric shadow parses the chooser's result
// itself; robolectric.properties registers it for every run.
package vn.dradetia.hal.jw.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            val uris = listOfNotNull(data.data) +
                (0 until (clip?.itemCount ?: 0)).mapNotNull { clip!!.getItemAt(it).uri }
            return if (uris.isEmpty()) null else uris.toTypedArray()
        }
    }
}
