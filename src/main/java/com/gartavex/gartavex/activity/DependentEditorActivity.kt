/*
 * Hosts a form for editing one dependent. The activity takes a Dependent parcel from the
 * "dependent" extra, hands it to DependentEditorViewModel.start, and renders
 * DependentEditorActivityLayout, which collects the view model's dependent, dirty and canSave
 * flows. Row taps come back to the activity as DependentEditorSelector values and are handled
 * through dialogs or CitizenshipActivity; each pick copies the current dependent with one field
 * changed and passes it to viewModel.update, and the layout redraws from the flow. Button presses
 * come back as DependentEditorSubmit values: save and delete both finish with RESULT_OK, and the
 * caller tells them apart by a "dependent" parcel or a "delete" id extra.
 */
package com.gartavex.gartavex.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp
import com.gartavex.gartavex.R
import com.gartavex.gartavex.ViewModels.DependentEditorViewModel
import com.gartavex.gartavex.data.dependents.Dependent
import com.gartavex.gartavex.dialogs.DateOfBirthPickerDialog
import com.gartavex.gartavex.dialogs.PickerDialog
import com.gartavex.gartavex.themes.GartavexTheme
import com.gartavex.gartavex.utils.DateFormatter
import com.gartavex.gartavex.utils.GregorianDate
import com.gartavex.gartavex.utils.UN
import com.gartavex.gartavex.view.newui.ContentGroup
import com.gartavex.gartavex.view.newui.FormEditText
import com.gartavex.gartavex.view.newui.GartavexSupportPage
import com.gartavex.gartavex.view.newui.SubmitButton
import com.gartavex.gartavex.view.newui.SubmitButtonStyle
import com.gartavex.gartavex.view.newui.TableRow

class DependentEditorActivity : BaseActivity() {
    /**
     * Obtained through viewModels, so the instance survives configuration changes; it is the same
     * object the layout collects its flows from.
     */
    private val viewModel: DependentEditorViewModel by viewModels<DependentEditorViewModel>()

