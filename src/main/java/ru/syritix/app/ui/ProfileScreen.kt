package ru.syritix.app.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.syritix.app.BuildConfig
import ru.syritix.app.MainSection
import ru.syritix.app.MainViewModel
import ru.syritix.app.ProfilePage
import ru.syritix.app.SessionState

/** The colours a user can pick for a source; each swatch's contentDescription is its hex. */
private val SwatchColors = listOf("#D32F2F", "#F57C00", "#388E3C", "#1565C0", "#6A1B9A")

/** The profile section: one page at a time, as [MainViewModel.profilePage] says. */
@Composable
internal fun ProfileScreen(vm: MainViewModel) {
    when (vm.profilePage) {
        ProfilePage.OVERVIEW -> OverviewPage(vm)
        ProfilePage.ACCOUNT -> AccountPage(vm)
        ProfilePage.SOURCES -> SourcesPage(vm)
        ProfilePage.SOURCE_DETAILS -> SourceDetailsPage(vm)
        ProfilePage.NOTIFICATIONS -> NotificationsPage(vm)
        ProfilePage.OFFER_SETTINGS -> OfferSettingsPage(vm)
        ProfilePage.UPDATES -> UpdatesPage(vm)
        ProfilePage.QUICK_BAR -> QuickBarPage(vm)
        ProfilePage.SUPPORT -> SupportScreen(vm)
        ProfilePage.DOCUMENTS -> DocumentsPage(vm)
        ProfilePage.ABOUT -> AboutPage(vm)
    }
}

@Composable
private fun OverviewPage(vm: MainViewModel) {
    val user = (vm.sessionState as? SessionState.LoggedIn)?.user
    val unread = vm.supportUnreadBadge
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Title("Профиль")
        if (user != null) {
            Text(user.displayName, style = MaterialTheme.typography.titleMedium)
        } else {
            Text("Гостевой режим", style = MaterialTheme.typography.titleMedium)
            // Logging out also leaves guest mode, which brings back the sign-in screens.
            Button(onClick = remember(vm) { LogoutRef(vm) }) { Text("Войти или зарегистрироваться") }
        }
        Spacer(Modifier.size(8.dp))
        if (user != null) Entry("Аккаунт") { vm.openProfilePage(ProfilePage.ACCOUNT) }
        listOf(
            "Источники" to ProfilePage.SOURCES,
            "Уведомления" to ProfilePage.NOTIFICATIONS,
            "Настройки предложений" to ProfilePage.OFFER_SETTINGS,
            "Обновления" to ProfilePage.UPDATES,
            "Нижняя панель" to ProfilePage.QUICK_BAR,
            "Поддержка" to ProfilePage.SUPPORT,
            "Документы" to ProfilePage.DOCUMENTS,
            "О приложении" to ProfilePage.ABOUT,
        ).forEach { (label, page) ->
            Entry(label, if (page == ProfilePage.SUPPORT) unread else 0) { vm.openProfilePage(page) }
        }
        // These sections stay reachable here even when their bottom-bar tabs are switched off.
        Entry("Публикации") { vm.selectSection(MainSection.PUBLICATIONS) }
        Entry("Предложения") { vm.selectSection(MainSection.OFFERS) }
    }
}

/** One clickable row of the overview list, with a badge when [badge] is above zero. */
@Composable
private fun Entry(label: String, badge: Int = 0, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (badge > 0) NotificationCountBadge(badge)
    }
}

@Composable
private fun AccountPage(vm: MainViewModel) {
    var confirmDelete by remember { mutableStateOf(false) }
    Page("Аккаунт", remember(vm) { AccountSettingsScreenProfileBack(vm) }) {
        SwitchRow(
            "Согласие на рекламные рассылки",
            vm.marketingConsent?.enabled == true,
            onChange = remember(vm) { AccountSettingsMarketingConsent(vm) },
        )
        OutlinedButton(onClick = { confirmDelete = true }) { Text("Удалить аккаунт") }
        Button(onClick = remember(vm) { LogoutRef(vm) }) { Text("Выйти") }
    }
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Удалить аккаунт?") },
            text = { Text("Аккаунт и его данные будут удалены без возможности восстановления.") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    vm.deleteAccount()
                }) { Text("Удалить") }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        )
    }
}

