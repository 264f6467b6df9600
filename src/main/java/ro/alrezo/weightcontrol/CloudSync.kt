package ro.alrezo.weightcontrol

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Account and backup calls of the settings cloud card, over CloudApi. */
object CloudSync {
    class Account(val token: String, val email: String)

    fun healthBase(url: String): String = url.trim().trimEnd('/')

    /** {ok, error}: a server that can't be reached answers ok false with the reason. */
    suspend fun fetchHealth(url: String): JSONObject = runCatching { CloudApi.request(healthBase(url), "/health", null) }
        .getOrElse { JSONObject().put("ok", false).put("error", it.message ?: "Serviciul cloud este offline") }

    /** Registers the account, or logs in when it exists already (then a wrong password fails). */
    suspend fun loginOrRegister(baseUrl: String, email: String, password: String, deviceLabel: String): Account {
        val body = JSONObject().put("email", email).put("password", password).put("device_label", deviceLabel)
        val auth = runCatching { CloudApi.request(baseUrl, "/auth/register", null, body) }
            .getOrElse { CloudApi.login(baseUrl, email, password).getOrThrow() }
        return Account(auth.getString("token"), auth.optJSONObject("user")?.optString("email")?.ifBlank { null } ?: email)
    }

    /** The latest backup's state JSON, with the time it was stored as syncedAt. */
    suspend fun pullBackup(baseUrl: String, token: String): JSONObject {
        val latest = CloudApi.latestBackup(baseUrl, token).getOrThrow()
        return latest.getJSONObject("data").put("syncedAt", latest.getLong("syncedAt"))
    }

    suspend fun pushBackup(baseUrl: String, token: String, backup: JSONObject): JSONObject =
        CloudApi.request(baseUrl, "/backups", token, JSONObject().put("data", backup))

    fun backupPayload(state: AppState): JSONObject = stateToJson(state)

    /** What the latest backup holds: daysInBackup (distinct days with entries) and frameCount (photos). */
    suspend fun tryBackup(baseUrl: String, token: String, onSuccess: (JSONObject) -> Unit, onFailure: (String) -> Unit): JSONObject =
        try {
            val data = pullBackup(baseUrl.trim(), token.trim())
            val lists = listOf("weights", "fasts", "water", "measures", "photos").map { data.optJSONArray(it) ?: JSONArray() }
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val days = lists.flatMap { a -> (0 until a.length()).map { day.format(Date(a.getJSONObject(it).getLong("date"))) } }.toSet()
            JSONObject().put("daysInBackup", days.size).put("frameCount", lists.last().length()).also(onSuccess)
        } catch (e: Exception) {
            onFailure(e.message.orEmpty())
            throw e
        }
}