    /**
     * Both launchers are registered in onCreate before setContent; they are null until then and
     * are force-unwrapped when a citizenship row is tapped.
     */
    private var citizenshipPicker: ActivityResultLauncher<Intent>? = null
    private var dualCitizenshipPicker: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only an OK result carrying a "ccode" string changes citizenship; a cancel or a missing
        // code keeps the old value.
        citizenshipPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val value = viewModel.dependent.value
                var country = result.data?.extras?.getString("ccode")
                if (country != null) {
                    viewModel.update(value.copy(citizenship = country))
                }
            }
        }
        // Unlike the citizenship handler, any OK result is applied, so an OK without "ccode" sets
        // dualCitizenship to null.
        dualCitizenshipPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val value = viewModel.dependent.value
                var country = result.data?.extras?.getString("ccode")
                viewModel.update(value.copy(dualCitizenship = country))
            }
        }

        val extras = intent.extras
        // If there is no extras bundle or no "dependent" entry, null is passed to start.
        viewModel.start(extras?.getParcelable("dependent"))

        setContent {
            // The second argument is the dirty-back handler, passed by position; the layout hands
            // it to its BackHandler.
            DependentEditorActivityLayout(viewModel, {
                                                           onDirtyBack()
                                                           },
                onSelect = { item ->
                    when (item) {
                        DependentEditorSelector.RELATIONSHIP -> doSelectRelationship()
                        DependentEditorSelector.DOB -> doSelectDate()
                        DependentEditorSelector.WILLACCOMPANY -> doToggleWillAccompany()
                        DependentEditorSelector.PERMANENTRESIDENT -> doToggleUSResident()
                        DependentEditorSelector.CITIZENSHIP -> {
                            val value = viewModel.dependent.value
                            val bundle = Bundle()
                            // The current code, if any, is sent as "ccode" so the picker can start
                            // from it; with no code the extra is left out.
                            value.citizenship?.let { bundle.putString("ccode", it) }
                            val intent = Intent(this, CitizenshipActivity::class.java)
                            intent.putExtras(bundle)
                            citizenshipPicker!!.launch(intent)
                        }
                        DependentEditorSelector.DUALCITIZENSHIP -> {
                            val value = viewModel.dependent.value
                            val bundle = Bundle()
                            value.dualCitizenship?.let {bundle.putString("ccode", it)}
                            // The "dual" flag is the only difference from the citizenship launch,
                            // and the result goes to dualCitizenshipPicker instead.
                            bundle.putBoolean("dual", true)
                            val intent = Intent(this, CitizenshipActivity::class.java)
                            intent.putExtras(bundle)
                            dualCitizenshipPicker!!.launch(intent)
                        }
                    }
                },
                onSubmit = { item ->
                    when (item) {
                        DependentEditorSubmit.SAVE -> doSave()
                        DependentEditorSubmit.DELETE -> doDelete()
                    }
                }
            )
        }
    }

    /**
     * Returns the whole edited dependent to the caller under "dependent"; the Save button that
     * leads here is enabled only while canSave is true.
     */
    private fun doSave() {
        val value = viewModel.dependent.value

        val bundle = Bundle()
        bundle.putParcelable("dependent", value)

        val intent = Intent()
        intent.putExtras(bundle)

        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Reached only while dirty is true, because the layout's BackHandler is disabled otherwise and
     * the default back handling runs. Close finishes without setting a result; Cancel or an
     * outside tap only dismisses the dialog, leaving the edits in place.
     */
    private fun onDirtyBack() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.title_contents_dirty)
        alertDialog.setMessage(R.string.message_contents_dirty)
        alertDialog.setPositiveButton(R.string.button_close) { _, _ ->
            finish()
        }
        alertDialog.setCancelable(true)
        alertDialog.setNegativeButton(R.string.button_cancel) { di, _ ->
        }
        alertDialog.show()
    }

    /**
     * Asks for confirmation first; only the Delete button goes on to doDeleteInternal.
     */
    private fun doDelete() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle(R.string.title_delete_dependent)
        alertDialog.setPositiveButton(R.string.button_delete) { _, _ ->
            doDeleteInternal()
        }
        alertDialog.setCancelable(true)
        alertDialog.setNegativeButton(R.string.button_cancel) { di, _ ->
        }
        alertDialog.show()
    }

    /**
     * Reports deletion as the dependent's id under "delete" instead of a "dependent" parcel, with
     * the same RESULT_OK code as a save.
     */
    private fun doDeleteInternal() {
        val value = viewModel.dependent.value

        val bundle = Bundle()
        bundle.putInt("delete", value.id)

        val intent = Intent()
        intent.putExtras(bundle)

        setResult(RESULT_OK, intent)
        finish()
    }

    private fun doSelectDate() {
        val value = viewModel.dependent.value

        // The current date of birth, null included, is passed in, and the picked date is copied
        // into the snapshot taken when the dialog opened.
        DateOfBirthPickerDialog(this, value.dob) { date: GregorianDate ->
            viewModel.update(value.copy(dob = date))
        }.show()
    }

    private fun doSelectRelationship() {
        val value = viewModel.dependent.value

        val relationships = arrayOf("Child", "Spouse", "Partner", "Brother", "Sister", "Parent", "Grandparent", "Other")

        // Defaults to the last entry, Other, so a null or unknown relationship preselects it; the
        // loop checks the other seven. Example: "Spouse" matches at index 1, so the picker opens
        // on Spouse.
        var selected = relationships.size - 1 // Other
        for (s in 0..6) {
            // String equals is case-sensitive, so "child" would not match "Child" and would fall
            // back to Other.
            if (relationships[s].equals(value.relationship)) {
                selected = s
                break
            }
        }

        PickerDialog(this,
                    R.string.label_select_relationship,
                    relationships,
                    selected,
                    { s: Int ->
                  viewModel.update(value.copy(relationship = relationships[s]))
            }).show()
    }

    /**
     * Shared by every setYesNo call; it holds the choice in the open yes/no dialog until OK reads
     * it.
     */
    private var tempValue: Boolean = false

    /**
     * Shows a single-choice Yes/No dialog preselected from value and passes the chosen Boolean to
     * finish only on OK. Example: value true preselects index 0 (Yes); tapping No sets tempValue
     * to false, and OK then calls finish(false).
     */
    private fun setYesNo(title: String, value: Boolean, finish: (Boolean) -> Unit) {
        val items = arrayOf("Yes", "No")
        // Reset on each call so that pressing OK without tapping a choice returns the starting
        // value.
        tempValue = value
        val location = if (value) 0 else 1
        val alertDialog: AlertDialog.Builder = AlertDialog.Builder(this)
        alertDialog.setTitle(title)
        alertDialog.setSingleChoiceItems(items, location) { dialog, item ->
            tempValue = item == 0
        }
        alertDialog.setPositiveButton(R.string.button_ok) { di, _ ->
            finish(tempValue)
            di.dismiss()
        }
        alertDialog.setNegativeButton(R.string.button_cancel) { di, _ ->
            di.dismiss()
        }
        alertDialog.show()
    }

    private fun doToggleWillAccompany() {
        val value = viewModel.dependent.value
        // A null willAccompany opens with No preselected but stays null unless OK is pressed.
        setYesNo("Will Accompany", value.willAccompany ?: false) { result ->
            viewModel.update(value.copy(willAccompany = result))
        }
    }

    private fun doToggleUSResident() {
        val value = viewModel.dependent.value
        setYesNo("Permanent US Resident", value.permanentUSResident ?: false) { result ->
            viewModel.update(value.copy(permanentUSResident = result))
        }
    }
}

