/*
 * Supplies Compose previews with one WorkOrderPickerModel, built fresh on each read of values and
 * passed through its mock method.
 */
package com.gartavex.gartavex.activity

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.gartavex.gartavex.ViewModels.WorkOrderPickerModel

class MockWorkOrderPickerModel: PreviewParameterProvider<WorkOrderPickerModel> {
    override val values: Sequence<WorkOrderPickerModel>
        get() = sequenceOf(WorkOrderPickerModel().mock())
}
