/*
 * Supplies Compose previews with one DependentEditorViewModel, built fresh on each read of values
 * and passed through its mock method.
 */
package com.gartavex.gartavex.activity

import androidx.compose.ui.tooling.preview.PreviewParameterProvider
import com.gartavex.gartavex.ViewModels.DependentEditorViewModel

class MockDependentEditorViewModel: PreviewParameterProvider<DependentEditorViewModel> {
    override val values: Sequence<DependentEditorViewModel>
        get() = sequenceOf(DependentEditorViewModel().mock())
}