/**
 * Every field edit calls viewModel.update with a copy of the collected dependent, and the next
 * emission recomposes the rows with the new values. Row taps and button presses are not handled
 * here; they are passed out through onSelect and onSubmit.
 */
@Composable
internal fun DependentEditorActivityLayout(
    viewModel: DependentEditorViewModel,
    onDirtyBack: () -> Unit,
    onSelect: (DependentEditorSelector) -> Unit,
    onSubmit: (DependentEditorSubmit) -> Unit
) {
    val canSave by viewModel.canSave.collectAsState()
    val dirty by viewModel.dirty.collectAsState()
    val dependent by viewModel.dependent.collectAsState()

    // Ignores an OK result that carries no "ccode" string.
    val citizenshipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), { result ->
        if(result.resultCode == Activity.RESULT_OK) {
            result.data?.extras?.getString("ccode")?.let { code ->
                viewModel.update(dependent.copy(citizenship = code))
            }
        }
    })
    // a missing code clears the dual citizenship
    val dualCitizenshipLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult(), { result ->
        if(result.resultCode == Activity.RESULT_OK) {
            viewModel.update(dependent.copy(dualCitizenship = result.data?.extras?.getString("ccode")))
        }
    })

    // Intercepts back only while dirty and routes it to onDirtyBack; while clean, the press goes
    // to the next handler.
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
                    // A null name is shown as empty text, and each keystroke writes the new text
                    // back through update.
                    FormEditText(label = "First Name", value = dependent.firstName?:"", keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), onTextChanged = { viewModel.update(dependent.copy(firstName = it))} )
                    FormEditText(label = "Last Name", value = dependent.lastName?:"", keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Words), onTextChanged = { viewModel.update(dependent.copy(lastName = it))} )
                    // Rows whose value is null get the dot; the dual citizenship row below never
                    // sets one.
                    TableRow(title = stringResource(R.string.label_relationship), detailText = dependent.relationship, showDisclosure = true, showDot = dependent.relationship == null, onClick = {
                        onSelect(DependentEditorSelector.RELATIONSHIP)
                    })
                    TableRow(title = stringResource(R.string.label_dob), detailText = DateFormatter.shared.formatShortDate(dependent.dob), showDisclosure = true, showDot = dependent.dob == null, onClick = {
                        onSelect(DependentEditorSelector.DOB)
                    })
                    // The stored code, possibly null, is looked up with findByISO3166_2 and the
                    // country's name is shown; a code with no match passes null as the detail
                    // text.
                    TableRow(title = stringResource(R.string.label_citizenship), detailText = dependent.citizenship.let {
                        val country = UN.getShared().findByISO3166_2(it)
                        country?.name
                    }, showDisclosure = true, showDot = dependent.citizenship == null, onClick = {
                        onSelect(DependentEditorSelector.CITIZENSHIP)
                    })
                    // A null answer passes null detail text plus the dot; true and false map to
                    // Yes and No.
                    TableRow(title = stringResource(R.string.label_willAccompany), detailText =  dependent.willAccompany?.let { if(it) "Yes" else "No"}, showDisclosure = true, showDot = dependent.willAccompany == null, onClick = {
                        onSelect(DependentEditorSelector.WILLACCOMPANY)
                    })
                    TableRow(title = stringResource(R.string.label_permanentUSResident), detailText = dependent.permanentUSResident?.let { if(!it) "No" else "Yes"  }, showDisclosure = true, showDot = dependent.permanentUSResident == null, onClick = {
                        onSelect(DependentEditorSelector.PERMANENTRESIDENT)
                    })
                    TableRow(title = stringResource(R.string.label_dualCitizenship), detailText =  dependent.dualCitizenship.let {
                        val country = UN.getShared().findByISO3166_2(it)
                        country?.name
                    }, showDisclosure = true, onClick = {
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
                    // Delete is offered only when isNew() is false; for a new dependent Save is
                    // the only weighted child and takes the full row width.
                    if (!viewModel.isNew()) {
                        SubmitButton(R.string.button_delete, modifier = Modifier.weight(1f), style = SubmitButtonStyle.outline().danger(), onClick = {
                            onSubmit(DependentEditorSubmit.DELETE)
                        })
                    }
                    // Enabled only while canSave is true; the press ends in doSave, which returns
                    // the current value as it stands.
                    SubmitButton(R.string.button_save, modifier = Modifier.weight(1f), enabled = canSave, onClick = {
                        onSubmit(DependentEditorSubmit.SAVE)
                    })
                }
                Spacer(Modifier.height(25.dp))
            }
        }
    }
}

/**
 * Renders the layout with the view model from MockDependentEditorViewModel and no-op callbacks, so
 * taps do nothing in the preview.
 */
@Preview(showBackground = true)
@Composable
fun DependentEditorPreview(@PreviewParameter(MockDependentEditorViewModel::class) viewModel: DependentEditorViewModel) {
    DependentEditorActivityLayout(viewModel, {}, {}, {})
}
