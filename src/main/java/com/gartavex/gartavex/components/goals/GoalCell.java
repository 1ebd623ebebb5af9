package com.gartavex.gartavex.components.goals;

import android.view.View;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.goals.GoalCompletionRecord;
import com.gartavex.gartavex.data.goals.GoalTaskSummary;
import com.gartavex.gartavex.view.goals.GoalRingView;
import com.gartavex.gartavex.view.layouts.Card;
import com.gartavex.gartavex.view.text.LabelView;

public class GoalCell {
    private View rootView;

    private LabelView title;
    private GoalRingView goalRing;
    private Card cardView;

    public GoalCell(View rootView) {
        this.rootView = rootView;

        this.cardView = rootView.findViewById(R.id.card);
        this.goalRing = rootView.findViewById(R.id.goals);
        this.title = rootView.findViewById(R.id.text);
    }

    /**
     * Ring value is completed / total. It falls back to 1.0 when there is no completion record or
     * total is 0, which also avoids dividing by zero.
     */
    public void setGoal(GoalTaskSummary goal) {
        this.title.setText(goal.title);
        GoalCompletionRecord completion = goal.getCompletion();
        float done = 1.0f;
        if ((completion != null) && (completion.total != 0.0f)) {
            done = completion.completed / completion.total;
        }
        this.goalRing.setComplete(done);
    }
}