/** Each group's feed and push switches, then its sources; a source opens its details. */
@Composable
private fun SourcesPage(vm: MainViewModel) {
    val back = remember(vm) { SourcesSettingsProfileBackAction(vm) }
    val groups = vm.sourceGroups
    ListPage("Источники", back, 8.dp) {
        groups.forEach { group ->
            item(key = "group:" + group.code) {
                Column(Modifier.padding(top = 8.dp)) {
                    Text(group.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    SwitchRow("В ленте", group.showInFeed, description = "В ленте: ${group.name}") {
                        vm.updateGroupShowInFeed(group, it)
                    }
                    SwitchRow("Push", group.pushEnabled, description = "Push: ${group.name}") {
                        vm.updateGroupPushEnabled(group, it)
                    }
                }
            }
            items(
                count = group.sources.size,
                key = SourcesItemKey({ _, s -> s.id }, group.sources),
                contentType = SourcesItemContentType(group.sources),
            ) { index -> SourcesItemContent(group.sources, vm).invoke(this, index) }
        }
    }
}

@Composable
private fun SourceDetailsPage(vm: MainViewModel) {
    val source = vm.sources.find { it.id == vm.selectedSourceId }
    Page(source?.name, remember(vm) { SourceDetailsProfileBackAction(vm) }) {
        if (source == null) return@Page
        Text("Группа: ${source.groupName}")
        source.siteUrl?.let { url -> TextButton(onClick = { vm.openUrl(url) }) { Text("Сайт источника") } }
        if (!source.legalNotice.isNullOrBlank()) {
            Text(source.legalNotice, style = MaterialTheme.typography.bodySmall)
        }
        SwitchRow(
            "Показывать в ленте",
            vm.sourceShowInFeed(source),
            enabled = source.groupShowInFeed,
            onChange = remember(vm, source) { SourceShowInFeedAction(vm, source) },
        )
        SwitchRow("Push-уведомления", vm.sourcePushEnabled(source)) { vm.updateSourcePushEnabled(source, it) }
        SwitchRow("Уведомления в приложении", vm.sourceInAppNotifications(source.id)) {
            vm.saveSourceInAppNotifications(source.id, it)
        }
        val current = vm.sourceColorHex(source)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Цвет источника", Modifier.weight(1f))
            Box(Modifier.size(24.dp).clip(CircleShape).background(sourceColor(current)))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            SwatchColors.forEach { hex ->
                val selected = current.equals(hex, ignoreCase = true)
                Box(
                    Modifier.size(36.dp)
                        .clip(CircleShape)
                        .background(sourceColor(hex))
                        .then(if (selected) Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, CircleShape) else Modifier)
                        .clickable { vm.saveSourceColorOverride(source.id, hex) }
                        .semantics { contentDescription = hex },
                )
            }
        }
        TextButton(onClick = { vm.saveSourceColorOverride(source.id, null) }) { Text("Цвет по умолчанию") }
    }
}

@Composable
private fun NotificationsPage(vm: MainViewModel) {
    // Android 13 and later show notifications only with this permission, asked for as push is turned on.
    val askPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    Page("Уведомления", remember(vm) { ProfileBackRef(vm) }) {
        SwitchRow("Push-уведомления", vm.pushMasterEnabled) {
            if (it && Build.VERSION.SDK_INT >= 33) askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            vm.updatePushMasterEnabled(it)
        }
        if (vm.sessionState is SessionState.LoggedIn) {
            Text("Устройство зарегистрировано: ${yesNo(vm.pushDeviceRegistered)}")
            Text("Сервер рассылки настроен: ${yesNo(vm.pushServerConfigured)}")
            OutlinedButton(onClick = { vm.sendTestPush() }) { Text("Тестовое уведомление") }
        } else {
            Text("Настройки серверных уведомлений доступны после входа в аккаунт.")
        }
    }
}

private fun yesNo(value: Boolean) = if (value) "да" else "нет"

