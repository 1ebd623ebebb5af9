package com.gartavex.gartavex.activity

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.gartavex.gartavex.Configuration
import com.gartavex.gartavex.R
import com.gartavex.gartavex.ViewModels.WelcomeViewModel
import com.gartavex.gartavex.authentication.GartavexAccountAuthenticator
import com.gartavex.gartavex.data.PageDataRecord
import com.gartavex.gartavex.network.UIResponse
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.utils.URLDispatcher
import com.gartavex.gartavex.view.newui.ActionCardView
import com.gartavex.gartavex.view.newui.GartavexVersion
import com.gartavex.gartavex.view.newui.SubmitButton

/**
 * The default showLoggingIn is a fresh state created on every call and not remembered, so callers
 * that need the flag to persist must pass their own. onTest, when given, adds a small test button
 * under the version.
 */
@Composable
fun WelcomeActivityLayout(
    model: WelcomeViewModel,
    showLoggingIn: MutableState<Boolean> = mutableStateOf(false),
    onLogin: (() -> Unit)? = null,
    onTest: (() -> Unit)? = null,
    onItemClick: (PageDataRecord) -> Unit,
) {
    val contents by model.data.collectAsState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Scaffold(
            bottomBar = {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    SubmitButton(
                        text = R.string.button_login,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        enabled = !showLoggingIn.value,
                        onClick = { onLogin?.invoke() }
                    )

                    // Spacing between the button and the version text
                    Spacer(modifier = Modifier.height(16.dp))

                    GartavexVersion(modifier = Modifier.padding(bottom = 5.dp))

                    onTest?.let { TextButton(onClick = it, content = testButtonLabel) }
                }
            }
        ) { insets ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(insets)
                    .padding(horizontal = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                item {
                    HeaderView()
                }
                // Falls back to true when no shared configuration exists, so cards get the
                // Gartavex logo styling by default.
                val bordered = Configuration.shared?.isGartavexApp ?: true
                val list = contents
                // Only a Success state produces cards; any other state leaves the list with just
                // the header.
                if (list is UIResponse.Success) {
                    items(list.data.size) { index ->
                        val item = list.data[index]
                        ActionCardView(
                            modifier = Modifier.clickable {
                                onItemClick(item)
                            },
                            title = item.title,
                            caption = item.caption ?: "",
                            imageURL = item.imageUrl,
                            bordered = bordered
                        )
                    }
                }
            }
        }
        // The spinner is drawn after the Scaffold inside the centred Box, so it overlays the
        // screen; it shows while logging in and also while the data state is Empty.
        if (showLoggingIn.value || contents is UIResponse.Empty) {
            CircularProgressIndicator()
        }
    }
}

@Preview(name = "Welcome Activity Light")
@Composable
fun WelcomeActivityPreview() {
    GartavexTheme {
        // The trailing lambda is onItemClick; card taps do nothing in the preview.
        WelcomeActivityLayout(model = previewModel(), onLogin = {}, onTest = null) {}
    }
}

/**
 * Landing screen for a user with no account on the device: today's cards, each opening its link,
 * and a login button. Login adds an account through AccountManager, whose authenticator runs the
 * sign-in, then continues with that account like the splash screen does.
 */
class WelcomeActivity : BaseAccountActivity() {
    private val viewModel: WelcomeViewModel by viewModels()
    private val showLoggingIn = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connectErrorHandler(viewModel)

        setContent {
            GartavexTheme {
                WelcomeActivityLayout(
                    model = viewModel,
                    showLoggingIn = showLoggingIn,
                    onLogin = { doLogin() }
                ) { item -> openItem(item) }
            }
        }
        viewModel.runNetworkRequest()
    }

    private fun doLogin() {
        showLoggingIn.value = true
        val accountManager = AccountManager.get(this)
        // With an activity given, AccountManager starts the authenticator's sign-in screen itself;
        // the future then holds the name and type of the added account.
        accountManager.addAccount(GartavexAccountAuthenticator.ACCOUNT_TYPE, GartavexAccountAuthenticator.TOKEN_TYPE, null, null, this, { future ->
            val account = try {
                val result = future.result
                Account(result.getString(AccountManager.KEY_ACCOUNT_NAME)!!, result.getString(AccountManager.KEY_ACCOUNT_TYPE)!!)
            } catch (e: Exception) {
                // Cancelled or failed sign-in: the user stays here and can try again.
                null
            }
            if (account == null) {
                showLoggingIn.value = false
            } else {
                handleAccountLogin(accountManager, account, false)
            }
        }, Handler(Looper.getMainLooper()))
    }

    private fun openItem(item: PageDataRecord) {
        item.link?.let { URLDispatcher.shared.openURL(it, this) }
    }

    override fun bounceToLogin() {
        showLoggingIn.value = false
    }

    override fun restartLoginTask() {
        showLoggingIn.value = false
    }
}
