/*
 * Displays the text of a GoalItem's item in a single title label and keeps a reference to the
 * bound goal item.
 */
package com.gartavex.gartavex.components.goals;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.goals.GoalItem;
import com.gartavex.gartavex.view.text.LabelView;

public class GoalTextCell {
    private View rootView;

    private LabelView title;

    private GoalItem goalItem;

    public GoalTextCell(View rootView) {
        this.rootView = rootView;

        this.title = rootView.findViewById(R.id.title);
    }

    public void setGoalItem(GoalItem goalItem) {
        this.goalItem = goalItem;

        this.title.setText(goalItem.item.getText());
    }
}
