/*
 * Tests the cloud features against a running server at cloud.url: account login and registration,
 * backup push, pull and restore, photo upload and download, and the background sync worker.
 * Accounts and remote data are set up directly through CloudSync and CloudApi, so some changes
 * look as if they came from another device. The tests then drive the settings card or the
 * first-run login dialog. They check the messages shown, the state saved by LocalStore and the
 * WorkManager unique work.
 */
package ro.alrezo.weightcontrol

import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Runs against the cloud stand-in of stubs/ (README: how to start it); cloud.url points at it. */
class CloudTest : AppTest() {
    /**
     * Used when the cloud.url system property is not set.
     */
    private val url = System.getProperty("cloud.url", "https://localhost:8443")
    /**
     * nanoTime makes each email distinct, so every test registers its own account and remote data
     * never carries over.
     */
    private fun newEmail() = "u${System.nanoTime()}@test.ro"
    private fun account(email: String = newEmail()) = runBlocking { CloudSync.loginOrRegister(url, email, "secret1", "test") }

    /** Ana's profile, signed in to a new account. */
    private fun signedIn(edit: AppState.() -> AppState = { this }): AppState {
        val a = account()
        return seed { copy(cloudBaseUrl = url, cloudEmail = a.email, cloudToken = a.token).edit() }
    }

    /** Another phone's backup of the same account. */
    private fun otherPhoneBacksUp(token: String, s: AppState) = runBlocking { CloudSync.pushBackup(url, token, stateToJson(s)) }

    /**
     * Only text fields inside a dialog match, so fields with similar labels on the screen behind
     * it are skipped.
     */
    private fun dialogField(label: String) = compose.onNode(hasText(label) and hasSetTextAction() and hasAnyAncestor(isDialog()))

    /** Ioana's data, pushed from another phone to the account, taken through ExistingCloudLogin. */
    private fun restoreThroughTheLoginDialog(email: String) {
        dialogField("Server").performTextReplacement(url)
        dialogField("Email").performTextReplacement(email)
        dialogField("Parolă").performTextReplacement("secret1")
        click("Verifică și continuă")
        // The two weighings come from the state pushed by ioanaOnAnotherPhone.
        waitFor("Am găsit profilul Ioana și 2 cântăriri în cloud.")
        click("Pornesc aplicația cu datele restaurate")
    }

    /**
     * Registers the account and pushes a finished profile with two weights and PIN 9999 under it,
     * before this phone signs in.
     */
    private fun ioanaOnAnotherPhone(email: String) = account(email).let { first ->
        runBlocking {
            CloudApi.push(saved().copy(profileCompleted = true, name = "Ioana", startWeight = 70.0, pinCode = "9999",
                weights = listOf(WeightEntry(1L, 70.0), WeightEntry(2L, 69.0)), cloudBaseUrl = url, cloudToken = first.token))
        }
    }

    private fun openCloudCard(button: String) {
        // Launches only when no activity is running, so a test that already passed the PIN lock
        // keeps its unlocked activity.
        if (scenarios.isEmpty()) launch()
        tab("Setări")
        // The cloud card sits lower in the settings list, so it is scrolled into view first.
        scrolled(hasText(button))
    }

    @Test
    fun registerFromSettingsRestoresABackupSyncsRefusesAWrongPasswordAndSavesTheConfig() {
        val email = newEmail()
        seed()
        openCloudCard("Crează cont / Login")
        // The trailing slash is dropped before saving, which is why the stored URL equals url.
        type("URL Cloud Run", "$url/")
        type("Email cont", email)
        type("Parolă cloud", "secret1")
        click("Crează cont / Login")
        waitFor("Conectat cloud: $email")
        val s = saved()
        assertEquals(url to "conectat", s.cloudBaseUrl to s.syncStatus)
        assertTrue(s.cloudToken.isNotBlank())
        click("Preia backup")
        // A fresh account has no backup yet, so the first restore attempt reports that.
        waitFor("Backup inexistent sau inaccesibil: Nu există backup")
        otherPhoneBacksUp(s.cloudToken, s.copy(name = "Maria"))
        click("Preia backup")
        waitFor("Backup-ul a fost restaurat de pe cloud. Poți continua aici.")
        assertEquals("Maria", saved().name)

        scrolled(hasText("Sincronizare automată"))
        val autoSync = compose.onNode(isToggleable() and hasAnySibling(hasText("Sincronizare automată")))
        // Reads the state of the single work item under the sync unique-work name.
        fun syncWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("weight_control_cloud_sync").get().single().state
        autoSync.tap()
        // Turning auto-sync on enqueues the periodic work and turning it off cancels it; the saved
        // flag follows each tap.
        assertEquals(true to WorkInfo.State.ENQUEUED, saved().autoCloudSync to syncWork())
        autoSync.tap()
        assertEquals(false to WorkInfo.State.CANCELLED, saved().autoCloudSync to syncWork())
        type("Parolă cloud", "altaparola")
        click("Crează cont / Login")
        waitFor("Eroare login/register: Email sau parolă greșită")
        // The spaces around the pasted token are trimmed on save.
        type("JWT cloud", "  token-nou ")
        click("Salvează configurația cloud")
        assertEquals("token-nou", saved().cloudToken)
    }

