package ru.syritix.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.syritix.app.MainViewModel
import ru.syritix.app.SessionState

/**
 * Profile → Support: the request form and the user's tickets, or the thread of the open ticket.
 * The form state is kept above the branch so that opening a ticket does not lose a draft.
 */
@Composable
internal fun SupportScreen(vm: MainViewModel) {
    var category by rememberSaveable { mutableStateOf<String?>(null) }
    var subject by rememberSaveable { mutableStateOf("") }
    var text by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var diagnostics by rememberSaveable { mutableStateOf(false) }
    // A newly accepted request empties the fields it used.
    LaunchedEffect(vm.supportLastTicketId) {
        if (vm.supportLastTicketId != null) {
            subject = ""
            text = ""
        }
    }
    if (vm.supportSelectedTicketId != null) {
        SupportThread(vm)
        return
    }
    val onBack = remember(vm) { ProfileBackRef(vm) }
    val categories = vm.appInfo?.supportCategories.orEmpty()
    // Nothing chosen yet (or the choice vanished): the first category is preselected.
    val selected = category?.takeIf { c -> categories.any { it.code == c } } ?: categories.firstOrNull()?.code
    val tickets = vm.supportTickets
    ListPage("Поддержка", onBack, 12.dp) {
        vm.supportLastTicketId?.let { id ->
            item {
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Обращение $id принято", style = MaterialTheme.typography.titleMedium)
                        TextButton(onClick = remember(vm) { ClearSupportConfirmation(vm) }) { Text("Готово") }
                    }
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Категория", style = MaterialTheme.typography.titleSmall)
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
                    categories.forEach { c ->
                        FilterChip(
                            selected = c.code == selected,
                            onClick = { category = c.code },
                            label = { Text(c.title) },
                        )
                    }
                }
                OutlinedTextField(subject, { subject = it }, Modifier.fillMaxWidth(), label = { Text("Тема") })
                OutlinedTextField(
                    text, { text = it }, Modifier.fillMaxWidth(),
                    label = { Text("Текст обращения") }, minLines = 3,
                )
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("E-mail для ответа") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(diagnostics, { diagnostics = it })
                    Text("Приложить диагностику")
                }
                // Empty fields are not checked here: the server refuses them with its own message.
                Button(
                    onClick = { vm.submitSupport(selected.orEmpty(), subject, text, email, diagnostics) },
                    enabled = !vm.supportBusy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Отправить обращение") }
            }
        }
        if (vm.sessionState is SessionState.LoggedIn) {
            item { Text("Мои обращения", style = MaterialTheme.typography.titleMedium) }
            items(
                count = tickets.size,
                key = SupportScreenItemKey({ _, t -> t.publicId }, tickets),
                contentType = SupportScreenItemContentType(tickets),
            ) { index -> SupportScreenTicketItem(tickets, vm).invoke(this, index) }
            if (tickets.isEmpty()) item { Text("Обращений пока нет") }
        } else {
            item { Text("История обращений доступна после входа в аккаунт") }
        }
    }
}

/** The open ticket's messages and a reply field; a progress indicator until the detail loads. */
@Composable
private fun SupportThread(vm: MainViewModel) {
    val onClose = remember(vm) { { vm.closeSupportTicket() } }
    BackHandler(onBack = onClose)
    var reply by rememberSaveable { mutableStateOf("") }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        TextButton(onClick = onClose) { Text("К обращениям") }
        val detail = vm.supportTicketDetail
        if (detail == null) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
            return@Column
        }
        Text(detail.subject, style = MaterialTheme.typography.titleLarge)
        Text(supportStatusTitle(detail.status), style = MaterialTheme.typography.labelMedium)
        val messages = detail.messages
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(
                count = messages.size,
                key = SupportThreadItemKey({ _, m -> m.id }, messages),
                contentType = SupportThreadItemContentType(messages),
            ) { index -> SupportThreadMessageItem(messages).invoke(this, index) }
        }
        OutlinedTextField(reply, { reply = it }, Modifier.fillMaxWidth(), label = { Text("Ваш ответ") })
        Button(
            onClick = {
                vm.sendSupportReply(reply)
                reply = ""
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Отправить ответ") }
    }
}
