/*
 * Shows a dynamic form for a product request and then adds it to the cart or checks out at once.
 * The question list and options arrive as JSON strings in the intent extras and are parsed into a
 * FormData, which BaseFormActivity renders into the box. The base class reports edits through
 * updateField and updateFields; these keep the answers map current and re-enable submit when
 * isFormValid allows it. Submit offers add to cart or checkout now, and both send workOrderID,
 * skuID, a quantity of 1, the options and the answers to ShoppingCartHelper.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.actionsheet.ActionSheetBuilder;
import com.gartavex.gartavex.data.forms.FormAnswer;
import com.gartavex.gartavex.data.forms.FormData;
import com.gartavex.gartavex.data.forms.FormField;
import com.gartavex.gartavex.utils.JSONUtils;
import com.gartavex.gartavex.utils.ShoppingCartHelper;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.layouts.Scroller;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

// 1) Display a form with questions
// 2) When all questions have been answered, submit to the server
//

public class LeadActivity extends BaseFormActivity {

    /**
     * Comes from the intent extras and is passed unchanged to both cart requests.
     */
    private int workOrderID;
    private String stype;
    private String skuID;
    private JSONObject options;

    private FormData form;
    private Scroller scrollView;
    private ViewGroup box;
    private SubmitButton submit;
    private ProgressBar progressBar;

    /**
     * Maps form field ID to answer; a key is present only while that field has an answer.
     */
    private HashMap<Integer, Object> answers = new HashMap<>();

    /**
     * Set while a cart request is in flight, so a second action sheet choice is ignored until the
     * callback resets it.
     */
    private boolean inSubmit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cartrequest);

        scrollView = findViewById(R.id.scrollView);
        box = findViewById(R.id.box);
        submit = findViewById(R.id.request_button);

        box.removeAllViews();

        progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        submit.setEnabled(false);
        submit.setOnClickListener(v -> doSubmit());

        Bundle extras = getIntent().getExtras();

        workOrderID = extras.getInt("workOrderID");
        skuID = extras.getString("skuID");
        stype = extras.getString("type");

        String optionsString = extras.getString("options");
        String questionsString = extras.getString("attributes");

        options = JSONUtils.parseJSON(optionsString);

        JSONObject formRoot = JSONUtils.parseJSON(questionsString);

        form = new FormData(formRoot);

        // Builds the field views into box; afterwards, user edits come back through updateField.
        loadFormDataContents(box, null, form);
    }

    @Override
    protected void updateField(FormField field, Object value) {
        // An empty string or JSONObject.NULL clears an answer. For example, erasing the text of
        // field 7 removes key 7 and re-runs validation, so submit can become disabled.
        if (value instanceof String) {
            if (((String) value).isEmpty()) {
                answers.remove(field.getId());
                validateSubmit();

                return;
            }
        }
        else if (value == JSONObject.NULL) {
            answers.remove(field.getId());
            validateSubmit();

            return;
        }

        answers.put(field.getId(), value);

        validateSubmit();
    }

    @Override
    protected void updateFields(ArrayList<FormAnswer> fields) {
        // Adds answers in bulk without removing any, so fields not listed keep their earlier
        // answers.
        for (FormAnswer answer: fields)
            answers.put(answer.getFormFieldID(), answer.getValue());

        validateSubmit();
    }

    private void validateSubmit() {
        submit.setEnabled(isFormValid());
    }

    private void doSubmit() {
        ActionSheetBuilder actionSheet = new ActionSheetBuilder(this);

        actionSheet.addButton(R.string.action_button_addtocart, this::doAddToCart);
        actionSheet.addButton(R.string.action_button_checkoutnow, this::doCheckoutNow);

        actionSheet.setCancelButton(R.string.button_cancel, null);

        actionSheet.show();
    }

    private void doCheckoutNow() {
        if (inSubmit)
            return;

        inSubmit = true;

        submit.setEnabled(false);

        ArrayList<ShoppingCartHelper.Answer> answerList = new ArrayList<>();

        for (HashMap.Entry<Integer, Object> answer: answers.entrySet())
            answerList.add(new ShoppingCartHelper.Answer(answer.getKey(), answer.getValue()));

        // Quantity is fixed at 1.
        ShoppingCartHelper.shared.expressCheckout(workOrderID, skuID, 1, options, answerList, result -> {
            inSubmit = false;

            submit.setEnabled(true);

            if (result.success) {
                Bundle extras = new Bundle();
                // The order ID is read from data.id; optInt gives 0 when id is missing, and no
                // order_id extra is set when data is absent.
                JSONObject orderData = result.result.optJSONObject("data");

                if (orderData != null)
                    extras.putInt("order_id", orderData.optInt("id"));

                Intent intent = new Intent(this, CheckoutCompleteActivity.class);
                intent.putExtras(extras);
                startActivity(intent);

                finish();
            }
            else {
                handleNetworkError(result.error);
            }
        });
    }

    private void doAddToCart() {
        if (inSubmit)
            return;

        inSubmit = true;

        submit.setEnabled(false);

        ArrayList<ShoppingCartHelper.Answer> answerList = new ArrayList<>();

        for (HashMap.Entry<Integer, Object> answer: answers.entrySet())
            answerList.add(new ShoppingCartHelper.Answer(answer.getKey(), answer.getValue()));

        // On success this opens the cart and finishes, so going back does not return to the filled
        // form.
        ShoppingCartHelper.shared.addToShoppingCart(workOrderID, skuID, 1, options, answerList, result -> {
            inSubmit = false;

            submit.setEnabled(true);

            if (result.success) {
                Intent intent = new Intent(this, ShoppingCartActivity.class);
                startActivity(intent);

                finish();
            }
            else {
                handleNetworkError(result.error);
            }
        });
    }
}
