/*
 * Shows a goal summary's title, tag line and completion ring in one row view.
 */
package com.gartavex.gartavex.components.goals;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.goals.GoalCompletionRecord;
import com.gartavex.gartavex.data.goals.GoalTaskSummary;
import com.gartavex.gartavex.view.goals.GoalRingView;
import com.gartavex.gartavex.view.text.LabelView;

public class GoalRowCell {
    private View rootView;

    private LabelView title;
    private LabelView subtitle;
    private GoalRingView goalRing;

    public GoalRowCell(View rootView) {
        this.rootView = rootView;

        this.goalRing = rootView.findViewById(R.id.goals);
        this.title = rootView.findViewById(R.id.title);
        this.subtitle = rootView.findViewById(R.id.subtitle);
    }

    /**
     * Ring value is completed / total. It falls back to 1.0 when there is no completion record or
     * total is 0, which avoids dividing by zero.
     */
    public void setGoal(GoalTaskSummary goal) {
        this.title.setText(goal.title);
        this.subtitle.setText(goal.tagLine);
        GoalCompletionRecord completion = goal.getCompletion();
        float done = 1.0f;
        if ((completion != null) && (completion.total != 0.0f)) {
            // For example, completed 3 and total 4 give 0.75. This method does not clamp, so
            // completed above total gives a value above 1.
            done = completion.completed / completion.total;
        }
        this.goalRing.setComplete(done);
    }
}
