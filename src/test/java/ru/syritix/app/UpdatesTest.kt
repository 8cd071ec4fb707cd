/*
 * Exercises the app's update flow under Robolectric against the local HTTPS server started by
 * StandInRule. Covers a manual check that downloads the APK, verifies it and starts an install
 * intent, the resume-time check, and the mandatory-update screen. The server starts once for the
 * whole run, so every test sees the same "update" object. Tests that edit it put the old value
 * back in a finally block.
 */
package ru.syritix.app

import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A fixed 400x800 dp screen at mdpi gives every run the same Compose layout to search for texts.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
class UpdatesTest {
    /**
     * Order 0 makes StandInRule's before() run ahead of the Compose rule, so the server and
     * Firebase are ready before any activity starts.
     */
    @get:Rule(order = 0)
    val standIn = StandInRule()

    /**
     * The empty rule starts no activity; launchMainAndTap launches MainActivity itself.
     */
    @get:Rule(order = 1)
    val compose = createEmptyComposeRule()

    // FileProvider caches its roots statically: drop the last test's cache dir.
    @Before
    fun freshFileProvider() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * Read anew on each use: the server reads this same object on every update request, so puts
     * here change the next manifest and download.
     */
    private val update get() = StandInRule.server.content().getJSONObject("update")

    /**
     * Robolectric's nextStartedActivity takes the intent off the queue, so a later null means no
     * further activity was started.
     */
    private fun installIntent(): Intent {
        var started: Intent? = null
        awaitMain { shadowOf(app()).nextStartedActivity.also { started = it } != null }
        return started!!
    }

    @Test
    fun checkDownloadVerifyAndInstall() {
        val vm = MainViewModel(app())
        vm.checkForUpdates()
        awaitMain { vm.updateManifest != null && !vm.updateBusy }
        assertEquals(26, vm.updateManifest!!.versionCode)
        assertEquals("Доступна версия 1.1.0", vm.message)
        assertTrue(vm.uiPreferences.lastUpdateCheckEpochMs() > 0)
        assertFalse(vm.mandatoryUpdateRequired)
        vm.downloadAndInstallUpdate()
        val intent = installIntent()
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data!!.scheme)
        assertEquals("ru.syritix.app.fileprovider", intent.data!!.authority)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val apk = File(app().cacheDir, "updates/labinfo-26.apk")
        assertTrue(apk.exists())
        // The server hashes the current bytes on each manifest request. A mismatch is expected
        // because the app checks this download against the sha256 it already holds.
        val original = update.getString("apk_base64")
        try {
            update.put("apk_base64", "AAAA")
            vm.downloadAndInstallUpdate()
            awaitMain { !vm.updateBusy }
            assertEquals("Файл обновления повреждён: контрольная сумма не совпадает", vm.message)
            assertFalse(apk.exists())
            // The first install intent was already taken by installIntent, so null means the bad
            // file started no install.
            assertNull(shadowOf(app()).nextStartedActivity)
        } finally {
            update.put("apk_base64", original)
        }
    }

    @Test
    fun automaticCheckOnResumeAtMostDailyAndOnlyWhenEnabled() {
        val vm = MainViewModel(app())
        val day = 24 * 60 * 60 * 1000L
        // The last check was one minute short of a day ago, so resuming must not start a check.
        vm.uiPreferences.saveLastUpdateCheckEpochMs(System.currentTimeMillis() - day + 60_000)
        vm.onAppResumed()
        assertFalse(vm.updateBusy)
        // Epoch zero is long overdue, but the switch is off, so there is still no check.
        vm.uiPreferences.saveLastUpdateCheckEpochMs(0)
        vm.updateAutomaticUpdateChecks(false)
        vm.onAppResumed()
        assertFalse(vm.updateBusy)
        vm.updateAutomaticUpdateChecks(true)
        // Over a day ago with checks on: onAppResumed sets updateBusy before returning.
        vm.uiPreferences.saveLastUpdateCheckEpochMs(System.currentTimeMillis() - day - 60_000)
        vm.onAppResumed()
        assertTrue(vm.updateBusy)
        awaitMain { vm.updateManifest != null }
        assertTrue(vm.uiPreferences.lastUpdateCheckEpochMs() > System.currentTimeMillis() - 60_000)
    }

    @Test
    fun mandatoryUpdateScreenBlocksAppAndInstalls() {
        // Manifest "mandatory" is true when the app's reported version_code is below this minimum.
        update.put("min_supported_version_code", 26)
        try {
            compose.launchMainAndTap("Принимаю", "Продолжить без входа")
            compose.waitForText("Требуется обновление")
            compose.waitForMatch(hasText("Скачать и установить") and isEnabled())
            compose.onNodeWithText("Скачать и установить").performClick()
            assertEquals("application/vnd.android.package-archive", installIntent().type)
        } finally {
            update.put("min_supported_version_code", 20)
        }
    }
}
