/*
 * Supplies WebViewFragment's starting URL for the expense page. It reads the expense endpoint from
 * Secrets, fetches the client work order through ProfileStore, and fills company_id with that work
 * order company's ID using StringRewrite before handing the URL to finish. A failed fetch goes to
 * handleNetworkError without calling finish.
 */
package com.gartavex.gartavex.fragment;

import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.StringRewrite;

import java.util.HashMap;

public class ExpenseWebFragment extends WebViewFragment {
    @Override
    protected void getStartingURL(Finish<String> finish) {
        final String baseURL = Secrets.shared().getEndpointExpense();
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail result) {
                // Integer.toString is needed because the rewrite map takes only strings.
                String companyID = Integer.toString(result.getCompany().getId());
                HashMap<String, String> rewriteMap = new HashMap<>();
                rewriteMap.put("company_id", companyID);

                String url = StringRewrite.rewrite(baseURL, rewriteMap);
                finish.success(url);
            }

            @Override
            public void failure(NetworkError error) {
                handleNetworkError(error, null);
            }
        });
    }
}
