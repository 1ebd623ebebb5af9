/*
 * Keeps one shared wrapper around the Intercom SDK that decides from the work order policy whether
 * support chat should run and, if it should, logs the client in and sends their attributes.
 * startup fetches the policy, then startupInternal queues the caller's callback and, once per run,
 * chains the client profile, the client work order, that order's Intercom data and the full work
 * order before it registers a trigger that logs the user in. A login leads to
 * updateUserAttributes, which ends in finishStartup answering every queued callback. Calls made
 * before the STARTED event is set are stored in fields, and synchronizeIntercomState replays them
 * once startup completes.
 */
package com.gartavex.gartavex.utils;

import android.app.Application;
import android.util.DisplayMetrics;

import com.gartavex.gartavex.MainApplication;
import com.gartavex.gartavex.authtokens.Secrets;
import com.gartavex.gartavex.data.UserProfile;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.Network;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;

import io.intercom.android.sdk.Company;
import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.IntercomContent;
import io.intercom.android.sdk.IntercomError;
import io.intercom.android.sdk.IntercomStatusCallback;
import io.intercom.android.sdk.UnreadConversationCountListener;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class IntercomState {

    /**
     * The single instance; the constructor is private, so every caller shares one event set, one
     * callback queue and one stored UI state.
     */
    public final static IntercomState shared = new IntercomState();

    /**
     * Event ids for the OrderedEvents tracker: ONCREATE is set after Intercom.initialize,
     * ONSTARTUP after the login trigger is added, STARTING while a startup chain runs, STARTED by
     * finishStartup, and TRIGGERSET so the login trigger is added only once.
     */
    private final static int ONCREATE = 0x01;
    private final static int ONSTARTUP = 0x02;
    private final static int STARTING = 0x03;
    private final static int STARTED = 0x04;
    private final static int TRIGGERSET = 0x05;

    /**
     * The last requested in-app message visibility; null means none was requested, so nothing is
     * replayed.
     */
    private Intercom.Visibility visibility = null;
    /**
     * Every listener added and not yet removed, kept so each can be attached to the client once
     * startup finishes.
     */
    private ArrayList<UnreadConversationCountListener> listeners = new ArrayList<>();
    /**
     * Callbacks waiting on the current startup run; finishStartup answers them all and then
     * empties the list.
     */
    private ArrayList<Finish<Boolean>> callbacks = new ArrayList<>();
    private OrderedEvents startup = new OrderedEvents();

    /**
     * Which display call was made last, so synchronizeIntercomState can repeat it; its argument is
     * in lastPageStringArg or lastPageListArg.
     */
    private enum LastPage {
        present,
        article,
        helpCenter,
        survey,
        carousel
    }

    private LastPage lastPage;
    private String lastPageStringArg;
    private List<String> lastPageListArg;

    private IntercomState() { }

    /**
     * Logs out of the SDK client only when STARTED is set, then drops all events and pending
     * triggers.
     */
    public void logout() {
        if (startup.isEventSet(STARTED)) {
            Intercom.client().logout();
        }

        startup.clearEvents();
        startup.clearTriggers();

        // Logout does not undo Intercom.initialize, so ONCREATE is set again for the login trigger
        // of a later startup.
        startup.setEvent(ONCREATE);
    }

    /**
     * True when the policy has either the support chat bit or the Intercom support bit; a feature
     * set with only hasIntercomSupport fails the first mask test and passes the second. A null
     * policy gives false.
     */
    private boolean shouldStartIntercom(WorkOrderPolicy workOrderPolicy) {
        if (workOrderPolicy == null)
            return false;

        if ((workOrderPolicy.getFeatureSet() & WorkOrderFeatures.hasSupportChat) != 0) {
            return true;
        }
        if ((workOrderPolicy.getFeatureSet() & WorkOrderFeatures.hasIntercomSupport) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Must run before startup: it configures the SDK with the keys from Secrets and sets ONCREATE,
     * one of the events the login trigger is registered against.
     */
    public void initialize(Application application) {
        Intercom.initialize(
                application,
                Secrets.shared().getIntercomAPIKey(),
                Secrets.shared().getIntercomAppID());
        startup.setEvent(ONCREATE);
    }

    public void startup(final Finish<Boolean> callback) {

        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError error) {
                // An unavailable policy is handled like a policy without chat: state is reset and
                // the callback gets false.
                logout();
                callback.success(false);
            }

            @Override
            public void success(WorkOrderPolicy workOrderPolicy) {

                if (!shouldStartIntercom(workOrderPolicy)) {
                    logout();
                    callback.success(false);
                    return;
                }

                // Intercom is already running, so the caller gets true at once and no second login
                // is attempted.
                if (startup.isEventSet(STARTED)) {
                    callback.success(true);
                    return;
                }

                startupInternal(callback);
            }
        });
    }

    /**
     * Answers each queued callback with the same value and then empties the queue, so callbacks
     * added afterwards wait for a new run.
     */
    private void finishStartup(boolean value /*finish on successful startup*/) {
        startup.setEvent(STARTED);
        for (Finish<Boolean> callback : callbacks) {
            callback.success(value);
        }
        callbacks.clear();
    }

    private void startupInternal(final Finish<Boolean> callback) {
        // The callback is queued before the STARTING check, so a caller that arrives mid-run is
        // answered by the same finishStartup as the first.
        callbacks.add(callback);
        if (startup.isEventSet(STARTING))
            return;
        startup.setEvent(STARTING);

        ProfileStore.shared.getClientProfile(new Callback<UserProfile>() {
            @Override
            public void failure(NetworkError error) {
                // Every queued callback is answered, as with the other startup failures.
                finishStartup(false);
            }

            @Override
            public void success(final UserProfile clientProfile) {

                // Nested inside the profile fetch because the client profile supplies the role
                // name and the user id used later.
                ProfileStore.shared.getClientWorkOrder(new Callback<WorkOrderDetail>() {
                    @Override
                    public void failure(NetworkError networkError) {
                        finishStartup(false);
                    }

                    @Override
                    public void success(WorkOrderDetail workOrderDetail) {
                        // A null work order is handled like a failed fetch.
                        if (workOrderDetail == null) {
                            finishStartup(false);
                            return;
                        }
                        // For work order id 42 this requests work-orders/42/intercom/data.
                        String url = "work-orders/" + workOrderDetail.getId() + "/intercom/data";
                        Network.shared.request("GET", url, true, true, new Network.Callback() {
                            @Override
                            public void success(int statusCode, Object response) {

                                // The client name and work_order_id are always sent; the remaining
                                // attributes depend on the response.
                                UserAttributes.Builder builder = new UserAttributes.Builder();
                                builder.withName(workOrderDetail.getClient().getName());
                                builder.withCustomAttribute("work_order_id", workOrderDetail.getId());

                                // Each key of the response's data object becomes a custom
                                // attribute with its raw value; without a data object only the
                                // profile's role name is added.
                                JSONObject data = ((JSONObject) response).optJSONObject("data");
                                if (data != null) {
                                    for (Iterator<String> iterator = data.keys(); iterator.hasNext(); ) {
                                        String key = iterator.next();
                                        builder.withCustomAttribute(key, data.opt(key));
                                    }
                                } else {
                                    builder.withCustomAttribute("role", clientProfile.getRoleName());
                                }
                                startIntercomInternal(workOrderDetail.getId(), clientProfile, builder);
                            }

                            @Override
                            public void failure(NetworkError error) {
                                // When the Intercom data request fails, startup still goes on,
                                // with the same basic attributes as the case with no data object.
                                UserAttributes.Builder builder = new UserAttributes.Builder();
                                builder.withName(workOrderDetail.getClient().getName());
                                builder.withCustomAttribute("work_order_id", workOrderDetail.getId());
                                builder.withCustomAttribute("role", clientProfile.getRoleName());
                                startIntercomInternal(workOrderDetail.getId(), clientProfile, builder);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Fetches the work order by id again; this fetched order, not the one from startupInternal,
     * supplies the user hash and the company for login.
     */
    private void startIntercomInternal(int workOrderID, UserProfile clientProfile, UserAttributes.Builder attr) {
        ProfileStore.shared.getWorkOrder(workOrderID, false, new Callback<WorkOrderDetail>() {
            @Override
            public void failure(NetworkError networkError) {
                finishStartup(false);
            }

            @Override
            public void success(WorkOrderDetail workOrderDetail) {
                // only want to trigger this once
                if (startup.isEventSet(TRIGGERSET)) {
                    return;
                }
                // TRIGGERSET is set before the trigger is added, so a repeated success adds no
                // second login trigger; logout clears it.
                startup.setEvent(TRIGGERSET);

                // The trigger is registered against ONCREATE and ONSTARTUP, and ONSTARTUP is set
                // just after it is added.
                startup.addTrigger(
                        () -> {
                            Intercom intercom = Intercom.client();

                            // make room for now bar
                            int bottomPadding = (int) (MainApplication.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * 44.0f);
                            // The padding is 44 dp converted to pixels, densityDpi over the 160
                            // dpi default times 44, so a 480 dpi screen gives 3 * 44 = 132 pixels.
                            intercom.setBottomPadding(bottomPadding);

                            // A user hash is set only when the work order's client has one.
                            String userHash = workOrderDetail.getClient().getIntercomUserHash();
                            if (userHash != null) {
                                intercom.setUserHash(userHash);
                            }

                            // Users are registered by the client profile's id, and login starts
                            // with repeated false so that one retry is allowed.
                            final Registration registration = Registration.create().withUserId(clientProfile.getId());
                            doClientLogin(false, registration, workOrderDetail, attr);
                        },
                        ONCREATE,   // from our side of the fence... these can return whenever
                        ONSTARTUP); // from our side of the fence... these can return whenever

                startup.setEvent(ONSTARTUP);
            }
        });
    }

    /**
     * Logs the user in and, on success, goes on to the attribute update; a first attempt that
     * fails with error code 3002 logs out and tries once more with repeated true, while any other
     * error or a failed retry ends startup with false.
     */
    private void doClientLogin(final boolean repeated, final Registration registration, final WorkOrderDetail workOrderDetail, final UserAttributes.Builder attr) {
        final Intercom client = Intercom.client();

        client.loginIdentifiedUser(registration, new IntercomStatusCallback() {
            @Override
            public void onSuccess() {
                updateUserAttributes(workOrderDetail, attr);
            }

            @Override
            public void onFailure(IntercomError intercomError) {
                if (repeated) { // already retried, or first try (don't retry more than once)
                    // if this fails we still will be able to answer calls, so don't stop the call
                    // if this fails user will simply not be able to use chat
                    finishStartup(false);
                    return;
                }

                if (intercomError.getErrorCode() == 3002) {
                    // The client is logged out before the single retry.
                    client.logout();
                    doClientLogin(true, registration, workOrderDetail, attr);
                } else {
                    finishStartup(false);
                }
            }
        });
    }

    /**
     * Adds the work order's company to the attributes and sends them; startup ends as successful
     * whether the update succeeds or fails.
     */
    private void updateUserAttributes(WorkOrderDetail workOrderDetail, UserAttributes.Builder builder) {
        //update company name
        final Company.Builder companyBuilder = new Company.Builder();
        final String company = workOrderDetail.getCompany().getName();
        // A null company name is sent as an empty string, and the company id is sent as its
        // integer id in decimal.
        final String companyName = company != null ? company : "";
        companyBuilder.withName(companyName);
        companyBuilder.withCompanyId(Integer.toString(workOrderDetail.getCompany().getId()));

        builder.withCompany(companyBuilder.build());

        Intercom.client().updateUser(builder.build(), new IntercomStatusCallback() {
            @Override
            public void onSuccess() {
                // STARTED must be set before synchronizeIntercomState, because the replayed
                // display calls reach the client only when it is set.
                startup.setEvent(STARTED);
                synchronizeIntercomState();
                finishStartup(true);
            }

            @Override
            public void onFailure(IntercomError intercomError) {
                startup.setEvent(STARTED);
                synchronizeIntercomState();
                finishStartup(true);
            }
        });
    }

    public boolean isIntercomRunning() {
        return startup.isEventSet(STARTED);
    }

    /**
     * Replays what was recorded while Intercom was not running: the visibility, each stored
     * listener, and the last display request with its stored argument.
     */
    private void synchronizeIntercomState() {
        if (visibility != null) {
            Intercom.client().setInAppMessageVisibility(visibility);
        }
        for (UnreadConversationCountListener listener : listeners) {
            Intercom.client().addUnreadConversationCountListener(listener);
        }
        if (lastPage != null) {
            switch (lastPage) {
                case present:
                    present();
                    break;
                case article:
                    displayArticle(lastPageStringArg);
                    break;
                case helpCenter:
                    displayHelpCenterCollections(lastPageListArg);
                    break;
                case survey:
                    displaySurvey(lastPageStringArg);
                    break;
                case carousel:
                    displayCarousel(lastPageStringArg);
                    break;
            }
        }
    }

    public void setInAppMessageVisibility(Intercom.Visibility visibility) {
        // Stored even when Intercom is not running, so it can be applied once startup finishes.
        this.visibility = visibility;

        if (startup.isEventSet(STARTED)) {
            Intercom.client().setInAppMessageVisibility(visibility);
        }
    }

    public void hideIntercom() {
        if (startup.isEventSet(STARTED)) {
            Intercom.client().hideIntercom();
        }
    }

    public void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        // Stored for replay; the listener is attached to the client now only if startup has
        // finished.
        listeners.add(listener);

        if (startup.isEventSet(STARTED)) {
            Intercom.client().addUnreadConversationCountListener(listener);
        }
    }

    public void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        // Once removed from the list, the listener is no longer replayed by a later startup.
        listeners.remove(listener);

        if (startup.isEventSet(STARTED)) {
            Intercom.client().removeUnreadConversationCountListener(listener);
        }
    }

    public int getUnreadConversationCount() {
        if (startup.isEventSet(STARTED)) {
            return Intercom.client().getUnreadConversationCount();
        }
        // Before STARTED is set the count is always 0.
        return 0;
    }

    public void displayMessenger() {
        present();
    }

    public void present() {
        // The request is recorded first, so a call made before startup is shown once startup
        // finishes.
        lastPage = LastPage.present;

        if (startup.isEventSet(STARTED)) {
            Intercom.client().present();
        }
    }

    public void displayArticle(String articleId) {
        lastPage = LastPage.article;

        // Article, survey and carousel share lastPageStringArg, and lastPage decides which display
        // method reuses it.
        lastPageStringArg = articleId;

        if (startup.isEventSet(STARTED)) {
            IntercomContent.Article article = new IntercomContent.Article(articleId);
            Intercom.client().presentContent(article);
        }
    }

    public void displayHelpCenterCollections(List<String> collectionIds) {
        lastPage = LastPage.helpCenter;

        // The caller's list itself is stored, so later changes the caller makes to it are seen
        // when the request is replayed.
        lastPageListArg = collectionIds;

        if (startup.isEventSet(STARTED)) {
            IntercomContent.HelpCenterCollections collections =
                    new IntercomContent.HelpCenterCollections(collectionIds);
            Intercom.client().presentContent(collections);
        }
    }

    public void displaySurvey(String surveyId) {
        lastPage = LastPage.survey;

        lastPageStringArg = surveyId;

        if (startup.isEventSet(STARTED)) {
            IntercomContent.Survey survey = new IntercomContent.Survey(surveyId);
            Intercom.client().presentContent(survey);
        }
    }

    public void displayCarousel(String carouselId) {
        lastPage = LastPage.carousel;

        lastPageStringArg = carouselId;

        if (startup.isEventSet(STARTED)) {
            IntercomContent.Carousel carousel = new IntercomContent.Carousel(carouselId);
            Intercom.client().presentContent(carousel);
        }
    }
}
