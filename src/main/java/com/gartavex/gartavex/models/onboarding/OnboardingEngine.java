/*
 * Drives an onboarding sequence for one work order by pairing each onboarding variable with the
 * source API it is read from and the sink API it is written to. load fetches every source in turn,
 * walks each variable's dotted path through the returned JSON and stores the result in the shared
 * variable pool. save groups the pool's values by sink, posts each sink in turn, then saves the
 * pool and marks the sequence complete. Tests and conditionals are evaluated against pool values
 * to choose page text, and pageIndex tracks the current page.
 */
package com.gartavex.gartavex.models.onboarding;

import android.text.SpannableStringBuilder;

import com.gartavex.gartavex.data.ClientJourney;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.onboarding.Onboarding;
import com.gartavex.gartavex.data.onboarding.OnboardingAPI;
import com.gartavex.gartavex.data.onboarding.OnboardingConditional;
import com.gartavex.gartavex.data.onboarding.OnboardingConditionalString;
import com.gartavex.gartavex.data.onboarding.OnboardingConditionalTest;
import com.gartavex.gartavex.data.onboarding.OnboardingPage;
import com.gartavex.gartavex.data.onboarding.OnboardingVariable;
import com.gartavex.gartavex.data.onboarding.OnboardingVariableTest;
import com.gartavex.gartavex.data.onboarding.WorkOrderProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.GregorianDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingEngine {
    public static final int VERSION = 3;
    /**
     * Per-variable binding built once in the constructor: the resolved source API (or null), the
     * dotted path into that source's JSON, and the resolved sink API (or null).
     */
    private static class APIData {
        private OnboardingAPI source;
        private String path;
        public APIData(OnboardingAPI source, String path, OnboardingAPI sink) {
            this.source = source;
            this.path = path;
            this.sink = sink;
        }
        public OnboardingAPI getSource() { return source; }
        public String getPath() { return path; }
        public OnboardingAPI getSink() { return sink; }
        private OnboardingAPI sink;
    }
    private ClientJourney journey = null;
    private OnboardingVariablePool pool;
    private Onboarding onboarding;
    /**
     * Keyed by variable name; a later variable with the same name replaces the earlier entry.
     */
    private HashMap<String, APIData> vardata;
    private WorkOrderDetail workOrder;
    private UserProfile userProfile;
    private WorkOrderProfile workOrderProfile;
    private Date bookingDate;
    private GregorianDate requestDate;

    //
    // Maintain state of sequence
    //
    private int pageIndex;

    public OnboardingEngine(Onboarding onboarding, UserProfile userProfile, WorkOrderDetail workOrder) {
        this.onboarding = onboarding;
        this.workOrder = workOrder;
        this.userProfile = userProfile;
        pageIndex = 0;
        pool = new OnboardingVariablePool(onboarding, userProfile, workOrder);
        vardata = new HashMap<>();
        // Source and sink ids are resolved by a linear scan that stops at the first API whose id
        // matches; an id with no match leaves that side null, so the variable is never loaded from
        // or saved to a server.
        for(OnboardingVariable variable : this.onboarding.getVariables()) {
            String path = variable.getPath();
            String source = variable.getSource();
            OnboardingAPI srcapi = null;
            if(source != null) {
                for (OnboardingAPI api : this.onboarding.getSources()) {
                    if (api.getId().contentEquals(source)) {
                        srcapi = api;
                        break;
                    }
                }
            }
            String sink = variable.getSink();
            OnboardingAPI snkapi = null;
            if(sink != null) {
                for (OnboardingAPI api : this.onboarding.getSinks()) {
                    if (api.getId().contentEquals(sink)) {
                        snkapi = api;
                        break;
                    }
                }
            }
            vardata.put(variable.getName(), new APIData(srcapi, path, snkapi));
        }
    }

    public Object valueOfVariable(String key) {
        return pool.valueOfVariable(key);
    }

    public String valueOfVariableAsString(String key) {
        return pool.valueOfVariableAsString(key);
    }

    public OnboardingVariable variableType(String key) {
        return pool.variableType(key);
    }

    public void preflight(Set<String> remaining, Runnable callback) { pool.preflightVariables(remaining, callback); }

    public void setVariable(String key, Object value) {
        pool.setVariable(key, value);
    }

    //
    // Load data from server
    //

    // Get JSON sources from server
    public void load(Callback<Boolean> done) {
        load(0, new HashMap<>(), done);
    }

    /**
     * Sources are fetched one at a time by recursion from the network callbacks, so populate runs
     * only after the last request has answered; with no sources it runs at once.
     */
    private void load(final int index, final HashMap<String, JSONObject> data, final Callback<Boolean> callback) {
        if(index >= onboarding.getSources().size()) {
            populate(data, callback);
        }
        else {
            final OnboardingAPI api = onboarding.getSources().get(index);
            Network.shared.request("GET", api.getUrl(), true, false, new Network.Callback() {
                @Override
                public void success(int status, Object value) {
                    // Only a JSONObject body is kept; other bodies and failures leave no entry for
                    // that source id, and the chain still moves on.
                    if(value instanceof JSONObject) {
                        data.put(api.getId(), (JSONObject) value);
                    }
                    load(index + 1, data, callback);
                }
                @Override
                public void failure(NetworkError error) {
                    load(index + 1, data, callback);
                }
            });
        }
    }

    /**
     * A variable is touched only when it has both a source and a path and that source returned a
     * body, so a failed source leaves its variables untouched rather than cleared.
     */
    private void populate(HashMap<String, JSONObject> data, Callback<Boolean> callback) {
        for(HashMap.Entry<String, APIData> entry : vardata.entrySet()) {
            String name = entry.getKey();
            OnboardingAPI source = entry.getValue().getSource();
            String path = entry.getValue().getPath();
            if(source != null && path != null) {
                Object value = data.get(source.getId());
                if(value != null) {
                    // Path "user.address.city" reads opt("user"), then opt("address"), then
                    // opt("city"); if a step is missing or lands on a non-object, the value
                    // becomes null and that null is still stored.
                    for (String key : path.split("\\.")) {
                        if (value instanceof JSONObject) {
                            JSONObject object = (JSONObject) value;
                            value = object.opt(key);
                        } else value = null;
                        if (value == null) break;
                    }
                    pool.setVariable(name, value, false);
                }
            }
        }
        // Reports success even when some or all sources failed.
        callback.success(true);
    }

    //
    // Save data to server APIs
    //
    public void save(Callback<Boolean> callback) {
        //
        // Accumulate variables into sinks
        //
        HashMap<String, JSONObject> data = new HashMap<>();
        // Variables whose JSON value is null are left out of every sink body.
        for(OnboardingVariable variable : onboarding.getVariables()) {
            Object value = pool.valueOfVariableAsJSON(variable.getName());
            if(value == null) continue;
            // The constructor put an entry for each variable name, so this lookup finds the
            // binding built there.
            APIData apidata = vardata.get(variable.getName());
            OnboardingAPI sink = apidata.getSink();
            if(sink != null) {
                // One JSONObject per sink id collects all variables that write to it, keyed by
                // variable name.
                JSONObject object = data.get(sink.getId());
                if (object == null) {
                    object = new JSONObject();
                    data.put(sink.getId(), object);
                }
                try {
                    object.putOpt(variable.getName(), value);
                } catch(JSONException e) { }
                // The dirty flag is cleared only after the sink's POST succeeds, so a failed
                // POST leaves it set.
            }
        }

        // Keeps the sink order of the onboarding definition, skipping sinks with nothing to send.
        List<OnboardingAPI> apis = new ArrayList<>();
        for(OnboardingAPI api : onboarding.getSinks()) {
            if(data.containsKey(api.getId())) {
                apis.add(api);
            }
        }
        save(0, data, apis, callback);
    }

    //
    // Iterate through array and do all sinks. Issue completion callback when done.
    //
    private void save(final int index, final HashMap<String, JSONObject> data, final List<OnboardingAPI> apis, final Callback<Boolean> callback){
        // Sinks are posted one at a time, and a failure moves on to the next; a failed sink's
        // variables stay dirty, so pool.save still carries them in the journey notes. Pool values
        // are saved after every sink has been tried, and then the sequence is marked complete.
        if(index >= apis.size()) {
            // after saving data on server, save variable values on server
            pool.save(() -> onboardingComplete(callback));
        }
        else {
            OnboardingAPI api = apis.get(index);
            JSONObject object = new JSONObject();
            try {
                // The collected variables are sent wrapped under a single "data" key.
                object.putOpt("data", data.get(api.getId()));
                Network.shared.request("POST", api.getUrl(), true, object, new Network.Callback() {
                    @Override
                    public void success(int status, Object value) {
                        // Only the keys that were in this sink's body are cleared, and only after
                        // its POST succeeds.
                        for (Iterator<String> keys = data.get(api.getId()).keys(); keys.hasNext(); ) {
                            pool.clearDirty(keys.next());
                        }
                        save(index + 1, data, apis, callback);
                    }

                    @Override
                    public void failure(NetworkError error) {
                        save(index + 1, data, apis, callback);
                    }
                });
            }
            catch(JSONException e) {
                // A failure building the body is treated like a failed POST: move on to the next
                // sink.
                save(index + 1, data, apis, callback);
            }
        }
    }

    private void onboardingComplete(Callback<Boolean> callback) {
        // The URL is built from the work order id, so workOrder must be non-null by the time save
        // finishes.
        String url = "work-orders/" + workOrder.getId() + "/onboard-sequence/complete";
        Network.shared.request("POST", url, true, false, new Network.Callback() {
            @Override
            public void success(int status, Object value) {
                // Both outcomes report success to the caller, so a failed completion request is
                // not surfaced.
                callback.success(true);
            }
            @Override
            public void failure(NetworkError error) {
                callback.success(true);
            }
        });
    }

    //
    // Evaluate supplied variable test
    //
    public boolean evaluateTest(OnboardingVariableTest test) {
        // A variable with no known type fails every test, including isnull.
        OnboardingVariable.Type type = pool.typeOfVariable(test.getVariable());
        if(type == null) return false;
        Object left = pool.valueOfVariable(test.getVariable());
        // isnull is decided before any type check, so it is true only when the pool value is null,
        // whatever the type.
        if(test.getCondition() == OnboardingVariableTest.Condition.isnull) {
            return left == null;
        }
        // A bool test fails unless both sides are Boolean.
        if(type == OnboardingVariable.Type.bool) {
            Object right = test.getValue();
            if(left instanceof Boolean && right instanceof Boolean) {
                // Only eq checks equality; any other condition returns the negation, so lt behaves
                // like ne here.
                if(test.getCondition() == OnboardingVariableTest.Condition.eq)
                    return left.equals(right);
                else
                    return !left.equals(right);
            }
        }
        else if(type == OnboardingVariable.Type.string || type == OnboardingVariable.Type.country) {
            Object right = test.getValue();
            if(left instanceof String) {
                if (test.getCondition() == OnboardingVariableTest.Condition.isnull)
                    return ((String) left).isEmpty();
                else if(right instanceof String) {
                    // Comparison is String.compareTo, which is case-sensitive and lexicographic:
                    // "apple" vs "banana" gives a negative cmp, so lt is true and ge is false.
                    int cmp = ((String) left).compareTo((String) right);
                    switch(test.getCondition()) {
                        case eq: return cmp == 0;
                        case ne: return cmp != 0;
                        case lt: return cmp <  0;
                        case gt: return cmp >  0;
                        case le: return cmp <=  0;
                        case ge: return cmp >=  0;
                        default: return false;
                    }
                }
            }
        }
        else if(type == OnboardingVariable.Type.integer) {
            Object right = test.getValue();
            // Both sides must be Integer; a Long or Double value on either side falls through and
            // the test fails.
            if(left instanceof Integer && right instanceof Integer) {
                int cmp = ((Integer)left).compareTo((Integer) right);
                switch(test.getCondition()) {
                    case eq: return cmp == 0;
                    case ne: return cmp != 0;
                    case lt: return cmp <  0;
                    case gt: return cmp >  0;
                    case le: return cmp <=  0;
                    case ge: return cmp >=  0;
                    default: return false;
                }
            }
        }
        else if(type == OnboardingVariable.Type.real) {
            Object right = test.getValue();
            // Any Number types are accepted and compared as doubles, so an Integer 3 and a Double
            // 3.0 are equal.
            if(left instanceof Number && right instanceof Number) {
                double dright = ((Number)right).doubleValue();
                double dleft  = ((Number) left).doubleValue();
                switch(test.getCondition()) {
                    case eq: return dleft == dright;
                    case ne: return dleft != dright;
                    case lt: return dleft <  dright;
                    case gt: return dleft >  dright;
                    case le: return dleft <=  dright;
                    case ge: return dleft >=  dright;
                    default: return false;
                }
            }
        }
        else if(type == OnboardingVariable.Type.date) {
            Object right = test.getValue();
            // Dates compare with GregorianDate.compareTo and datetimes with Date.compareTo;
            // mismatched value types fail the test.
            if(left instanceof GregorianDate && right instanceof GregorianDate) {
                int cmp = ((GregorianDate)left).compareTo((GregorianDate) right);
                switch(test.getCondition()) {
                    case eq: return cmp == 0;
                    case ne: return cmp != 0;
                    case lt: return cmp <  0;
                    case gt: return cmp >  0;
                    case le: return cmp <=  0;
                    case ge: return cmp >=  0;
                    default: return false;
                }
            }
        }
        else if(type == OnboardingVariable.Type.datetime) {
            Object right = test.getValue();
            if(left instanceof Date && right instanceof Date) {
                int cmp = ((Date)left).compareTo((Date) right);
                switch(test.getCondition()) {
                    case eq: return cmp == 0;
                    case ne: return cmp != 0;
                    case lt: return cmp <  0;
                    case gt: return cmp >  0;
                    case le: return cmp <=  0;
                    case ge: return cmp >=  0;
                    default: return false;
                }

            }
        }
        // Reached when value types do not match the declared type or the condition is not handled.
        return false;
    }

    //
    // Evaluate supplied conditional to produce a string
    //
    public String evaluateString(OnboardingConditional cond) {
        // A conditional is either a plain string or a test node whose chosen branch is itself a
        // conditional, evaluated recursively until a plain string is reached.
        if(cond instanceof OnboardingConditionalString) {
            return ((OnboardingConditionalString) cond).getValue();
        }
        else if(cond instanceof OnboardingConditionalTest) {
            OnboardingConditionalTest conditional = (OnboardingConditionalTest) cond;
            // All mode stops at the first failing test and any mode at the first passing one; with
            // an empty test list all mode picks the true value and any mode picks the false value.
            if(conditional.isAll()) {
                boolean b = true;
                for (OnboardingVariableTest test : conditional.getTests()) {
                    if(!evaluateTest(test)) {
                        b = false;
                        break;
                    }
                }
                // Example: with tests [count ge 1, name eq "A"] and count 0, the first test fails,
                // so the false value is evaluated.
                return evaluateString(b ? conditional.getTrueValue(): conditional.getFalseValue());
            }
            else {
                boolean b = false;
                for (OnboardingVariableTest test : conditional.getTests()) {
                    if(evaluateTest(test)) {
                        b = true;
                        break;
                    }
                }
                return evaluateString(b ? conditional.getTrueValue(): conditional.getFalseValue());
            }
        }
        // A null conditional or any other subclass yields an empty string.
        return "";
    }

    // Evaluate a conditional and replace any variables used.
    public SpannableStringBuilder evaluateAndReplace(OnboardingConditional cond) {
        String s = evaluateString(cond);
        // The chosen text is handed with the pool to OnboardingStringBuilder, which produces the
        // styled result.
        return new OnboardingStringBuilder(s, pool).getValue();
    }

    //
    // Accessors
    //
    public Onboarding getOnboarding() { return onboarding; }

    public WorkOrderDetail getWorkOrder() { return workOrder; }

    public int getPageIndex() { return pageIndex; }

    /**
     * No bounds check here; currentPage will throw from List.get if the index is outside the page
     * list.
     */
    public void setPageIndex(int index) {
        pageIndex = index;
    }

    public OnboardingPage currentPage() {
        return onboarding.getPages().get(pageIndex);
    }

    /**
     * Finds the first page whose id matches. On a match it sets pageIndex first, then reports true
     * only after the page's variables are preflighted. With no match it reports false and leaves
     * pageIndex unchanged.
     */
    public void gotoPage(String page, Finish<Boolean> success) {
        List<OnboardingPage> pages = onboarding.getPages();
        int count = pages.size();
        for(int i = 0 ; i < count ; i++) {
            OnboardingPage item = pages.get(i);
            if(item.getId().contentEquals(page)) {
                pageIndex = i;
                pool.preflightVariables(item.getVariables(), () -> success.success(true));
                return;
            }
        }
        success.success(false);
    }

    /**
     * The booking and request dates are only held for callers; nothing else in the engine reads or
     * sends them.
     */
    public Date getBookingDate() {
        return bookingDate;
    }

    public void setBookingDate(Date bookingDate) {
        this.bookingDate = bookingDate;
    }

    public GregorianDate getRequestDate() {
        return requestDate;
    }

    public void setRequestDate(GregorianDate requestDate) {
        this.requestDate = requestDate;
    }
}
