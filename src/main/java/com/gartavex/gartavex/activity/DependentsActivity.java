/*
 * Keeps the dependents list in step with DependentsModel's LiveData. onCreate shows the progress
 * bar and starts the load, and each list the model publishes rebuilds every row. Each editor
 * result starts an add, update or delete request on the model. Request codes 1041 and 1042 record
 * whether the editor was opened empty or for an existing dependent, and onActivityResult uses that
 * to pick the model call. Failures reach the error dialog through addFailureObserver; dismissing
 * one only hides the progress bar.
 */
package com.gartavex.gartavex.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.DependentsModel;
import com.gartavex.gartavex.data.dependents.Dependent;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.text.LabelView;

import java.util.List;

/**
 * Lists the client's dependents. A row opens DependentEditorActivity for that dependent, the add
 * button opens it empty; the editor's result is sent to the server through DependentsModel, and
 * the progress bar stays up until the updated list arrives.
 */
public class DependentsActivity extends BaseNetworkActivity {

    private LabelView titleView;
    private LinearLayout dependentList;
    private LabelView emptyView;
    private ProgressBar progressBar;
    private SubmitButton addButton;

    private DependentsModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dependents);

        titleView = findViewById(R.id.textTitle);
        dependentList = findViewById(R.id.dependentList);
        emptyView = findViewById(R.id.empty);
        progressBar = findViewById(R.id.progressBar);
        addButton = findViewById(R.id.add_button);

        // Onboarding passes the label of its picker as the title.
        Bundle extras = getIntent().getExtras();
        String title = extras == null ? null : extras.getString("title");
        if (title != null) {
            titleView.setText(title);
        } else {
            titleView.setText(R.string.title_dependents);
        }

        addButton.setOnClickListener(v -> doAdd());

        emptyView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        dependentList.removeAllViews();

        // The failure observer is attached before the first request, so a failed load shows the
        // dialog, whose Retry runs runNetworkRequest again.
        model = new ViewModelProvider(this).get(DependentsModel.class);
        addFailureObserver(model);
        model.getDependentsData().observe(this, dependents -> updateDependentsList(dependents));
        model.runNetworkRequest();
    }

    /**
     * Cancelling the error dialog leaves whatever list was already shown and only stops the
     * spinner.
     */
    @Override
    protected void abortNetworkRequest() {
        progressBar.setVisibility(View.GONE);
    }

    private void updateDependentsList(List<Dependent> dependents) {
        // Null means nothing has loaded yet.
        if (dependents == null) {
            return;
        }

        // Rows are rebuilt from scratch on every update, so clearing the list first keeps rows
        // from being doubled; the empty label appears only for a list with no entries.
        progressBar.setVisibility(View.GONE);
        dependentList.removeAllViews();
        emptyView.setVisibility(dependents.isEmpty() ? View.VISIBLE : View.GONE);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (Dependent dependent : dependents) {
            View row = inflater.inflate(R.layout.cell_dependent, dependentList, false);
            LabelView name = row.findViewById(R.id.title);
            LabelView relationship = row.findViewById(R.id.subtitle);
            name.setText(dependent.getFullName());
            relationship.setText(dependent.relationship);
            // Each lambda captures its own row's dependent, so tapping a row edits exactly that
            // entry.
            row.setOnClickListener(v -> doEdit(dependent));
            dependentList.addView(row);
        }
    }

    private void doAdd() {
        Intent intent = new Intent(this, DependentEditorActivity.class);
        // Request codes 1041 (add) and 1042 (edit) are routed in onActivityResult.
        startActivityForResult(intent, 1041);
    }

    private void doEdit(Dependent dependent) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("dependent", dependent);
        Intent intent = new Intent(this, DependentEditorActivity.class);
        intent.putExtras(bundle);
        startActivityForResult(intent, 1042);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code, or a cancelled editor, goes to the superclass untouched.
        if ((requestCode == 1041 || requestCode == 1042) && resultCode == Activity.RESULT_OK) {
            Bundle b = data.getExtras();
            // The editor returns either "delete" with the id, or the edited "dependent".
            if (b.containsKey("delete")) {
                // Deleting a dependent that was never saved needs no request.
                if (requestCode == 1042) {
                    // The id to remove comes from the "delete" extra itself, not from a stored
                    // dependent.
                    progressBar.setVisibility(View.VISIBLE);
                    model.removeDependent(b.getInt("delete"));
                }
                return;
            }
            Dependent dependent = b.getParcelable("dependent");
            // A result without a dependent changes nothing, and the progress bar stays hidden.
            if (dependent == null) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            // Code 1041 means the editor was opened empty, so the dependent is new; 1042 means an
            // existing one was edited.
            if (requestCode == 1041) {
                model.addDependent(dependent);
            } else {
                model.updateDependent(dependent);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
