package nl.ralbetra.fitnova

import android.content.Context
import androidx.core.content.edit

/**
 * Keeps the device token that pairs this phone with a FitNova account, in the app's private
 * storage.
 */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun isPaired(): Boolean = !token().isNullOrBlank()

    fun token(): String? = prefs.getString(KEY_TOKEN, null)

    fun saveToken(token: String) = prefs.edit { putString(KEY_TOKEN, token) }

    fun clear() = prefs.edit { remove(KEY_TOKEN) }

    companion object {
        private const val PREFS = "fitnova_secure"
        private const val KEY_TOKEN = "device_token"
    }
}
