/*
 * Holds the editing state for a single Dependent. start seeds the record, update replaces it and
 * recomputes canSave and dirty, and isNew identifies an unsaved record by its id of -1.
 */
package com.gartavex.gartavex.ViewModels

import androidx.lifecycle.ViewModel
import com.gartavex.gartavex.data.dependents.Dependent
import kotlinx.coroutines.flow.MutableStateFlow

class DependentEditorViewModel: ViewModel() {
    val dependent = MutableStateFlow<Dependent>(Dependent())
    val canSave = MutableStateFlow(false)
    val dirty = MutableStateFlow(false)

    /**
     * A null argument keeps the default Dependent. This method does no validation, so canSave and
     * dirty stay false until update or mock runs. It returns this for chaining.
     */
    fun start(data: Dependent? = null): DependentEditorViewModel {
        if (data == null) {
            return this
        }

        dependent.value = data

        return this
    }

    /**
     * Sets id 123 and a first name and then validates. canSave still depends on the remaining
     * fields.
     */
    fun mock(): DependentEditorViewModel {
        dependent.value = dependent.value.copy(id = 123, firstName = "Test")
        validateInputs()

        return this
    }

    fun isNew(): Boolean {
        return dependent.value.id == -1
    }

    fun update(data: Dependent) {
        dependent.value = data
        validateInputs()
    }

    /**
     * canSave becomes true only when all seven checks pass. For example, a lastName of "" makes it
     * false even if every other field is filled. dirty is set true on every call, even when the
     * data is unchanged.
     */
    private fun validateInputs() {
        var canSaveCheck = true

        val value = dependent.value

        if (value.firstName.isNullOrEmpty()) {
            canSaveCheck = false
        }

        if (value.lastName.isNullOrEmpty()) {
            canSaveCheck = false
        }

        if (value.relationship.isNullOrEmpty()) {
            canSaveCheck = false
        }

        if (value.dob == null) {
            canSaveCheck = false
        }

        if (value.citizenship == null) {
            canSaveCheck = false
        }

        if (value.willAccompany == null) {
            canSaveCheck = false
        }

        if (value.permanentUSResident == null) {
            canSaveCheck = false
        }

        canSave.value = canSaveCheck
        dirty.value = true
    }
}
