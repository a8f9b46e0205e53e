package com.drabenex.xmediator.core.infrastructure.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The SDK's backend at the base URL that the manifest's meta-data gives. */
internal class BackendClient(private val baseUrl: String, private val appKey: String) {

    /** Posts the body with the app key as JSON to the path under the base URL and answers the JSON it returns. */
    suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val connection = URL(URL(baseUrl), path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.put("app_key", appKey).toString().toByteArray()) }
            if (connection.responseCode !in 200..299) throw IOException("$path answered ${connection.responseCode}")
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() }.ifEmpty { "{}" })
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val BASE_URL_KEY = "com.drabenex.xmediator.backend_url"
    }
}
