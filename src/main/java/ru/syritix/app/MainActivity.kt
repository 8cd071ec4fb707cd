package ru.syritix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.delay
import ru.syritix.app.ui.LabInfoApp

/**
 * Hosts the Compose UI, overlays a launch video on cold starts, and passes push-open intents and
 * resume/pause events to the shared MainViewModel.
 */
class MainActivity : ComponentActivity() {

    /**
     * Set first thing in onCreate, and the lifecycle callbacks check isInitialized before using
     * it.
     */
    private lateinit var vm: MainViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must exist before the launch intent is handled, because handlePushIntent
        // calls into it.
        vm = ViewModelProvider(this)[MainViewModel::class.java]
        handlePushIntent(intent)
        enableEdgeToEdge()
        // A null saved state means a fresh start rather than a recreation such as rotation, and
        // only a fresh start shows the splash.
        val coldLaunch = savedInstanceState == null
        setContent {
            var showLaunchVideo by remember { mutableStateOf(coldLaunch) }
            // On recreation the started and minimum-time flags begin true, so the gating effects
            // don't wait for a splash that is never shown.
            var videoPlaybackStarted by remember { mutableStateOf(!coldLaunch) }
            var minimumVideoTimeElapsed by remember { mutableStateOf(!coldLaunch) }
            var videoFinished by remember { mutableStateOf(false) }
            // This is recomputed on each recomposition, and the hide effect below restarts
            // whenever it changes.
            val appReady = vm.sessionState !is SessionState.Loading
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                LabInfoApp(vm)
                // LabInfoApp is drawn underneath, and the splash sits on top in the Box and fades
                // out over 280 ms when hidden.
                AnimatedVisibility(visible = showLaunchVideo, exit = fadeOut(tween(280))) {
                    LaunchVideoSplash(
                        onPlaybackStarted = { videoPlaybackStarted = true },
                        onFinished = { videoFinished = true },
                    )
                }
            }
            LaunchedEffect(videoPlaybackStarted) {
                // The 2.8 s minimum is counted from when playback actually starts, not from
                // activity creation.
                if (!coldLaunch || !videoPlaybackStarted) return@LaunchedEffect
                delay(2_800L)
                minimumVideoTimeElapsed = true
            }
            // Hide the splash once it has played long enough and the app is ready (or the video ended)
            LaunchedEffect(minimumVideoTimeElapsed, appReady, videoFinished) {
                // For example, if playback starts at 0 s and the session finishes loading at 1 s,
                // the splash hides at 2.8 s. If loading never ends, the video finishing still lets
                // it hide once the minimum has passed.
                if (showLaunchVideo && minimumVideoTimeElapsed && (appReady || videoFinished)) {
                    showLaunchVideo = false
                }
            }
            // Fallback: never keep the splash on a cold launch longer than this
            LaunchedEffect(coldLaunch) {
                if (!coldLaunch) return@LaunchedEffect
                // Even if playback never starts, the splash is removed after 7 s.
                delay(7_000L)
                showLaunchVideo = false
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this newest one.
        setIntent(intent)
        if (::vm.isInitialized) handlePushIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (::vm.isInitialized) vm.onAppResumed()
    }

    override fun onPause() {
        if (::vm.isInitialized) vm.onAppPaused()
        super.onPause()
    }

    private fun handlePushIntent(intent: Intent?) {
        // Any other action, including a plain launcher start, is ignored.
        if (intent?.action != "ru.syritix.app.OPEN_PUSH") return
        val kind = intent.getStringExtra("labinfo_push_kind").orEmpty()
        // The default 0 can't tell a missing extra from a real value, so hasExtra is checked, and
        // missing or non-positive ids become null.
        val entityId = intent.getIntExtra("labinfo_push_entity_id", 0)
            .takeIf { intent.hasExtra("labinfo_push_entity_id") && it > 0 }
        val entityKey = intent.getStringExtra("labinfo_push_entity_key")
        // A missing kind is passed on as an empty string.
        vm.handlePushOpen(kind = kind, entityId = entityId, entityKey = entityKey)
    }
}
