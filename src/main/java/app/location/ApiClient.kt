/*
 * Posts a single position report with its reason (provider switched on or off) to
 * base_url + "location", off the calling thread.
 */
package app.location

import android.util.Log
import config.ApiConfig
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * One OkHttpClient serves every report, so its connections and threads are shared.
 */
object ApiClient {
    private val client = OkHttpClient()

    fun postLocation(bearerToken: String, deviceId: String, latitude: Double, longitude: Double, reason: String) {
        val body = JSONObject().put("latitude", latitude).put("longitude", longitude).put("reason", reason).toString()
        val request = Request.Builder()
            .url((ApiConfig.baseUrl ?: "https://backend.example/api/") + "location")
            .addHeader("Authorization", "Bearer $bearerToken")
            .addHeader("X-Device-ID", deviceId)
            .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("ApiClient", "Location report failed: ${e.message}")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response body once the status is logged.
                response.use { Log.d("ApiClient", "Location report: HTTP ${it.code}") }
            }
        })
    }
}