/** Tag switch labels repeat, so each row's contentDescription names its tag: "Показывать: Скидки". */
@Composable
private fun OfferSettingsPage(vm: MainViewModel) {
    Page("Настройки предложений", remember(vm) { ProfileBackAction(vm) }) {
        SwitchRow("Push о новых предложениях", vm.offersPushEnabled) { vm.updateOffersPushEnabled(it) }
        vm.offerTags.forEach { tag ->
            val shown = vm.offerTagShowEnabled(tag.code)
            Text(tag.title, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            SwitchRow("Показывать", shown, description = "Показывать: ${tag.title}") {
                vm.saveOfferTagShowEnabled(tag.code, it)
            }
            SwitchRow("Push", vm.offerTagPushEnabled(tag.code), enabled = shown, description = "Push: ${tag.title}") {
                vm.saveOfferTagPushEnabled(tag.code, it)
            }
        }
    }
}

@Composable
private fun UpdatesPage(vm: MainViewModel) {
    Page("Обновления", remember(vm) { ProfileBackRef(vm) }) {
        Text("Установлена версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        Button(onClick = remember(vm) { CheckForUpdatesRef(vm) }, enabled = !vm.updateBusy) {
            Text("Проверить обновления")
        }
        vm.updateManifest?.let { manifest ->
            if (manifest.versionCode > BuildConfig.VERSION_CODE) {
                Text("Доступна версия ${manifest.versionName}", fontWeight = FontWeight.Bold)
                if (manifest.notes.isNotBlank()) Text(manifest.notes)
                Button(onClick = remember(vm) { DownloadAndInstallUpdateRef(vm) }, enabled = !vm.updateBusy) {
                    Text("Скачать и установить")
                }
            } else {
                Text("Установлена последняя версия")
            }
        }
        SwitchRow("Проверять автоматически", vm.automaticUpdateChecks, onChange = remember(vm) { UpdateAutomaticUpdateChecksRef(vm) })
        val last = vm.lastUpdateCheckEpochMs
        val lastText = if (last == 0L) "ещё не было" else DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(last))
        Text("Последняя проверка: $lastText", style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun QuickBarPage(vm: MainViewModel) {
    Page("Нижняя панель", remember(vm) { ProfileBackRef(vm) }) {
        SwitchRow("Вкладка «Публикации»", vm.quickPublicationsEnabled, onChange = remember(vm) { UpdateQuickPublicationsEnabledRef(vm) })
        SwitchRow("Вкладка «Предложения»", vm.quickOffersEnabled, onChange = remember(vm) { UpdateQuickOffersEnabledRef(vm) })
        SwitchRow("Вкладка «Профиль»", vm.quickProfileEnabled, onChange = remember(vm) { UpdateQuickProfileEnabledRef(vm) })
        SwitchRow("Скрывать панель при прокрутке", vm.autoHideBottomBar, onChange = remember(vm) { UpdateAutoHideBottomBarRef(vm) })
    }
}

@Composable
private fun DocumentsPage(vm: MainViewModel) {
    Page("Документы", remember(vm) { DocumentsScreenProfileBack(vm) }) {
        val documents = vm.appInfo?.documents
        if (documents == null) Text("Загружаем документы…")
        documents?.forEach { doc ->
            Column(Modifier.fillMaxWidth().clickable { vm.openUrl(doc.url) }.padding(vertical = 8.dp)) {
                Text(doc.title, style = MaterialTheme.typography.titleMedium)
                Text("Версия ${doc.version}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun AboutPage(vm: MainViewModel) {
    Page("О приложении", remember(vm) { AboutScreenProfileBack(vm) }) {
        Text("LabInfo ${BuildConfig.VERSION_NAME}")
        val info = vm.appInfo ?: return@Page
        val operator = info.operator
        Text(operator.name, Modifier.padding(top = 8.dp), fontWeight = FontWeight.Bold)
        listOf(
            operator.fullName,
            "ИНН ${operator.inn}",
            "ОГРНИП ${operator.ogrnip}",
            listOf(operator.registeredAt, operator.registeringAuthority).filter { it.isNotBlank() }.joinToString(", "),
            operator.email,
            operator.phone,
            operator.website,
        ).filter { it.isNotBlank() }.forEach { Text(it) }
        Text(
            "Поддержка: " + listOf(info.supportEmail, info.supportPhone).filter { it.isNotBlank() }.joinToString(", "),
            Modifier.padding(top = 8.dp),
        )
    }
}

/** A scrollable page with [PageHeader] above [content]. */
@Composable
private fun Page(title: String?, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        PageHeader(title, onBack)
        content()
    }
}

/**
 * A page with [PageHeader] above a lazy list of [content], items [spacing] apart. The header stays
 * outside the list, so its back handler lives while the list scrolls.
 */
@Composable
internal fun ListPage(title: String, onBack: () -> Unit, spacing: Dp, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp, end = 16.dp)) {
        PageHeader(title, onBack)
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}

/** The "Назад" button, which the system back also triggers, then the [title] when there is one. */
@Composable
private fun PageHeader(title: String?, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    Column {
        TextButton(onClick = onBack) { Text("Назад") }
        if (title != null) Title(title)
    }
}

/** A page's bold headline. */
@Composable
internal fun Title(text: String) {
    Text(text, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
}

/**
 * A label and a switch; the whole row toggles, so a test can click or check it by its label.
 * [description] becomes the row's contentDescription, for labels that repeat on one page.
 */
@Composable
private fun SwitchRow(
    label: String,
    checked: Boolean,
    enabled: Boolean = true,
    description: String? = null,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth()
            .toggleable(checked, enabled = enabled, role = Role.Switch, onValueChange = onChange)
            .semantics { if (description != null) contentDescription = description }
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}