    @Test
    fun backupIsPushedViewedPulledAndRestored() {
        val ana = signedIn()
        openCloudCard("Trimite backup")
        // An http address is refused before any request, with the HTTPS message.
        type("URL Cloud Run", "http://localhost:1")
        click("Trimite backup")
        waitFor("Eroare push: Serverul trebuie să folosească HTTPS")
        type("URL Cloud Run", url)
        click("Vezi backup cloud")
        waitFor("Nu pot vedea backupul: Nu există backup")
        click("Trimite backup")
        waitFor("Backup trimis pe Cloud Run.")
        assertEquals("Ana", runBlocking { CloudSync.pullBackup(url, ana.cloudToken) }.getString("name"))

        // A whole day well in the past (20,000 days of 86,400,000 ms). The entries fall at +1 h
        // and +2 h on that day and one two days later, hence the summary of 2 days and 1 photo.
        val day = 86_400_000L * 20_000
        otherPhoneBacksUp(ana.cloudToken, ana.copy(name = "Maria", cloudToken = "alt-token",
            weights = listOf(WeightEntry(day + 3_600_000, 79.0), WeightEntry(day + 7_200_000, 78.8), WeightEntry(day + 2 * 86_400_000, 78.0)),
            photos = listOf(PhotoEntry(day + 2 * 86_400_000, "After", "cloud://" + "a".repeat(64)))))
        click("Vezi backup cloud")
        waitFor("Backup Telegram/cloud: 2 zile, 1 poze")
        click("Descarcă backup")
        waitFor("Backup restaurat de pe Cloud Run.")
        val pulled = saved()
        assertEquals("Maria" to 3, pulled.name to pulled.weights.size)
        // Pulling another phone's backup keeps this phone's own token and not the one in the
        // backup.
        assertEquals(ana.cloudToken, pulled.cloudToken)

        otherPhoneBacksUp(ana.cloudToken, ana.copy(name = "Ioana", cloudToken = "alt-token"))
        click("Restaurează din cloud")
        waitFor("Backupul Telegram a fost restaurat complet de pe cloud.")
        assertEquals("Ioana" to ana.cloudToken, saved().let { it.name to it.cloudToken })
    }

    @Test
    fun photosTravelWithSaveBackupRestoreAndPull() {
        // A repeatable 3,000-byte pattern, so its SHA-256 is known before the upload.
        val bytes = ByteArray(3000) { (it * 7).toByte() }
        val file = File(app.filesDir, "progress_photos/before_1.jpg").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val s = signedIn { copy(photos = listOf(PhotoEntry(1_000_000L, "Before", Uri.fromFile(file).toString()))) }
        val id = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        openCloudCard("Salvează în cloud")
        click("Salvează în cloud")
        waitFor("Date și fotografii salvate în cloud.")
        val synced = runBlocking { CloudApi.pull(url, s.cloudToken, 0L) }.getOrThrow().getJSONObject("data")
        assertEquals("cloud://$id", synced.getJSONArray("photos").getJSONObject(0).getString("uri"))
        click("Backup cu poze")
        waitFor("Backup cloud salvat, inclusiv fotografiile.")

        // Deleting the local photo folder means the restore must download the image again from the
        // cloud.
        File(app.filesDir, "progress_photos").deleteRecursively()
        click("Restaurează backup")
        waitFor("Ultimul backup cloud, inclusiv fotografiile, a fost restaurat.")
        val restored = File(Uri.parse(saved().photos.single().uri).path!!)
        assertEquals("cloud_$id.jpg", restored.name)
        // The restored file holds exactly the uploaded bytes.
        assertArrayEquals(bytes, restored.readBytes())
        click("Preia din cloud")
        waitFor("Date cloud aplicate.")
        // A later pull keeps pointing at the same downloaded file; comparing normalized URI paths
        // ignores differences in how the path is spelled.
        assertEquals(restored.toURI().path, File(Uri.parse(saved().photos.single().uri).path!!).toURI().path)
    }

