/*
 * Checks the FitNovaShare bridge that the page uses to save or share a picture given as a base64
 * data URL. Saving goes into the media store. Sharing hands a FileProvider content URI to a
 * chooser, or straight to WhatsApp when it is installed. A media provider is registered under the
 * media authority only in the save test, while FileProvider is set up for every test in init.
 */
package nl.ralbetra.fitnova

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.content.FileProvider
import java.util.Base64
import nl.ralbetra.fitnova.stubs.MediaStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NativeShareBridgeTest {
    private val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
    /**
     * The bytes decoded from this URL must come back unchanged from every saved or shared file.
     */
    private val dataUrl = "data:image/png;base64," + Base64.getEncoder().encodeToString(png)
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("FitNovaShare") as NativeShareBridge

    init {
        // Registers the app's FileProvider, so the shared URIs can be opened through the content
        // resolver below.
        Robolectric.setupContentProvider(FileProvider::class.java)
    }

    private fun sharedStream(intent: Intent): Uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

    @Test
    fun savePngStoresThePictureInTheMediaStore() {
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        // A data URL with another MIME type is refused with false.
        assertFalse(bridge.savePng("data:image/jpeg;base64,AAAA", "run.png"))
        // The test expects "../my run.png" to be stored as "_my_run.png", so neither the directory
        // part nor the space survives into the display name.
        assertTrue(bridge.savePng(dataUrl, "../my run.png"))
        // The confirmation toast checked at the end only shows after the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()

        activity.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals("_my_run.png", it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)))
            assertEquals("Pictures/FitNova", it.getString(it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)))
            // Column 0 is _ID; appending it to the collection URI gives the item's own URI, whose
            // file must hold the original bytes.
            val uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.getString(0))
            assertArrayEquals(png, activity.contentResolver.openInputStream(uri)!!.readBytes())
        }
        assertEquals("Afbeelding opgeslagen in Afbeeldingen/FitNova.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun shareImageHandsAReadableContentUriToTheChooser() {
        assertTrue(bridge.shareImage(dataUrl, "rit.png", "Mijn rit"))
        shadowOf(Looper.getMainLooper()).idle()
        // The share must be wrapped in an ACTION_CHOOSER intent, with the actual share intent in
        // EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("Mijn rit", share.getStringExtra(Intent.EXTRA_TEXT))
        // The picture is passed through the app's FileProvider authority, not as a file path.
        assertEquals("nl.ralbetra.fitnova.fileprovider", sharedStream(share).authority)
        assertArrayEquals(png, activity.contentResolver.openInputStream(sharedStream(share))!!.readBytes())
    }

    @Test
    fun shareWhatsAppGoesStraightToWhatsAppWhenInstalled() {
        // With no WhatsApp package installed, the call falls back to the general chooser.
        bridge.shareWhatsApp(dataUrl, "rit.png", "")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
        bridge.shareWhatsApp(dataUrl, "rit.png", "")
        shadowOf(Looper.getMainLooper()).idle()
        val direct = shadowOf(activity).nextStartedActivity
        // Once com.whatsapp is installed, the intent is aimed at that package directly and still
        // carries the picture's content URI.
        assertEquals("com.whatsapp", direct.`package`)
        assertArrayEquals(png, activity.contentResolver.openInputStream(sharedStream(direct))!!.readBytes())
    }
}
