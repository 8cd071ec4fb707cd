/*
 * Chooses the top-level screen from MainViewModel flags in a fixed order: the loading spinner, the
 * licence gate, the auth screens, the mandatory update, then the current section. Everything sits
 * in a MaterialTheme and a Scaffold. The Scaffold's snackbar shows vm.message through
 * showMessageSnackbar. Its bottom bar appears only when a section is showing and
 * vm.bottomBarVisible is set. The bar's tabs come from the quick-access flags, and choosing one
 * calls vm.selectSection.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.syritix.app.MainSection
import ru.syritix.app.MainViewModel
import ru.syritix.app.R
import ru.syritix.app.SessionState

/**
 * The app's shell: the licence gate, the auth screens until a session exists, a mandatory update
 * over everything, then the four sections with their bottom bar and the snackbar for messages.
 */
@Composable
fun LabInfoApp(vm: MainViewModel) {
    MaterialTheme(colorScheme = lightColorScheme(primary = Color(0xFF09254B), secondary = Color(0xFF1F6FB2))) {
        val snackbar = remember { SnackbarHostState() }
        // Keyed on the message, the effect restarts whenever it changes, and the restart cancels
        // the coroutine still showing the previous one. The same value twice in a row does not
        // relaunch it.
        LaunchedEffect(vm.message) { showMessageSnackbar(vm.message, snackbar, vm) }
        // This matches the else branch below: it is true only when none of the earlier branches
        // apply, so the two must change together.
        val inSections = vm.sessionState !is SessionState.Loading && vm.sessionState !is SessionState.LoggedOut &&
            !vm.mobileLicenseRequired && !vm.mandatoryUpdateRequired
        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = { if (inSections && vm.bottomBarVisible) SectionBar(vm) },
        ) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                // Order decides precedence. A logged-out user sees the licence gate before
                // sign-in. A mandatory update blocks only once a session exists, because LoggedOut
                // is checked first.
                when {
                    vm.sessionState is SessionState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                    vm.mobileLicenseRequired -> MobileLicenseGate(vm)
                    vm.sessionState is SessionState.LoggedOut -> AuthScreens(vm)
                    vm.mandatoryUpdateRequired -> MandatoryUpdateScreen(vm)
                    else -> when (vm.section) {
                        MainSection.NEWS -> NewsScreen(vm)
                        MainSection.PUBLICATIONS -> PublicationsScreen(vm)
                        MainSection.OFFERS -> OffersScreen(vm)
                        MainSection.PROFILE -> ProfileScreen(vm)
                    }
                }
            }
        }
    }
}

/** The news tab always; the other tabs as the quick bar settings say. */
@Composable
private fun SectionBar(vm: MainViewModel) {
    NavigationBar {
        // A disabled tab becomes null and filterNotNull drops it; with only offers disabled, the
        // bar shows news, publications and profile. If the current section's tab is hidden, no
        // item is selected.
        val tabs = listOf(
            Triple(MainSection.NEWS, "Новости", R.drawable.ic_feed),
            Triple(MainSection.PUBLICATIONS, "Публикации", R.drawable.ic_article).takeIf { vm.quickPublicationsEnabled },
            Triple(MainSection.OFFERS, "Предложения", R.drawable.ic_offer).takeIf { vm.quickOffersEnabled },
            Triple(MainSection.PROFILE, "Профиль", R.drawable.ic_person).takeIf { vm.quickProfileEnabled },
        )
        tabs.filterNotNull().forEach { (section, title, icon) ->
            NavigationBarItem(
                selected = vm.section == section,
                onClick = { vm.selectSection(section) },
                icon = { Icon(painterResource(icon), contentDescription = null) },
                label = { Text(title) },
            )
        }
    }
}

@Composable
private fun MobileLicenseGate(vm: MainViewModel) {
    // The licence is null until it has loaded; the retry button asks the view model to load it
    // again.
    val license = vm.mobileLicense
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (license == null) {
            Text("Загружаем условия использования…")
            OutlinedButton(onClick = { vm.loadAppInfo() }) { Text("Повторить") }
            // Leaving the column lambda early means the title and the accept button render only
            // once a licence is present.
            return@Column
        }
        Text(license.title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Версия ${license.version}. Чтобы пользоваться приложением, примите лицензионное соглашение.")
        OutlinedButton(onClick = { vm.openUrl(license.url) }) { Text("Открыть соглашение") }
        Button(onClick = remember(vm) { MobileLicenseAccept(vm) }) { Text("Принимаю") }
    }
}

@Composable
private fun MandatoryUpdateScreen(vm: MainViewModel) {
    // With no manifest the composable returns before emitting anything, so the content area stays
    // blank.
    val manifest = vm.updateManifest ?: return
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Text("Требуется обновление", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text("Эта версия больше не поддерживается. Установите версию ${manifest.versionName}.")
        // Notes default to empty in the manifest, so a release without notes skips this line.
        if (manifest.notes.isNotBlank()) Text(manifest.notes)
        // The button stays disabled while vm.updateBusy is set, so no second download starts
        // during one already running.
        Button(onClick = remember(vm) { MandatoryUpdateDownload(vm) }, enabled = !vm.updateBusy) { Text("Скачать и установить") }
    }
}
