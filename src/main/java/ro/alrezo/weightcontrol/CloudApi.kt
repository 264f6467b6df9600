package ro.alrezo.weightcontrol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The cloud server's API: HTTPS only, JSON bodies, Bearer token. The server answers errors as
 * {"error": "..."}, which becomes the exception's message.
 */
object CloudApi {
    /** GET, or POST when a body is given; runs on the IO dispatcher and throws on any failure. */
    internal suspend fun request(base: String, path: String, token: String?, body: JSONObject? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(CloudPhotoSync.checkedBase(base) + path)
            if (token != null) req.header("Authorization", "Bearer $token")
            if (body != null) req.post(body.toString().toRequestBody("application/json".toMediaType()))
            CloudPhotoSync.client.newCall(req.build()).execute().use { r ->
                val text = r.body?.string().orEmpty()
                val json = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
                if (!r.isSuccessful) error(json.optString("error").ifBlank { "HTTP ${r.code}" })
                json
            }
        }

    suspend fun login(base: String, email: String, password: String): Result<JSONObject> = runCatching {
        request(base, "/auth/login", null, JSONObject().put("email", email.trim()).put("password", password))
    }

    suspend fun pull(base: String, token: String, since: Long): Result<JSONObject> = runCatching {
        request(base, "/sync/pull?since=$since", token)
    }

    suspend fun latestBackup(base: String, token: String): Result<JSONObject> = runCatching {
        request(base, "/backups/latest", token)
    }

    /** Returns the server time of the stored copy. */
    suspend fun push(state: AppState): Long =
        request(state.cloudBaseUrl, "/sync/push", state.cloudToken, JSONObject().put("data", stateToJson(state)).put("device_id", state.deviceId))
            .getLong("server_time")

    suspend fun backup(state: AppState): JSONObject =
        CloudSync.pushBackup(state.cloudBaseUrl, state.cloudToken, stateToJson(state))
}
