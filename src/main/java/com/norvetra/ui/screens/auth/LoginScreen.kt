package com.norvetra.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.norvetra.NorveTraApplication
import com.norvetra.R
import com.norvetra.data.remote.api.AuthApi
import com.norvetra.data.remote.api.AuthResult
import com.norvetra.stub.signin.GoogleSignInStub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Email sign-in and sign-up against the sync server's auth API, or Google sign-in; a success saves
 * the session and calls [onLoginSuccess]. [onAnonymous] goes on without an account.
 */
@Composable
fun LoginScreen(onLoginSuccess: () -> Unit, onAnonymous: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as NorveTraApplication
    val scope = rememberCoroutineScope()
    var signUp by remember { mutableStateOf(false) }
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    fun authenticate(call: suspend AuthApi.() -> AuthResult) {
        busy = true
        error = null
        // On the main thread, where the session is handed on and navigation runs, whatever thread
        // the network call resumes on.
        scope.launch(Dispatchers.Main) {
            val api = withContext(Dispatchers.IO) { AuthApi(app.authManager.getServerUrl()) }
            when (val result = api.call()) {
                is AuthResult.Success -> {
                    app.authManager.saveSession(result.sessionToken, result.userName, result.userEmail)
                    // The API client was built for the former credentials.
                    app.apiClient.invalidate()
                    onLoginSuccess()
                }
                is AuthResult.Error -> error = result.message
            }
            busy = false
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(if (signUp) R.string.auth_create_account_button else R.string.auth_sign_in_title),
            style = MaterialTheme.typography.headlineMedium,
        )
        if (signUp) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.auth_name_label)) }, singleLine = true)
        }
        OutlinedTextField(
            email, { email = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.auth_email_label)) }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.auth_password_label)) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = {
                if (signUp) authenticate { signUpEmail(email.trim(), password, name.trim()) }
                else authenticate { signInEmail(email.trim(), password) }
            },
            enabled = !busy && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(if (signUp) R.string.auth_create_account_button else R.string.auth_sign_in_button))
        }
        TextButton(onClick = { signUp = !signUp; error = null }) {
            Text(stringResource(if (signUp) R.string.auth_already_have_account else R.string.auth_create_account_button))
        }
        Text(stringResource(R.string.auth_or_divider), color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedButton(
            onClick = { authenticate { signInGoogle(GoogleSignInStub.idToken(context)) } },
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.auth_continue_with_google))
        }
        TextButton(onClick = onAnonymous, enabled = !busy) {
            Text(stringResource(R.string.auth_continue_with_api_key))
        }
    }
}
