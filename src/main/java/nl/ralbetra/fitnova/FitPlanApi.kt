package nl.ralbetra.fitnova

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object FitPlanApi {
    /**
     * The FitNova server, for the sync API and the web app. A run can point it elsewhere with the
     * system property fitnova.baseUrl.
     */
    val baseUrl: String
        get() = System.getProperty("fitnova.baseUrl") ?: "https://fitnova.example/"

    /**
     * Sends a sync payload with the device token and returns the server's JSON answer, which counts
     * the stored activities and metrics. A non-2xx status throws.
     */
    fun upload(token: String, payload: JSONObject): JSONObject {
        val connection = (URL(baseUrl.trimEnd('/') + "/api/health/sync").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 12_000
            readTimeout = 15_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("User-Agent", "FitNovaAndroid/4.3.3")
        }
        connection.outputStream.use { it.write(payload.toString().toByteArray()) }
        val ok = connection.responseCode in 200..299
        val response = (if (ok) connection.inputStream else connection.errorStream)
            ?.bufferedReader()?.use { it.readText() } ?: "{}"
        if (!ok) error("FitNova antwoordde met ${connection.responseCode}")
        return JSONObject(response)
    }
}
