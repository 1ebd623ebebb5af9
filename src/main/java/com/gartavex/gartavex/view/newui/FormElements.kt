/*
 * Two Compose form rows, a plain text field and a phone field, are each drawn as a label, an
 * optional mandatory dot, the input and an optional separator via hr(). Both are controlled from
 * outside: the caller holds the text and receives each edit through onTextChanged. FormEditText
 * keeps its own validity flag to decide whether the dot shows. FormEditPhoneNumber wraps the
 * PhoneNumberEditor view and routes its country-code button through an activity result launcher,
 * so the picked prefix is written back into that same view.
 */
package com.gartavex.gartavex.view.newui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.gartavex.gartavex.activity.CountryCodeActivity
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.themes.gartavexColors
import com.gartavex.gartavex.view.phonenumber.PhoneNumberEditor

@Composable
fun FormEditText(
    modifier: Modifier = Modifier,
    label: String,
    value: String = "",
    showSeparator: Boolean = true,
    required: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    validator: (String) -> Boolean = { true },
    isValid: (Boolean) -> Unit = {},
    onTextChanged: (String) -> Unit
) {

    // The flag is seeded once from the first value. Because remember has no key, a new value or
    // validator from the caller does not rerun this, and the flag changes only inside
    // onValueChange below.
    val valid = remember { mutableStateOf(validator(value)) }
    // The dot shows only for required fields that are empty or failed the last check. For example,
    // with a validator that needs two characters, typing "a" sets valid to false and shows the
    // dot, and typing "ab" hides it.
    val showMandatoryDot = required && (value.isEmpty() || !valid.value)
    Column(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            if (showMandatoryDot) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .size(8.dp)
                        .background(
                            color = MaterialTheme.gartavexColors.gartavexDotColor,
                            shape = CircleShape
                        )
                )
            }
        }
        // onValueChange reports the text first, then recomputes validity and passes it to isValid
        // on every keystroke, so the caller always gets both in that order.
        BasicTextField(
            value = value,
            onValueChange = {
                onTextChanged(it)
                valid.value = if (required) {
                    // Non-required fields skip the validator and count as valid, so isValid always
                    // receives true for them.
                    validator(it)
                } else {
                    true
                }
                isValid(valid.value)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .height(40.dp),
            textStyle = MaterialTheme.typography.bodyMedium,
            singleLine = true,
            keyboardOptions = keyboardOptions,
            decorationBox = { innerTextField ->
                Box(contentAlignment = Alignment.CenterStart) {
                    innerTextField()
                }
            }
        )
        if (showSeparator) {
            hr()
        }
    }
}

@Composable
fun FormEditPhoneNumber(
    modifier: Modifier = Modifier,
    label: String,
    value: String = "",
    showSeparator: Boolean = true,
    required: Boolean = false,
    onDone: (() -> Unit)? = null,
    onTextChanged: (String) -> Unit
) {
    val context = LocalContext.current
    // Unlike FormEditText there is no validator here, so the dot depends only on the text being
    // empty.
    val showMandatoryDot = required && value.isEmpty()
    // This holds the view built by the factory, so the launcher callback, which is registered
    // before the view exists, can reach it. It stays null until the factory has run.
    val phoneNumberEditor = remember { mutableStateOf<PhoneNumberEditor?>(null) }
    val countryCodeActivityResult =
        rememberLauncherForActivityResult(contract = ActivityResultContracts.StartActivityForResult()) {
            // A cancelled pick or a missing extra leaves the current prefix unchanged.
            if (it.resultCode == Activity.RESULT_OK) {
                // The country picker returns the chosen prefix in the "prefix" extra
                val countryCode = it.data?.extras?.getString("prefix")
                if (countryCode != null) {
                    phoneNumberEditor.value?.countryPrefix = countryCode
                }
            }
        }

    Column(
        modifier = modifier
            .padding(horizontal = 16.dp)
            .padding(top = 8.dp)
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = label,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface
            )
            if (showMandatoryDot) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .size(8.dp)
                        .background(
                            color = MaterialTheme.gartavexColors.gartavexDotColor,
                            shape = CircleShape
                        )
                )
            }
        }
        // The factory runs once per view instance, so value only seeds the editor. After that,
        // text comes from the view itself through the change listener rather than from
        // recomposition.
        AndroidView(
            factory = { viewContext ->
                PhoneNumberEditor(viewContext).apply {
                    phoneNumberEditor.value = this
                    setPhoneNumber(value)
                    setOnPhoneNumberChanged {
                        onTextChanged(it)
                    }
                    // The done listener is attached only when a callback is given.
                    onDone?.let { onDone ->
                        setOnPhoneEditorDone {
                            onDone()
                        }
                    }
                    // The country button starts CountryCodeActivity with the editor's current
                    // prefix under the "phone" extra, and the result comes back through the
                    // launcher above.
                    setCountryCodeResponder {
                        val i = Intent(context, CountryCodeActivity::class.java)
                        val bundle = Bundle()
                        bundle.putString("phone", countryPrefix)
                        i.putExtras(bundle)
                        countryCodeActivityResult.launch(i)
                    }
                }
            }, modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp)
                .height(40.dp)
        )
        if (showSeparator) {
            hr()
        }
    }
}

@Preview
@Composable
fun FormElementsPreview() {
    // State is hoisted here so the preview fields behave as controlled inputs that redraw with
    // each edit.
    var textValue by remember { mutableStateOf("") }
    var phoneValue by remember { mutableStateOf("") }
    GartavexTheme {
        Column {
            FormEditText(
                modifier = Modifier.fillMaxWidth(),
                label = "First Name",
                value = textValue,
                required = true,
                onTextChanged = {
                    textValue = it
                }
            )
            FormEditPhoneNumber(
                modifier = Modifier.fillMaxWidth(),
                label = "Phone",
                value = phoneValue,
                required = true,
                onTextChanged = {
                    phoneValue = it
                }
            )
        }
    }
}
