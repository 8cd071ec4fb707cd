/*
 * Renders the logged-out flow. AuthScreens picks one step from vm.authScreen, and every step emits
 * its children straight into one scrolling, padded column. Each step keeps its inputs in saveable
 * local state and hands them to a MainViewModel call on click, with action buttons disabled while
 * vm.authBusy is set. Moving between steps goes through callback objects remembered per vm. The
 * e-mail state is passed to Login, Register and ResetRequest, so an address typed in one step
 * appears in the others. Verify and ResetConfirm show vm.pendingEmail instead.
 */
package ru.syritix.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import ru.syritix.app.AuthScreen
import ru.syritix.app.MainViewModel

/**
 * The sign-in flow shown while logged out: the step comes from `vm.authScreen`.
 * The e-mail is kept across steps so that login and password reset share it.
 */
@Composable
internal fun AuthScreens(vm: MainViewModel) {
    // Held here rather than inside a step, so changing step keeps the address; rememberSaveable
    // also keeps it through configuration changes.
    val email = rememberSaveable { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Only the step composables change; the column's scroll, 24 dp padding and 12 dp spacing
        // apply to whichever step is shown.
        when (vm.authScreen) {
            AuthScreen.WELCOME -> Welcome(vm)
            AuthScreen.LOGIN -> Login(vm, email)
            AuthScreen.REGISTER -> Register(vm, email)
            AuthScreen.VERIFY -> Verify(vm)
            AuthScreen.RESET_REQUEST -> ResetRequest(vm, email)
            AuthScreen.RESET_CONFIRM -> ResetConfirm(vm)
        }
    }
}

/** A single-line text field; [secret] hides the input as a password. */
@Composable
private fun Field(label: String, state: MutableState<String>, secret: Boolean = false) {
    // Every keystroke is written back unchanged, so the view model receives values exactly as
    // typed, spaces included.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

/** A checkbox whose whole row, text included, toggles it. */
@Composable
private fun CheckRow(text: String, state: MutableState<Boolean>) {
    // The row carries the toggle and the Checkbox has no click handler. A tap anywhere flips the
    // value once, and accessibility sees one checkbox with its text.
    Row(
        Modifier.fillMaxWidth().toggleable(state.value, role = Role.Checkbox) { state.value = it },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = state.value, onCheckedChange = null)
        Text(text, Modifier.padding(start = 8.dp))
    }
}

/**
 * Offers three ways on; each onClick object is remembered with vm as key, so recomposition reuses
 * the same instance while vm stays the same.
 */
@Composable
private fun Welcome(vm: MainViewModel) {
    Title("LabInfo")
    Text("Новости лабораторий в одном приложении: лента новостей, публикации и предложения.")
    Button(onClick = remember(vm) { WelcomeAuthShowLoginRef(vm) }, Modifier.fillMaxWidth()) { Text("Войти") }
    OutlinedButton(onClick = remember(vm) { ShowRegisterRef(vm) }, Modifier.fillMaxWidth()) { Text("Регистрация") }
    TextButton(onClick = remember(vm) { ContinueAsGuestRef(vm) }, Modifier.fillMaxWidth()) {
        Text("Продолжить без входа")
    }
}

@Composable
private fun Login(vm: MainViewModel, email: MutableState<String>) {
    // The password lives only in this step, so it is lost on leaving Login while the shared e-mail
    // stays.
    val password = rememberSaveable { mutableStateOf("") }
    Title("Вход")
    Field("E-mail", email)
    Field("Пароль", password, secret = true)
    // The lambda reads both states when clicked, so the latest typed values are sent.
    Button(
        onClick = { vm.login(email.value, password.value) },
        enabled = !vm.authBusy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Войти") }
    TextButton(onClick = remember(vm) { IdentityLoginShowResetRequest(vm) }) { Text("Забыли пароль?") }
    TextButton(onClick = remember(vm) { IdentityLoginShowWelcome(vm) }) { Text("Назад") }
}

@Composable
private fun Register(vm: MainViewModel, email: MutableState<String>) {
    val password = rememberSaveable { mutableStateOf("") }
    val name = rememberSaveable { mutableStateOf("") }
    // The three consents start unchecked and are passed as they stand; the button's enabled state
    // depends only on vm.authBusy, not on these boxes.
    val bundle = rememberSaveable { mutableStateOf(false) }
    val pdn = rememberSaveable { mutableStateOf(false) }
    val marketing = rememberSaveable { mutableStateOf(false) }
    Title("Регистрация")
    Field("E-mail", email)
    Field("Пароль", password, secret = true)
    Field("Имя", name)
    CheckRow("Принимаю пользовательское соглашение", bundle)
    CheckRow("Согласен на обработку персональных данных", pdn)
    CheckRow("Согласен получать рекламные рассылки", marketing)
    Button(
        onClick = { vm.register(email.value, password.value, name.value, bundle.value, pdn.value, marketing.value) },
        enabled = !vm.authBusy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Зарегистрироваться") }
    // Back from registration leads to the welcome step, not to login.
    TextButton(onClick = remember(vm) { ShowWelcomeAction(vm) }) { Text("Назад") }
}

@Composable
private fun Verify(vm: MainViewModel) {
    // The code is sent exactly as typed, with no trimming or length check here.
    val code = rememberSaveable { mutableStateOf("") }
    Title("Проверка почты")
    Text("Мы отправили код на ${vm.pendingEmail}")
    Field("Код из письма", code)
    Button(onClick = { vm.verifyEmail(code.value) }, enabled = !vm.authBusy, modifier = Modifier.fillMaxWidth()) {
        Text("Подтвердить")
    }
    // Resending is blocked while a request runs, in the same way as confirming.
    TextButton(onClick = remember(vm) { ResendVerificationRef(vm) }, enabled = !vm.authBusy) {
        Text("Отправить код ещё раз")
    }
    // Leaves verification for the login step.
    TextButton(onClick = remember(vm) { VerifyEmailShowLoginRef(vm) }) { Text("Ко входу") }
}

@Composable
private fun ResetRequest(vm: MainViewModel, email: MutableState<String>) {
    Title("Сброс пароля")
    Field("E-mail", email)
    Button(
        onClick = { vm.requestPasswordReset(email.value) },
        enabled = !vm.authBusy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Получить код") }
    // Returns to login; the shared e-mail keeps what was typed here.
    TextButton(onClick = remember(vm) { ResetRequestShowLoginAction(vm) }) { Text("Ко входу") }
}

@Composable
private fun ResetConfirm(vm: MainViewModel) {
    // The code and the new password both reset when this step leaves the composition.
    val code = rememberSaveable { mutableStateOf("") }
    val password = rememberSaveable { mutableStateOf("") }
    Title("Смена пароля")
    Text("Введите код, отправленный на ${vm.pendingEmail}, и придумайте новый пароль.")
    Field("Код из письма", code)
    Field("Новый пароль", password, secret = true)
    Button(
        onClick = { vm.confirmPasswordReset(code.value, password.value) },
        enabled = !vm.authBusy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Сменить пароль") }
    TextButton(onClick = remember(vm) { ResetConfirmShowLoginAction(vm) }) { Text("Ко входу") }
}
