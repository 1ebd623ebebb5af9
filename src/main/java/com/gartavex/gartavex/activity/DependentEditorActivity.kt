package com.gartavex.gartavex.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.gartavex.gartavex.R
import com.gartavex.gartavex.ViewModels.DependentEditorViewModel
import com.gartavex.gartavex.data.dependents.Dependent
import com.gartavex.gartavex.dialogs.DateOfBirthPickerDialog
import com.gartavex.gartavex.dialogs.PickerDialog
import com.gartavex.gartavex.utils.GregorianDate

/**
 * Edits one dependent and returns it to the caller as an activity result: "dependent" as a
 * parcelable on save, or "delete" with the id on delete.
 */
class DependentEditorActivity : BaseActivity() {
    private val viewModel: DependentEditorViewModel by viewModels<DependentEditorViewModel>()

    private var citizenshipPicker: ActivityResultLauncher<Intent>? = null
    private var dualCitizenshipPicker: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launchers must be registered in onCreate, before the activity is started; registering
        // later throws. The !! in the click handlers relies on this.
        citizenshipPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val value = viewModel.dependent.value
                var country = result.data?.extras?.getString("ccode")
                if (country != null) {
                    viewModel.update(value.copy(citizenship = country))
                }
            }
        }
        dualCitizenshipPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_OK) {
                val value = viewModel.dependent.value
                var country = result.data?.extras?.getString("ccode")
                // Unlike the primary citizenship, a missing "ccode" clears the dual citizenship to
                // null, so the picker can remove it.
                viewModel.update(value.copy(dualCitizenship = country))
            }
        }

        val extras = intent.extras
        // A missing "dependent" extra passes null to start.
        viewModel.start(extras?.getParcelable("dependent"))

        setContent {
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
                            value.citizenship?.let { bundle.putString("ccode", it) }
                            val intent = Intent(this, CitizenshipActivity::class.java)
                            intent.putExtras(bundle)
                            citizenshipPicker!!.launch(intent)
                        }
                        DependentEditorSelector.DUALCITIZENSHIP -> {
                            val value = viewModel.dependent.value
                            val bundle = Bundle()
                            value.dualCitizenship?.let {bundle.putString("ccode", it)}
                            // "dual" tells the shared CitizenshipActivity that this pick is for
                            // the second citizenship.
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

    private fun doSave() {
        val value = viewModel.dependent.value

        val bundle = Bundle()
        // The caller reads this "dependent" extra only when "delete" is absent from the result.
        bundle.putParcelable("dependent", value)

        val intent = Intent()
        intent.putExtras(bundle)

        setResult(RESULT_OK, intent)
        finish()
    }

    /**
     * Asks before leaving with unsaved edits; only the positive button closes, and cancel or back
     * dismisses the dialog and keeps editing.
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

    private fun doDeleteInternal() {
        val value = viewModel.dependent.value

        val bundle = Bundle()
        // Only the id is returned, so the caller removes the dependent by id rather than by value.
        bundle.putInt("delete", value.id)

        val intent = Intent()
        intent.putExtras(bundle)

        setResult(RESULT_OK, intent)
        finish()
    }

    private fun doSelectDate() {
        val value = viewModel.dependent.value

        // The value is captured before the dialog opens; the update copies that snapshot, so edits
        // made elsewhere while it is open would be overwritten.
        DateOfBirthPickerDialog(this, value.dob) { date: GregorianDate ->
            viewModel.update(value.copy(dob = date))
        }.show()
    }

    private fun doSelectRelationship() {
        val value = viewModel.dependent.value

        val relationships = arrayOf("Child", "Spouse", "Partner", "Brother", "Sister", "Parent", "Grandparent", "Other")

        // An unknown or null relationship falls back to the last entry, Other. The loop checks
        // indices 0 to 6 only, so an exact "Other" also lands here, at 7.
        var selected = relationships.size - 1 // Other
        for (s in 0..6) {
            // The comparison is case-sensitive, so "child" would select Other.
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
     * Holds the radio choice between clicks in setYesNo; it is shared by both yes/no dialogs,
     * which is fine only because one is open at a time.
     */
    private var tempValue: Boolean = false

    /**
     * Shows a Yes/No single-choice dialog preset to value. Index 0 is Yes, so the result is true
     * exactly when Yes is chosen. finish runs only on OK.
     */
    private fun setYesNo(title: String, value: Boolean, finish: (Boolean) -> Unit) {
        val items = arrayOf("Yes", "No")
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
        // A null willAccompany is shown as No; confirming stores an explicit false.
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
