package ro.alrezo.weightcontrol

import android.content.Context
import android.net.Uri
import android.util.Base64
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sincronizare cloud pentru progresul app-ului și fotografiile de progres.
 */
object CloudPhotoSync {
    /**
     * The 5,242,880-byte cap applies both to photos read for upload and to downloaded photos.
     */
    private const val MAX_PHOTO = 5 * 1024 * 1024
    internal val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    internal fun checkedBase(url: String): String {
        require(url.trim().startsWith("https://")) { "Serverul trebuie să folosească HTTPS" }
        return url.trim().trimEnd('/')
    }

    private suspend fun uploadPhotos(context: Context, s: AppState): AppState =
        withContext(Dispatchers.IO) {
            val updated = s.photos.map { photo ->
                if (photo.uri.startsWith("cloud://")) return@map photo
                val uri = Uri.parse(photo.uri)
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("Fotografie lipsă: ${photo.label}")
                if (bytes.size > MAX_PHOTO) {
                    error("Fotografia ${photo.label} depășește 5 MB. Redimensioneaz-o înainte de backup.")
                }
                val body = JSONObject()
                    .put("image_base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
                    .put("device_id", s.deviceId)
                    .toString()
                    .toRequestBody("application/json".toMediaType())
                val req = Request.Builder()
                    .url(checkedBase(s.cloudBaseUrl) + "/photos/upload")
                    .header("Authorization", "Bearer ${s.cloudToken}")
                    .post(body).build()
                client.newCall(req).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    if (!r.isSuccessful) error("Upload foto HTTP ${r.code}: $text")
                    // The returned photo_id becomes the new uri. restorePhotos later requires this
                    // id to be 64 lowercase hex characters.
                    val id = JSONObject(text).getString("photo_id")
                    photo.copy(uri = "cloud://$id")
                }
            }
            s.copy(photos = updated)
        }

    /**
     * An exception from either the upload or the push comes back as a failed Result instead of
     * being thrown.
     */
    suspend fun uploadAndPush(context: Context, s: AppState): Result<Long> = runCatching {
        CloudApi.push(uploadPhotos(context, s))
    }

    suspend fun backupWithPhotos(context: Context, s: AppState): Result<JSONObject> = runCatching {
        CloudApi.backup(uploadPhotos(context, s))
    }

    suspend fun restorePhotos(context: Context, s: AppState): AppState = withContext(Dispatchers.IO) {
        val dir = File(context.filesDir, "progress_photos").apply { mkdirs() }
        val restored = s.photos.map { photo ->
            if (!photo.uri.startsWith("cloud://")) return@map photo
            val id = photo.uri.removePrefix("cloud://")
            // The id is checked before it is used in a URL path or a file name.
            require(Regex("[a-f0-9]{64}").matches(id)) { "Identificator foto invalid" }
            val dest = File(dir, "cloud_$id.jpg")
            // A previously downloaded file is reused without making a request.
            if (!dest.exists()) {
                val req = Request.Builder()
                    .url(checkedBase(s.cloudBaseUrl) + "/photos/$id")
                    .header("Authorization", "Bearer ${s.cloudToken}")
                    .get().build()
                client.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) error("Fotografia ${photo.label} nu a putut fi descărcată: HTTP ${r.code}")
                    val data = r.body?.bytes() ?: error("Fotografie goală")
                    if (data.size > MAX_PHOTO) error("Fotografia depășește limita de 5 MB")
                    FileOutputStream(dest).use { it.write(data) }
                }
            }
            photo.copy(uri = Uri.fromFile(dest).toString())
        }
        s.copy(photos = restored)
    }
}
