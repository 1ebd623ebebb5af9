package com.gartavex.gartavex.activity

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp

import com.gartavex.gartavex.R
import com.gartavex.gartavex.ViewModels.DependentEditorViewModel
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.utils.DateFormatter
import com.gartavex.gartavex.utils.UN
import com.gartavex.gartavex.view.newui.ContentGroup
import com.gartavex.gartavex.view.newui.FormEditText
import com.gartavex.gartavex.view.newui.GartavexSupportPage
import com.gartavex.gartavex.view.newui.SubmitButton
import com.gartavex.gartavex.view.newui.SubmitButtonStyle
import com.gartavex.gartavex.view.newui.TableRow

@Composable
internal fun DependentEditorActivityLayout(
    viewModel: DependentEditorViewModel,
    onDirtyBack: () -> Unit,
    onSelect: (DependentEditorSelector) -> Unit,
    onSubmit: (DependentEditorSubmit) -> Unit
) {
    // These states are collected as Compose state, so every viewModel.update causes recomposition
    // and the callbacks below read the latest dependent.
    val canSave by viewModel.canSave.collectAsState()
    val dirty by viewModel.dirty.collectAsState()
    val dependent by viewModel.dependent.collectAsState()

    val citizenshipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), { result ->
        if(result.resultCode == Activity.RESULT_OK) {
            // Only a returned "ccode" replaces the citizenship; a cancelled pick or a result
            // without extras leaves the current value as it is.
            result.data?.extras?.getString("ccode")?.let { code ->
                viewModel.update(dependent.copy(citizenship = code))
            }
        }
    })
    // a missing code clears the dual citizenship
    val dualCitizenshipActivity = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), { result ->
        if(result.resultCode == Activity.RESULT_OK) {
            // A missing "ccode" still writes null here, clearing the dual citizenship, unlike the
            // citizenship launcher, which keeps the old value when no code comes back.
            viewModel.update(dependent.copy(dualCitizenship = result.data?.extras?.getString("ccode")))
        }
    })

    // The system back press is intercepted only while there are unsaved edits; when clean, back
    // falls through to the default handling.
    BackHandler(
        enabled = dirty,
        onBack = onDirtyBack
    )

    GartavexTheme {
        GartavexSupportPage(title = stringResource(R.string.label_dependent_details)) {
            Column(modifier = Modifier.padding(10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                ContentGroup {
                    // Each keystroke sends a full copy of the dependent to the view model, so the
                    // other fields must already be current in the collected state.
                    FormEditText(hint = "First Name", text = dependent.firstName?:"", singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), onValueChange = { viewModel.update(dependent.copy(firstName = it))} )
                    FormEditText(hint = "Last Name", text = dependent.lastName?:"", singleLine = true, keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), onValueChange = { viewModel.update(dependent.copy(lastName = it))} )
                    TableRow(title = stringResource(R.string.label_relationship), result = dependent.relationship, isEditable = true, isMissing = dependent.relationship == null, onClick = {
                        onSelect(DependentEditorSelector.RELATIONSHIP)
                    })
                    TableRow(title = stringResource(R.string.label_dob), result = DateFormatter.shared.formatShortDate(dependent.dob), isEditable = true, isMissing = dependent.dob == null, onClick = {
                        onSelect(DependentEditorSelector.DOB)
                    })
                    // A null citizenship is passed straight to the lookup; the row is marked
                    // missing from the raw code, not from whether a country name was found.
                    TableRow(title = stringResource(R.string.label_citizenship), result = dependent.citizenship.let {
                        val country = UN.shared.findByISO3166_2(it)
                        country?.name
                    }, isEditable = true, isMissing = dependent.citizenship == null, onClick = {
                        onSelect(DependentEditorSelector.CITIZENSHIP)
                    })
                    // The three states are kept apart: null shows no answer and flags the row
                    // missing, while true and false show "Yes" and "No".
                    TableRow(title = stringResource(R.string.label_willAccompany), result =  dependent.willAccompany?.let { if(it) "Yes" else "No"}, isEditable = true, isMissing = dependent.willAccompany == null, onClick = {
                        onSelect(DependentEditorSelector.WILLACCOMPANY)
                    })
                    TableRow(title = stringResource(R.string.label_permanentUSResident), result = dependent.permanentUSResident?.let { if(!it) "No" else "Yes"  }, isEditable = true, isMissing = dependent.permanentUSResident == null, onClick = {
                        onSelect(DependentEditorSelector.PERMANENTRESIDENT)
                    })
                    // Dual citizenship is optional, so this row sets no missing flag whatever its
                    // value.
                    TableRow(title = stringResource(R.string.label_dualCitizenship), result =  dependent.dualCitizenship.let {
                        val country = UN.shared.findByISO3166_2(it)
                        country?.name
                    }, isEditable = true, onClick = {
                        onSelect(DependentEditorSelector.DUALCITIZENSHIP)
                    })
                }

                Spacer(Modifier.height(16.dp))

                Row (
                    modifier = Modifier
                        .padding(horizontal = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Delete is shown only for a dependent that already exists; with it absent,
                    // Save takes the full row width through its weight.
                    if (!viewModel.isNew()) {
                        SubmitButton(R.string.button_delete, modifier = Modifier.weight(1f), style = SubmitButtonStyle.outline().danger(), onClick = {
                            onSubmit(DependentEditorSubmit.DELETE)
                        })
                    }
                    // Save stays disabled until the view model reports the form can be saved,
                    // independent of whether anything is dirty.
                    SubmitButton(R.string.button_save, modifier = Modifier.weight(1f), enabled = canSave, onClick = {
                        onSubmit(DependentEditorSubmit.SAVE)
                    })
                }
                Spacer(Modifier.height(25.dp))
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun DependentEditorPreview(@PreviewParameter(MockDependentEditorViewModel::class) viewModel: DependentEditorViewModel) {
    // The preview passes no-op callbacks, so back, selection and submit do nothing there.
    DependentEditorActivityLayout(viewModel, {}, {}, {})
}
