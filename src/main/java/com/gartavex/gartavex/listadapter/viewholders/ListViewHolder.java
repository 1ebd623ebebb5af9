/*
 * A selectable text row with a check mark. checkState records the selection, and setCheckState
 * keeps the check view's visibility in step with it.
 */
package com.gartavex.gartavex.listadapter.viewholders;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

public class ListViewHolder extends RecyclerView.ViewHolder {
    private LabelView textView;
    private View checkView;
    private boolean checkState;

    public ListViewHolder(@NonNull View itemView) {
        super(itemView);
        this.textView  = itemView.findViewById(R.id.text);
        this.checkView = itemView.findViewById(R.id.check);
        checkState = false;
    }

    public void setTitle(String title) {
        textView.setText(title);
        // Setting the title hides the check but leaves checkState unchanged. When a recycled row
        // is rebound, setCheckState must run after setTitle for the view and the flag to agree.
        checkView.setVisibility(View.INVISIBLE);
    }

    public boolean isCheckState() {
        return checkState;
    }

    public void setCheckState(boolean checkState) {
        this.checkState = checkState;
        // INVISIBLE, rather than GONE, keeps the check's space reserved, so the text does not
        // shift when the selection changes.
        checkView.setVisibility(checkState ? View.VISIBLE : View.INVISIBLE);
    }
}
