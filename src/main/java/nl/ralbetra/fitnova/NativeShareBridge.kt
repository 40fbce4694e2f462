/*
 * Lets script in a web view hand over a PNG as a base64 data URL, which is then either saved
 * through the activity or written to a cache folder and shared with an intent. Each public entry
 * point first checks and decodes the data URL and cleans the file name on the calling thread. It
 * then posts the file and intent work to the UI thread. A true result means only that the input
 * was accepted, not that saving or sharing worked; sharing failures reach the user as a toast.
 */
package nl.ralbetra.fitnova

import android.content.ClipData
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.util.Base64

class NativeShareBridge(private val activity: MainActivity) {
  @JavascriptInterface
  fun savePng(dataUrl: String, fileName: String): Boolean {
    // Returns false before any UI work when the data URL is not an acceptable base64 PNG.
    val bytes = decodePng(dataUrl) ?: return false
    val safeName = safeFileName(fileName)
    // The save runs later on the UI thread, so its outcome never affects the returned value.
    activity.runOnUiThread {
      activity.savePngToPictures(bytes, safeName)
    }
    return true
  }

  @JavascriptInterface
  fun shareImage(dataUrl: String, fileName: String, text: String): Boolean =
    share(dataUrl, fileName, text, whatsappOnly = false)

  @JavascriptInterface
  fun shareWhatsApp(dataUrl: String, fileName: String, text: String): Boolean =
    share(dataUrl, fileName, text, whatsappOnly = true)

  private fun share(
    dataUrl: String,
    fileName: String,
    text: String,
    whatsappOnly: Boolean
  ): Boolean {
    val bytes = decodePng(dataUrl) ?: return false
    val safeName = safeFileName(fileName)
    // Caps the accompanying text at 8,000 characters before it goes into the intent.
    val shareText = text.take(8_000)
    activity.runOnUiThread {
      try {
        val shareDirectory = File(activity.cacheDir, "fitnova-share").apply { mkdirs() }
        // Deletes share files last modified more than 24 × 60 × 60 × 1000 = 86,400,000 ms ago; a
        // file with the same name written within that time is overwritten by writeBytes below.
        shareDirectory.listFiles()
          ?.filter { it.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000L }
          ?.forEach { it.delete() }
        val file = File(shareDirectory, safeName)
        file.writeBytes(bytes)
        // getUriForFile throws when no provider with this authority covers the folder; the catch
        // below turns that into a toast.
        val fileUri = FileProvider.getUriForFile(
          activity,
          "${activity.packageName}.fileprovider",
          file
        )
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
          type = "image/png"
          putExtra(Intent.EXTRA_STREAM, fileUri)
          putExtra(Intent.EXTRA_TEXT, shareText)
          // The ClipData together with the read grant flag lets the receiving app open the content
          // URI.
          clipData = ClipData.newUri(activity.contentResolver, safeName, fileUri)
          addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        val whatsAppPackage = if (whatsappOnly) {
          installedWhatsAppPackage()
        } else {
          null
        }
        // When WhatsApp was requested but neither package is installed, the general chooser opens
        // with the WhatsApp title instead.
        if (whatsAppPackage != null) {
          shareIntent.setPackage(whatsAppPackage)
          activity.startActivity(shareIntent)
        } else {
          val title = if (whatsappOnly) {
            "Deel de FitNova-activiteit via WhatsApp"
          } else {
            "FitNova-activiteit delen"
          }
          activity.startActivity(Intent.createChooser(shareIntent, title))
        }
      } catch (error: Exception) {
        Toast.makeText(
          activity,
          "Delen is niet gelukt: ${error.localizedMessage ?: "onbekende fout"}",
          Toast.LENGTH_LONG
        ).show()
      }
    }
    return true
  }

  /**
   * Returns the first WhatsApp package name the package manager knows; getPackageInfo throws for
   * an absent package, and runCatching counts that as a miss.
   */
  private fun installedWhatsAppPackage(): String? =
    listOf("com.whatsapp", "com.whatsapp.w4b").firstOrNull { packageName ->
      runCatching {
        activity.packageManager.getPackageInfo(packageName, 0)
      }.isSuccess
    }

  private fun decodePng(dataUrl: String): ByteArray? {
    val prefix = "data:image/png;base64,"
    // Rejects input without the exact PNG data URL prefix, and strings over 18,000,000 characters,
    // before any decoding.
    if (!dataUrl.startsWith(prefix) || dataUrl.length > 18_000_000) return null
    // Malformed base64 gives null, and a decoded result that is empty or larger than 12,582,912
    // bytes is also rejected.
    return runCatching {
      Base64.getDecoder().decode(dataUrl.substring(prefix.length))
    }.getOrNull()
      ?.takeIf { it.isNotEmpty() && it.size <= 12_582_912 }
  }

  private fun safeFileName(value: String): String {
    // Replaces each character other than letters, digits, dot, underscore and hyphen with an
    // underscore, keeps 100 characters and trims dots at both ends. For example, "my run!.png"
    // becomes "my_run_.png", while "rit.jpg" or a name whose ".png" was cut off gets the default
    // name.
    val base = value
      .replace(Regex("""[^A-Za-z0-9._-]"""), "_")
      .take(100)
      .trim('.')
    return if (base.endsWith(".png", ignoreCase = true)) base else "FitNova-activiteit.png"
  }
}
