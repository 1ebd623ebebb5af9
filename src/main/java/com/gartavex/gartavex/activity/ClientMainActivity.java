/*
 * Runs the client's main screen: a bottom navigation bar whose tabs are added from the work order
 * policy's feature bits, and one frame container where a single fragment per tab is kept and
 * swapped by hide and show. A tab selection goes from the bar's listener to openTabPage, waits for
 * the feature store, and then openTabPageInternal reuses or creates that tab's fragment from
 * fragmentStore and records it in fragmentContents. The view model, the work order's chat channel
 * and an Intercom listener feed the badge counts, and a connectivity LiveData toggles a no-network
 * view. Intent extras are routed by commonStartActivity, after a one-second delay on a fresh
 * create or at once on a new intent, to a tab and, through NotificationCenter, to a place inside
 * it. Saved state carries the selected tab and its fragment across recreation.
 */
package com.gartavex.gartavex.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.transition.ChangeImageTransform;
import android.transition.Explode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.ViewModels.ClientMainActivityModel;
import com.gartavex.gartavex.data.workorder.WorkOrderDetail;
import com.gartavex.gartavex.data.workorder.WorkOrderFeatures;
import com.gartavex.gartavex.data.workorder.WorkOrderPolicy;
import com.gartavex.gartavex.fragment.BaseFragment;
import com.gartavex.gartavex.fragment.ChatFragment;
import com.gartavex.gartavex.fragment.CommunityFragment;
import com.gartavex.gartavex.fragment.DocumentWebFragment;
import com.gartavex.gartavex.fragment.EmptyFragment;
import com.gartavex.gartavex.fragment.ExpenseWebFragment;
import com.gartavex.gartavex.fragment.ExploreFragment;
import com.gartavex.gartavex.fragment.FavoritesFragment;
import com.gartavex.gartavex.fragment.InBoxFragment;
import com.gartavex.gartavex.fragment.MyHostProfileFragment;
import com.gartavex.gartavex.fragment.NewClientHomeFragment;
import com.gartavex.gartavex.fragment.UnauthorizedFragment;
import com.gartavex.gartavex.network.FeatureStore;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.network.NetworkError;
import com.gartavex.gartavex.profile.ProfileStore;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.twilio.chat.IChatChannel;
import com.gartavex.gartavex.twilio.tickets.Tickets;
import com.gartavex.gartavex.utils.AndroidPermissionsUtil;
import com.gartavex.gartavex.utils.Callback;
import com.gartavex.gartavex.utils.Finish;
import com.gartavex.gartavex.utils.HomePageDestination;
import com.gartavex.gartavex.utils.IntercomState;
import com.gartavex.gartavex.utils.LifecycleAwareTimer;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.utils.URLDispatcher;
import com.gartavex.gartavex.view.buttons.OvalImageButton;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.gartavex.gartavex.view.text.LabelView;
import com.segment.analytics.Properties;

