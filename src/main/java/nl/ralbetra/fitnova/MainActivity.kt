/*
 * Hosts the FitNova web app in a full-screen WebView and exposes two native objects to its
 * JavaScript: one for Bluetooth and one for sharing. The Bluetooth bridge is tied to this
 * activity's lifecycle. Runtime permission results for request code 503 are forwarded to it, and
 * it is closed in onDestroy. savePngToPictures writes image bytes through MediaStore and reports
 * the result in a Toast.
 */
package nl.ralbetra.fitnova

import android.content.ContentValues
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity

/**
 * The FitNova web app, with the native Bluetooth and share bridges for its pages.
 */
class MainActivity : ComponentActivity() {
    private lateinit var bleBridge: NativeBleBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        // JavaScript and DOM storage are turned on so the page and its bridges can run. Setting a
        // WebViewClient keeps link navigation inside this WebView instead of handing it to a
        // browser.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        CookieManager.getInstance().setAcceptCookie(true)
        // The bridge gets the same base URL that the WebView loads.
        bleBridge = NativeBleBridge(this, webView, FitPlanApi.baseUrl)
        // The page defines window.FitNovaNativeBle itself to receive updates, so the bridges use
        // other names.
        webView.addJavascriptInterface(bleBridge, "FitNovaBle")
        // Both interfaces are added before loadUrl, because a page only sees injected objects from
        // the next load on.
        webView.addJavascriptInterface(NativeShareBridge(this), "FitNovaShare")
        setContentView(webView)
        webView.loadUrl(FitPlanApi.baseUrl)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are ignored here.
        if (requestCode == 503) {
            // An empty result array, as for an interrupted request, counts as denied, and so does
            // any single refusal.
            bleBridge.onPermissionResult(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
        }
    }

    override fun onDestroy() {
        // The bridge is closed before super.onDestroy, while the activity is still intact.
        bleBridge.close()
        super.onDestroy()
    }

    /** Stores the PNG under Pictures/FitNova and tells the user whether that worked. */
    fun savePngToPictures(bytes: ByteArray, name: String) {
        // Any failure ends in the failure toast rather than a crash. This includes a null uri or
        // stream, which !! turns into an exception.
        val saved = runCatching {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                // RELATIVE_PATH is only set from API level Q onward. Older releases store the
                // image without the FitNova subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/FitNova")
                }
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            contentResolver.openOutputStream(uri)!!.use { it.write(bytes) }
        }.isSuccess
        val message = if (saved) "Afbeelding opgeslagen in Afbeeldingen/FitNova." else "Opslaan van de afbeelding is niet gelukt."
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }
}
