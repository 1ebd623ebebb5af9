/*
 * Supplies WebViewFragment's starting URL for the documents page. It takes the document endpoint
 * from Secrets, fetches the client work order from ProfileStore, and replaces company_id in the
 * endpoint with the work order company's ID through StringRewrite. The result goes to finish. On
 * failure the error goes to handleNetworkError, and finish is never called, so no URL is supplied.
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

public class DocumentWebFragment extends WebViewFragment {
    @Override
    protected void getStartingURL(Finish<String> finish) {
        final String baseURL = Secrets.shared().getEndpointDocument();
        ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
            @Override
            public void success(WorkOrderDetail result) {
                // The company ID is turned into text because the rewrite map holds only strings.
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