import io.intercom.android.sdk.UnreadConversationCountListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ClientMainActivity extends BaseTabbedActivity {
    /**
     * The fragment currently shown in the container. It is what onSaveInstanceState stores, what
     * back presses and activity results are forwarded to, and what the next tab switch hides.
     */
    private Fragment fragmentContents;

    private Handler handler;
    private UnreadConversationCountListener listener;
    private BottomNavigationBar navigationView;
    private FrameLayout fragmentContainer;
    /**
     * Keyed by menu item ID and filled lazily by getFragmentForTab. Entries stay for the
     * activity's life, so a tab reopened later shows the same instance with its state.
     */
    private HashMap<Integer, BaseFragment> fragmentStore;
    private View noNetwork;
    private View delegateBar;
    private OvalImageButton workOrderSwapper;
    private LabelView switchUserName;
    private LabelView switchUserDestination;
    private ClientMainActivityModel model;
    /**
     * Static, so it outlives any single instance. getPendingLaunchURL clears it on read, so a
     * stored URL is consumed at most once.
     */
    private static String pendingLaunchURL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        super.onCreate(savedInstanceState);
        activityType = ActivityType.ClientActivity;

        // A work order ID of 0 stops startup here: the return leaves the layout unset and none of
        // the fields below initialised.
        if (ProfileStore.shared.getClientWorkOrderID() == 0) {
            this.fatalStartupError(R.string.error_startup_failure);
            return;
        }


        Window window = getWindow();
        // requestFeature must run before content is added, which happens in initializeLayout
        // below; Android throws if it is called after setContentView.
        window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        window.setEnterTransition(new Explode());
        window.setExitTransition(new Explode());

        window.setSharedElementEnterTransition(new ChangeImageTransform());
        window.setSharedElementExitTransition(new ChangeImageTransform());

        // Must precede the findViewById calls below so they resolve against activity_client_main.
        initializeLayout(savedInstanceState);


        // Created before any tab selection below can reach openTabPageInternal, which reads this
        // map.
        fragmentStore = new HashMap<Integer, BaseFragment>();
        handler = new Handler(Looper.getMainLooper());
        fragmentContainer = findViewById(R.id.fragment_container);

        navigationView = (BottomNavigationBar) findViewById(R.id.nav_view);

        navigationView.setOnNavigationItemSelectedListener(new BottomNavigationBar.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item)
            {
                openTabPage(item.getItemId());

                // The support tab opens the messenger instead of becoming the selected tab
                if (item.getItemId() != R.id.navigation_support) {
                    return true;
                }
                return false;
            }
        });

        delegateBar = findViewById(R.id.switchBar);
        switchUserName = (LabelView) findViewById(R.id.switchUserName);
        switchUserDestination = (LabelView) findViewById(R.id.switchUserDestination);
        workOrderSwapper = (OvalImageButton) findViewById(R.id.workOrderSwitcher);

        // In hosted mode the switch bar shows with blank labels until setWorkOrderDetail fills
        // them. The swapper button finishes this activity, so the user returns to the activity
        // beneath it in the task.
        if (ProfileStore.shared.inClientHostedMode()) {
            delegateBar.setVisibility(View.VISIBLE);
            switchUserDestination.setText("");
            switchUserName.setText("");
            workOrderSwapper.setOnClickListener(v -> {
                finish();
            });
        }
        else {
            delegateBar.setVisibility(View.GONE);
        }

        // Feature bits of the work order policy decide which tabs are added
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError networkError) {
                handleNetworkError(networkError);
            }

            @Override
            public void success(WorkOrderPolicy results) {
                if (results == null) {
                    return;
                }

                // Each set bit inflates one menu, in the order written here. For example, a
                // feature set with only hasExploreMap and hasHostChat set inflates the explore
                // menu and then the chat menu and skips every other check. A null policy adds no
                // tabs, and a failure goes to handleNetworkError.
                long featureSet = results.getFeatureSet();

                if ((featureSet & WorkOrderFeatures.hasExploreMap) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_explore_menu);
                }
                if ((featureSet & WorkOrderFeatures.hasPersonalHost) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_myhost_menu);
                }
                if ((featureSet & WorkOrderFeatures.hasHostChat) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_chat_menu);
                }
                if ((featureSet & WorkOrderFeatures.hasFavorites) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_favorites_menu);
                }
                if ((featureSet & WorkOrderFeatures.hasSupportChat) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_support_menu);
                    // Seeds the support badge with Intercom's current unread count; later changes
                    // arrive through the listener added by wireCountListener.
                    updateIntercomChatCount();
                }
                if ((featureSet & WorkOrderFeatures.hasCommunity) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_community_menu);
                }
                if ((featureSet & WorkOrderFeatures.hasInBox) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_inbox_menu);
                    startInBox();
                }
                if ((featureSet & WorkOrderFeatures.hasExpenseSupport) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_expense_menu);
                }
                if ((featureSet & WorkOrderFeatures.hasDocumentsSupport) != 0) {
                    navigationView.inflateMenu(R.menu.client_nav_document_menu);
                }
            }
        });

        boolean haveSelectedTab = false;
        // "seltab" is written only when a fragment was showing at save time; -1 marks a fresh
        // start.
        int selectedTab = savedInstanceState == null ? -1 : savedInstanceState.getInt("seltab", -1);

        if (selectedTab != -1) {
            haveSelectedTab = true;
        }

        if (selectedTab == -1) {
            navigationView.setSelectedItemId(R.id.navigation_home2);
        } else {
            navigationView.setSelectedItemId(selectedTab, false);
            // The fragment restored under "fragment" becomes the current one and is cached under
            // its tab ID, so openTabPageInternal reuses it instead of adding a second copy.
            fragmentContents = getSupportFragmentManager().getFragment(savedInstanceState, "fragment");
            if (fragmentContents instanceof BaseFragment) {
                fragmentStore.put(selectedTab, (BaseFragment) fragmentContents);
            }
        }

        // The completion wires the unread listener, and wireCountListener itself checks that
        // Intercom is running, so a startup that fails registers nothing.
        IntercomState.shared.startup(new Finish<Boolean>() {
            @Override
            public void success(Boolean result) {
                wireCountListener();
            }
        });

        Bundle args = this.getIntent().getExtras();

        if (args != null) {
            if (args.getBoolean("reloaded")) {
                Toast.makeText(this, R.string.features_changed, Toast.LENGTH_LONG).show();
            }

            // Any non-null channelSID opens the chat tab after a one-second delay; the SID's value
            // is not used here.
            String channelSID = args.getString("channelSID");
            if (channelSID != null) {
                openChat();
            }
        }

        // The provider scopes the model to this activity, so the same model is returned after
        // recreation. runNetworkRequest is still called on every onCreate, including after
        // rotation.
        model = new ViewModelProvider(this).get(ClientMainActivityModel.class);
        addFailureObserver(model);

        model.runNetworkRequest();

        LiveData<Integer> inboxCount = model.getInboxCount();

        inboxCount.observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer count) {
                updateInboxCount(count);
            }
        });

        LiveData<WorkOrderDetail> workOrderDetail = model.getWorkOrderData();

        // The observer fires only once the activity is started, so the value already held is
        // applied now as well; a null count is ignored by updateInboxCount.
        updateInboxCount(inboxCount.getValue());

        workOrderDetail.observe(this, clientWorkOrderDetail -> {
            setWorkOrderDetail(clientWorkOrderDetail);
       });

        // Same immediate apply for work order detail that is already loaded; null is ignored
        // inside setWorkOrderDetail.
        setWorkOrderDetail(workOrderDetail.getValue());

        noNetwork = findViewById(R.id.no_network);
        noNetwork.setVisibility(View.GONE);

        NetworkConnectivity.shared.getNetworkStatus().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                setNetworkVisibility(isConnected);
            }
        });

        // Applies the current status at once; a null value, before any status is known, shows the
        // no-network view.
        setNetworkVisibility(NetworkConnectivity.shared.getNetworkStatus().getValue());

        // Intent routing runs only on a fresh start. After recreation the restored tab stands and
        // the extras are not applied again. The timer is tied to this activity and delays routing
        // by 1000 ms.
        if (!haveSelectedTab) {
            LifecycleAwareTimer.shared.schedule(this,1000, () -> {

            commonStartActivity(args);
            });
        }

        AndroidPermissionsUtil.shared.checkPermission(this,null);
    }

    /**
     * Ignores null detail. In hosted mode it fills the switch bar: a from-location "Boston" and
     * destination "Paris" give "Boston to Paris", and a null from-location shows the destination
     * alone. It then looks up the work order's chat channel and binds its unread LiveData to the
     * chat badge. A null channel leaves the badge untouched.
     */
    private void setWorkOrderDetail(WorkOrderDetail clientWorkOrderDetail) {
        if (clientWorkOrderDetail == null) {
            return;
        }

        if (ProfileStore.shared.inClientHostedMode()) {
            String userName = clientWorkOrderDetail.getClient().getName();
            String destination = clientWorkOrderDetail.getClientDestination();
            String fromLocation = clientWorkOrderDetail.getClientFromLocation();

            if (fromLocation != null) {
                destination = fromLocation + " to " + destination;
            }
            switchUserName.setText(userName);
            switchUserDestination.setText(destination);
        }

        Chat.shared.getChannel(clientWorkOrderDetail.getChannelUID(), (IChatChannel channel) -> {
            if (channel != null) {
                LiveData<Integer> liveCount = channel.getUnreadCount();

                liveCount.observe(ClientMainActivity.this, new Observer<Integer>() {
                    @Override
                    public void onChanged(Integer count) {
                        updateChatCount(count);
                    }
                });

                updateChatCount(liveCount.getValue());
            }
        });
    }

    private void updateChatCount(Integer integer) {
        // A null count is shown as 0.
        int count = integer == null ? 0 : integer;

        navigationView.setBadgeCount(R.id.navigation_chat, count);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when no fragment is showing; the next onCreate then reads -1 and starts
        // fresh on the home tab.
        if (fragmentContents != null) {
            outState.putInt("seltab", navigationView.getSelectedItemId());
            getSupportFragmentManager().putFragment(outState, "fragment", fragmentContents);
        }
    }

    /**
     * Null counts are skipped and leave the previous badge, unlike updateChatCount, which turns
     * null into 0.
     */
    private void updateInboxCount(Integer integer) {
        if (integer == null) {
            return;
        }

        navigationView.setBadgeCount(R.id.navigation_inbox, integer);
    }

    private void startInBox() {
        Tickets.shared.getCommunity();
    }

    public static void setPendingLaunchURL(String pendingLaunchURL) {
        ClientMainActivity.pendingLaunchURL = pendingLaunchURL;
    }

    /**
     * Read and clear: a second call returns null until setPendingLaunchURL runs again.
     */
    public static String getPendingLaunchURL() {
        String tmp = pendingLaunchURL;
        pendingLaunchURL = null;
        return tmp;
    }

    private void setNetworkVisibility(Boolean aBoolean) {
        boolean isConnected = aBoolean == null ? false : aBoolean;

        // A null status counts as offline, so the no-network view is visible.
        noNetwork.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }

    private void openChat() {
        // Selecting the chat item goes through the bar's listener; the timer is bound to this
        // activity's lifecycle.
        LifecycleAwareTimer.shared.schedule(this, 1000, () -> navigationView.setSelectedItemId(R.id.navigation_chat));

    }

    /**
     * The listener is kept in a field so onDestroy can unregister it, and it is created only when
     * Intercom reports that it is running.
     */
    private void wireCountListener() {

        if (IntercomState.shared.isIntercomRunning()) {

            listener = new UnreadConversationCountListener() {
                @Override
                public void onCountUpdate(int count) {
                    updateIntercomChatCount(count);
                }
            };
            IntercomState.shared.addUnreadConversationCountListener(listener);
        }
    }

    /**
     * Copies the first item in extras whose ID matches into menu as a new item with the same title
     * and icon, in group 0 at order 0, then stops. No match adds nothing.
     */
    private static void appendMenu(Menu menu, ArrayList<MenuItem> extras, int id) {
        for (MenuItem item: extras) {
            if (item.getItemId() == id) {
                menu.add(0, id, 0, item.getTitle()).setIcon(item.getIcon());
                break;
            }
        }
    }

    public void initializeLayout(Bundle savedInstanceState) {
        this.setContentView(R.layout.activity_client_main);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // isFinishing separates final destruction from recreation such as rotation, so the chat
        // client is shut down only when the activity is really going away.
        if (isFinishing()) {
            Chat.shared.shutdownChatClient();
        }

        // Unregistering stops Intercom from calling back into this destroyed activity's navigation
        // bar; clearing the field makes a second onDestroy pass a no-op.
        if (listener != null) {
            IntercomState.shared.removeUnreadConversationCountListener(listener);
            listener = null;
        }

        NotificationCenter.shared.removeObserver(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent is routed at once, without the one-second delay used on a fresh create.
        Bundle extras = intent.getExtras();
        commonStartActivity(extras);
    }

    /**
     * Routes intent extras by the "tab" value. For example, tab "explore" with place_id "42"
     * selects the explore tab and, 500 ms later, posts NOTIFICATION_SELECTLAYER with the map
     * {place_id: "42"}. Unknown tab values fall through every check and do nothing.
     */
    private void commonStartActivity(Bundle args) {

        // The pending launch URL is read and cleared before the tab check, so a stored launch URL is
        // dropped whenever the intent names a tab.
        String launchURL = getPendingLaunchURL();
        String tab = null;
        if (args != null) {
            tab = args.getString("tab");
        }

        // With no tab, the only action is dispatching a pending launch URL, if one was stored.
        if (tab == null) {

            if (launchURL != null) {
                URLDispatcher.shared.openURL(launchURL, this);
            }

            return;
        }
        if (tab.equals("explore")) {
            navigationView.setSelectedItemId(R.id.navigation_explore);

            String layerId = args.getString("layer_id");
            String layerName = args.getString("layer_name");
            String placeId = args.getString("place_id");
            String dataContentId = args.getString("data_content_record_id");

            // The notification is sent only if at least one of the four keys is present, and only
            // the keys that are present go into the map.
            if (layerId != null || layerName != null || placeId != null || dataContentId != null) {
                LifecycleAwareTimer.shared.schedule(this, 500, () -> {

                    Map<String,String> params = new HashMap<>();

                    if (layerId != null) {
                        params.put("layer_id", layerId);
                    }

                    if (layerName != null) {
                        params.put("layer_name", layerName);
                    }

                    if (placeId != null) {
                        params.put("place_id", placeId);
                    }

                    if (dataContentId != null) {
                        params.put("data_content_record_id", dataContentId);
                    }

                    NotificationCenter.shared.postNotification("NOTIFICATION_SELECTLAYER", this, params);
                });
            }
            return;
        }

        // Host chat is preferred. Support chat is the fallback, and for clients that tab opens the
        // Intercom messenger. With neither feature, or on a failed fetch, nothing is selected.
        if (tab.equals("chat")) {
            FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
                @Override
                public void failure(NetworkError networkError) {

                }

                @Override
                public void success(WorkOrderPolicy results) {
                    if (results == null) {
                        return;
                    }
                    if ((results.getFeatureSet() & WorkOrderFeatures.hasHostChat) != 0) {
                        navigationView.setSelectedItemId((R.id.navigation_chat));

                    } else if ((results.getFeatureSet() & WorkOrderFeatures.hasSupportChat) != 0) {
                        navigationView.setSelectedItemId((R.id.navigation_support));
                    }
                }
            });

            return;
        }

        if (tab.equals("community")) {
            FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
                @Override
                public void failure(NetworkError networkError) {

                }

                @Override
                public void success(WorkOrderPolicy results) {
                    if (results == null) {
                        return;
                    }
                    // Without the community feature the user gets a toast rather than a tab.
                    if ((results.getFeatureSet() & WorkOrderFeatures.hasCommunity) != 0) {
                        navigationView.setSelectedItemId(R.id.navigation_community);
                    } else {
                        Toast.makeText(ClientMainActivity.this, R.string.no_communities, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return;

        }

        // Three aliases all select the home tab. The original tab string and the whole extras
        // bundle travel in a HomePageDestination posted 500 ms later.
        if (tab.equals("service") || tab.equals("services") || tab.equals("home")) {
            navigationView.setSelectedItemId(R.id.navigation_home2);

            String destinationTab = tab;
            LifecycleAwareTimer.shared.schedule(this, 500, () -> {
                HomePageDestination destination = new HomePageDestination(destinationTab, args);
                NotificationCenter.shared.postNotification("Notification.NavigateHomePage", this, destination);
            });
            return;
        }

        if (tab.equals("inbox")) {
            // subsection is read before the async feature fetch, and the lambda uses this captured
            // value.
            String subsection = args.getString("subsection");

            FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
                @Override
                public void failure(NetworkError networkError) {

                }

                @Override
                public void success(WorkOrderPolicy results) {
                    if (results == null) {
                        return;
                    }
                    if ((results.getFeatureSet() & WorkOrderFeatures.hasInBox) != 0) {
                        // The subsection, if any, is posted as Notification.NavigateInbox 500 ms
                        // after the inbox tab is selected.
                        navigationView.setSelectedItemId(R.id.navigation_inbox);

                        if (subsection != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Map<String,String> params = new HashMap<>();

                                    params.put("subsection", subsection);

                                    NotificationCenter.shared.postNotification("Notification.NavigateInbox", this, params);
                                }
                            }, 500);
                        }
                    }
                }
            });

            return;
        }
    }

    /**
     * Returns the cached fragment for a tab, or builds one and caches it. Expenses and documents
     * give their web fragments only for clients and an UnauthorizedFragment otherwise. The support
     * ID always maps to UnauthorizedFragment here, because openTabPageInternal handles support for
     * clients before reaching this method. Unknown IDs get an EmptyFragment, which is cached as
     * well. For example, the first call for navigation_chat creates a ChatFragment, and later
     * calls return that same instance.
     */
    private BaseFragment getFragmentForTab(int tabID) {
        BaseFragment contents = fragmentStore.get(tabID);

        if (contents != null) {
            return contents;
        }

        switch (tabID) {
            case R.id.navigation_home2:
                contents = new NewClientHomeFragment();
                break;

            case R.id.navigation_explore:
                contents = new ExploreFragment();
                break;

            case R.id.navigation_myhost:
                contents = new MyHostProfileFragment();
                break;

            case R.id.navigation_chat:
                contents = new ChatFragment();
                break;

            case R.id.navigation_inbox:
                contents = new InBoxFragment();
                break;

                case R.id.navigation_expenses:
                    if (ProfileStore.shared.isClient()) {
                        contents = new ExpenseWebFragment();
                    } else {
                        contents = new UnauthorizedFragment();
                    }
                break;

                case R.id.navigation_documents:
                    if (ProfileStore.shared.isClient()) {
                        contents = new DocumentWebFragment();
                    } else {
                        contents = new UnauthorizedFragment();
                    }
                break;

                case R.id.navigation_favorite:
                contents = new FavoritesFragment();
                break;

                case R.id.navigation_community:
                contents = new CommunityFragment();
                break;

            case R.id.navigation_support:
                contents = new UnauthorizedFragment();
                break;

            default:
                contents = new EmptyFragment();
                break;

        }

        fragmentStore.put(tabID, contents);
        return contents;
    }

    /**
     * Only the my-host and chat tabs are gated: a null policy or a missing feature bit blocks
     * them. Any other ID is selected once the policy arrives. A failed fetch selects nothing, and
     * subTab is not used.
     */
    @Override
    public void loadTabPage(int tabID, int subTab) {
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError networkError) {

            }

            @Override
            public void success(WorkOrderPolicy results) {

                if (tabID == R.id.navigation_myhost) {
                    if (results == null) {
                        return;
                    }
                    if ((results.getFeatureSet() & WorkOrderFeatures.hasPersonalHost) == 0) {
                        return;
                    }
                }
                else if (tabID == R.id.navigation_chat) {
                    if (results == null) {
                        return;
                    }
                    if ((results.getFeatureSet() & WorkOrderFeatures.hasHostChat) == 0) {
                        return;
                    }
                }
                navigationView.setSelectedItemId(tabID);
            }
        });
    }

    private void updateIntercomChatCount() {
        updateIntercomChatCount(IntercomState.shared.getUnreadConversationCount());
    }

    private void updateIntercomChatCount(int count) {
        navigationView.setBadgeCount(R.id.navigation_support, count);
    }

    public void openTabPage(int tabID) {
        // Checks the activity's lifecycle state before touching the window or the feature store.
        Lifecycle lifecycle = getLifecycle();

        if (!lifecycle.getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
            return;
        }

        View currentFocus = getCurrentFocus();

        // Hides the soft keyboard of the focused view so it does not stay over the new tab.
        if (currentFocus != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        }

        // The switch waits until the feature store answers; on failure the tab is not opened, and
        // the policy's contents are not examined here.
        FeatureStore.shared.getFeatures(new Callback<WorkOrderPolicy>() {
            @Override
            public void failure(NetworkError networkError) {

            }

            @Override
            public void success(WorkOrderPolicy results) {
                openTabPageInternal(tabID);
            }
        });
    }

    private void openTabPageInternal(int tabID) {

        // For clients, the support tab starts Intercom and shows its messenger only if startup
        // reports true; the container and fragmentContents stay unchanged.
        if (tabID == R.id.navigation_support && ProfileStore.shared.isClient()) {

            IntercomState.shared.startup(new Finish<Boolean>() {
                @Override
                public void success(Boolean result) {
                    if (result) {
                        IntercomState.shared.displayMessenger();
                    }
                }
            });
            return;
        }

        BaseFragment contents = fragmentStore.get(tabID);

        // Nothing happens when the tab's cached fragment is already the one showing.
        if (contents != fragmentContents || contents == null) {

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // A newly created fragment goes through add below; a cached one is raised back to
            // RESUMED after being held at STARTED while hidden.
            if (contents == null) {
                contents = getFragmentForTab(tabID);
            } else {
                fragmentTransaction.setMaxLifecycle(contents, Lifecycle.State.RESUMED);
            }

            // Every child view of the container is also hidden directly, on top of the
            // transaction's hide below.
            int count = this.fragmentContainer.getChildCount();

            for (int i=0; i < count; i++) {
                View child = this.fragmentContainer.getChildAt(i);
                child.setVisibility(View.GONE);
            }

            if (fragmentContents != null) {
                // The outgoing fragment is capped at STARTED and hidden rather than removed, so
                // its view and state remain for reuse when its tab returns.
                fragmentTransaction.setMaxLifecycle(fragmentContents, Lifecycle.State.STARTED);
                fragmentTransaction.hide(fragmentContents);
            }

            // isAdded is also true for a fragment restored from saved state, which is shown rather
            // than added again.
            if (contents.isAdded()) {
                fragmentTransaction.show(contents);
            } else {
                try {
                    fragmentTransaction.add(R.id.fragment_container, contents);
                } catch (IllegalStateException ex) {
                }
            }

            // Tab switches can arrive from async feature callbacks after state has been saved;
            // commitAllowingStateLoss lets them commit then instead of throwing. fragmentContents
            // is updated at once, although the commit is carried out later.
            fragmentTransaction.commitAllowingStateLoss();
            fragmentContents = contents;
        }
    }

    /**
     * Successful results go to the visible fragment by type: layer selection to ExploreFragment,
     * and photo, video and gallery results to ChatFragment. If another tab is showing when a
     * result arrives, that result is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Constants.REQUEST_SELECTLAYERS) {
            if (resultCode == RESULT_OK) {
                if (fragmentContents instanceof ExploreFragment) {
                    ExploreFragment fragment = (ExploreFragment)fragmentContents;
                    fragment.setSelectedLayers();
                }
            }
        } else if (requestCode == Constants.REQUEST_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (fragmentContents instanceof ChatFragment) {
                    ChatFragment fragment = (ChatFragment) fragmentContents;

                    fragment.handleTakePhotoResult(data);
                }
            }
        } else if (requestCode == Constants.REQUEST_VIDEO) {
            if (resultCode == RESULT_OK) {
                if (fragmentContents instanceof ChatFragment) {
                    ChatFragment fragment = (ChatFragment) fragmentContents;

                    fragment.handleTakeVideoResult(data);
                }
            }
        }
        else if (requestCode == Constants.REQUEST_GALLERY_IMAGE) {
            if (resultCode == RESULT_OK) {
                if (fragmentContents instanceof ChatFragment) {
                    ChatFragment fragment = (ChatFragment) fragmentContents;

                    fragment.handleGalleryResult(data);
                }
            }
        }
    }

    /**
     * Back is handled in order: the visible fragment gets the first chance, then any tab other
     * than home returns to home, and only from home does the default back behaviour run. The
     * instanceof check also covers a null fragmentContents.
     */
    @Override
    public void onBackPressed() {

        boolean handled = false;
        if (fragmentContents instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment)fragmentContents;

            if (fragment.onBackPressed()) {
                handled = true;
            }
        }

        if (!handled) {

            if (navigationView.getSelectedItemId() != R.id.navigation_home2) {
                loadTabPage(R.id.navigation_home2, 0);
                handled = true;
            }
        }

        if (!handled) {
            super.onBackPressed();
        }
    }

    @Override
    protected Properties getScreenProperties() {
        // Returns no screen properties for this activity.
        return null;
    }
}