    @Test
    fun aNewPhoneStartsFromAnExistingAccountAndSyncsByItself() {
        val email = newEmail()
        ioanaOnAnotherPhone(email)
        launch()
        click("AM UN CONT CLOUD EXISTENT - DESCARCĂ DATELE")
        // An http server makes the dialog disable its continue button.
        dialogField("Server").performTextReplacement("http://localhost:1")
        compose.onNodeWithText("Verifică și continuă").assertIsNotEnabled()
        restoreThroughTheLoginDialog(email)
        compose.onNodeWithText("Salut, Ioana!").assertExists()
        val s = saved()
        // The pushed PIN of 9999 is not restored onto the new phone.
        assertEquals(null, s.pinCode)
        assertTrue(s.autoCloudSync && s.profileCompleted && s.cloudToken.isNotBlank())
        // Restoring through the dialog turns on auto-sync and schedules the unique work.
        assertFalse(WorkManager.getInstance(app).getWorkInfosForUniqueWork("weight_control_cloud_sync").get().isEmpty())
    }

    @Test
    fun theSettingsRestoreLoginPersistsTheAccountAndShowsItInTheFields() {
        val email = newEmail()
        ioanaOnAnotherPhone(email)
        seed { copy(pinCode = "1111") }
        launch()
        type("PIN", "1111")
        click("Deblochează")
        openCloudCard("Precompletează din backup existent")
        click("Precompletează din backup existent")
        restoreThroughTheLoginDialog(email)
        val s = saved()
        // The local PIN 1111 survives the restore while the profile and the account details come
        // from the cloud.
        assertEquals(listOf("Ioana", "1111", url, email), listOf(s.name, s.pinCode, s.cloudBaseUrl, s.cloudEmail))
        compose.onNode(hasText("URL Cloud Run") and hasSetTextAction()).assertTextContains(url)
        compose.onNode(hasText("JWT cloud") and hasSetTextAction()).assertTextContains(s.cloudToken)
    }

    @Test
    fun theSyncWorkerRetriesAnUnreachableServerPushesANewerLocalStateAndPullsANewerRemoteOne() {
        val now = System.currentTimeMillis()
        val local = signedIn { copy(autoCloudSync = true, updatedAt = now) }
        fun work() = runBlocking { TestListenableWorkerBuilder<CloudSyncWorker>(app).build().doWork() }
        // A server that cannot be reached makes the worker ask for a retry instead of failing.
        LocalStore(app).save(local.copy(cloudBaseUrl = "https://localhost:1"))
        assertEquals(ListenableWorker.Result.retry(), work())
        LocalStore(app).save(local)
        // The local state is newer than anything remote, so the worker pushes it and records the
        // status.
        assertEquals(ListenableWorker.Result.success(), work())
        assertEquals("Backup automat salvat", saved().syncStatus)
        assertEquals("Ana", runBlocking { CloudApi.pull(url, local.cloudToken, 0L) }.getOrThrow().getJSONObject("data").getString("name"))

        // A remote state one minute newer, from another device id, makes the next run pull it.
        runBlocking { CloudApi.push(local.copy(name = "Alt telefon", deviceId = "alt", updatedAt = now + 60_000)) }
        assertEquals(ListenableWorker.Result.success(), work())
        val pulled = saved()
        assertEquals("Alt telefon" to "Descărcat de pe alt dispozitiv", pulled.name to pulled.syncStatus)
        // The pulled data replaces the profile but keeps this phone's own device id.
        assertEquals(local.deviceId, pulled.deviceId)
    }
}
