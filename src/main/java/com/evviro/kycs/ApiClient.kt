/*
 * Builds one JSON POST to the site's share endpoint from the text and Base64-encoded files, sends
 * the session cookie as a header, and maps the status, the answer's JSON fields and any I/O
 * failure to an UploadResult.
 */
package com.evviro.kycs

import android.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ApiClient {

    sealed class UploadResult {
        data class Success(val couponsCreated: Int, val titles: List<String>) : UploadResult()
        data class Error(val message: String) : UploadResult()
    }

    fun uploadShare(baseUrl: String, cookie: String, text: String, files: List<SharedFile>): UploadResult {
        // NO_WRAP keeps each file's Base64 text free of line breaks, so it stays one unbroken JSON
        // string.
        val fileArray = files.map {
            JSONObject().put("filename", it.filename).put("mime_type", it.mimeType)
                .put("data", Base64.encodeToString(it.bytes, Base64.NO_WRAP))
        }
        val body = JSONObject().put("text", text).put("files", JSONArray(fileArray)).toString()
        return try {
            val connection = URL("$baseUrl/api/share").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
            val code = connection.responseCode
            // Statuses of 400 and above must be read from errorStream; if that is null, answer
            // stays null.
            val answer = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            when (code) {
                200 -> {
                    val json = JSONObject(answer)
                    val titles = json.getJSONArray("titles")
                    UploadResult.Success(json.getInt("coupons_created"), List(titles.length()) { titles.getString(it) })
                }
                401, 403 -> UploadResult.Error("auth")
                else -> UploadResult.Error(runCatching { JSONObject(answer).getString("error") }.getOrNull() ?: "HTTP $code")
            }
        } catch (_: IOException) {
            // Connection and stream failures, such as an unreachable host, all become the keyword
            // network.
            UploadResult.Error("network")
        }
    }
}
