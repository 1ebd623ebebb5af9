/*
 * Runs the host's tabbed main screen. The bottom bar's selection calls openTabPage, which creates
 * each tab's fragment once, caches it in fragmentStore, hides the current page and shows or adds
 * the new one. Hidden pages are capped at STARTED. The selected tab survives recreation through
 * "seltab". Launch and new-intent extras can jump to a tab or to chat. A no-network banner follows
 * NetworkConnectivity, the chat badge follows CountBroadcast, and the chat client is shut down
 * once the activity is finishing.
 */
package com.gartavex.gartavex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.Observer;
import com.gartavex.gartavex.Constants;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.fragment.BaseFragment;
import com.gartavex.gartavex.fragment.ChatListFragment;
import com.gartavex.gartavex.fragment.ClientListFragment;
import com.gartavex.gartavex.fragment.EmptyFragment;
import com.gartavex.gartavex.fragment.ExploreFragment;
import com.gartavex.gartavex.fragment.HostHomeFragment;
import com.gartavex.gartavex.fragment.PhoneFragment;
import com.gartavex.gartavex.fragment.TimeBillingFragment;
import com.gartavex.gartavex.network.NetworkConnectivity;
import com.gartavex.gartavex.twilio.chat.Chat;
import com.gartavex.gartavex.utils.AndroidPermissionsUtil;
import com.gartavex.gartavex.utils.CountBroadcast;
import com.gartavex.gartavex.utils.LifecycleAwareTimer;
import com.gartavex.gartavex.utils.NotificationCenter;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;
import com.gartavex.gartavex.view.text.ToastView;
import com.segment.analytics.Properties;

import java.util.HashMap;
import java.util.Map;

public class HostMainActivity extends BaseTabbedActivity {

    private final static String TAGCOUNT = "COUNT";

    private BottomNavigationBar navigationView;
    /**
     * Fragments keyed by navigation item id, kept for the activity's life; fragmentContents is the
     * one currently shown.
     */
    private HashMap<Integer, BaseFragment> fragmentStore;
    private FrameLayout fragmentContainer;
    private Handler handler;
    private Fragment fragmentContents;

    private ToastView noNetwork;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_host_main);
        this.activityType = BaseTabbedActivity.ActivityType.HostActivity;

        this.fragmentStore = new HashMap<>();
        this.handler = new Handler(Looper.getMainLooper());

        this.fragmentContainer = findViewById(R.id.fragment_container);

        this.navigationView = findViewById(R.id.nav_view);
        this.navigationView.setOnNavigationItemSelectedListener(new BottomNavigationBar.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                HostMainActivity.this.openTabPage(item.getItemId());
                return true;
            }
        });

        // "seltab" is written by onSaveInstanceState.
        int defaultTab = R.id.navigation_host_home;
        if (savedInstanceState != null) {
            defaultTab = savedInstanceState.getInt("seltab", defaultTab);
            // The tab pages the fragment manager restored are dropped; the selected tab's page is
            // made afresh below, so no second page is added over an old one.
            FragmentTransaction clear = getSupportFragmentManager().beginTransaction();
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                if (restored.getId() == R.id.fragment_container) {
                    clear.remove(restored);
                }
            }
            // commitNow applies the removals at once, before the tab selection below adds a fresh
            // page.
            clear.commitNow();
        }
        // Selecting the item is how the first page gets shown; nothing else in onCreate calls
        // openTabPage.
        this.navigationView.setSelectedItemId(defaultTab);


        // initialize badges
        CountBroadcast.shared.addObserver(this,
                "chat",
                (key, count) -> HostMainActivity.this.setChatCount(count));

        // A launch carrying "channelSID" switches to the chat tab through openChat.
        Bundle b = this.getIntent().getExtras();
        if (b != null) {
            String channelSID = b.getString("channelSID");
            if (channelSID != null) {
                this.openChat(channelSID);
            }
        }

        this.noNetwork = findViewById(R.id.no_network);
        this.noNetwork.setVisibility(View.GONE);

        NetworkConnectivity.shared.getNetworkStatus().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean isConnected) {
                HostMainActivity.this.setNetworkVisibility(isConnected);
            }
        });
        // Applies the current value at once. Null counts as disconnected, so the banner shows
        // until true arrives.
        this.setNetworkVisibility(NetworkConnectivity.shared.getNetworkStatus().getValue());


        // Check permissions
        AndroidPermissionsUtil.shared.checkPermission(this, null);
    }

    private void setNetworkVisibility(Boolean connectivity) {
        boolean isConnected = (connectivity == null ? false : connectivity);
        this.noNetwork.setVisibility(isConnected ? View.GONE : View.VISIBLE);
    }

    private void openChat(String channelSID) {
        // Waits 1000 ms through LifecycleAwareTimer before selecting the chat tab with sub-tab 0.
        LifecycleAwareTimer.shared.schedule(HostMainActivity.this, 1000, () -> {
            loadTabPage(R.id.navigation_chat, 0);
        });
    }

    /**
     * Maps "tab" values to items: explore, chat, clients, "bookings" to the phone tab,
     * "timesheets" to the timesheet tab, and "service"/"services" to home. Both setSelectedItemId
     * and openTabPage are called; openTabPage returns early once the page is shown, so no page is
     * added twice.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // switch to the tab named in the intent extras
        Bundle bundle = intent.getExtras();
        String tab = bundle != null ? bundle.getString("tab") : null;
        if (tab != null) {
            if (tab.equals("explore")) {
                navigationView.setSelectedItemId(R.id.navigation_explore);
                openTabPage(R.id.navigation_explore);
            } else if (tab.equals("chat")) {
                navigationView.setSelectedItemId(R.id.navigation_chat);
                openTabPage(R.id.navigation_chat);
            } else if (tab.equals("clients")) {
                navigationView.setSelectedItemId(R.id.navigation_clients);
                openTabPage(R.id.navigation_clients);
            } else if (tab.equals("bookings")) {
                navigationView.setSelectedItemId(R.id.navigation_phone);
                openTabPage(R.id.navigation_phone);
            } else if (tab.equals("timesheets")) {
                navigationView.setSelectedItemId(R.id.navigation_timesheet_bookings);
                openTabPage(R.id.navigation_timesheet_bookings);
            } else if (tab.equals("service") || tab.equals("services")) {
                navigationView.setSelectedItemId(R.id.navigation_host_home);
                openTabPage(R.id.navigation_host_home);

                String serviceId = bundle.getString("service_category_id");
                String serviceName = bundle.getString("service_category_name");
                // A category id wins over a name. The navigation notification goes out 500 ms
                // later with a one-entry map, after the home page has been switched in.
                if (serviceId != null) {
                    LifecycleAwareTimer.shared.schedule(HostMainActivity.this, 500, () -> {
                        Map<String, Object> result = new HashMap<>();
                        result.put("service_category_id", serviceId);
                        NotificationCenter.shared.postNotification("Notification.NavigateHostHomeService", HostMainActivity.this, result);
                    });
                } else if (serviceName != null) {
                    LifecycleAwareTimer.shared.schedule(HostMainActivity.this, 500, () -> {
                        Map<String, Object> result = new HashMap<>();
                        result.put("service_category_name", serviceName);
                        NotificationCenter.shared.postNotification("Notification.NavigateHostHomeService", HostMainActivity.this, result);
                    });
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only when finishing, not when the activity is recreated for a configuration change.
        if (this.isFinishing()) {
            Chat.shared.shutdownChatClient();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("seltab", navigationView.getSelectedItemId());
    }

    /**
     * Returns the cached fragment for tabid, or creates one and caches it. Any id not listed,
     * including navigation_explore, gets an EmptyFragment.
     */
    private BaseFragment getFragmentForTab(int tabid) {
        BaseFragment fragment = this.fragmentStore.get(tabid);
        if (fragment != null) {
            return fragment;
        }
        switch (tabid) {
            case R.id.navigation_host_home:
                fragment = new HostHomeFragment();
                break;
            case R.id.navigation_phone:
                fragment = new PhoneFragment();
                break;
            case R.id.navigation_chat:
                fragment = new ChatListFragment();
                break;
            case R.id.navigation_clients:
                fragment = new ClientListFragment();
                break;
            case R.id.navigation_timesheet_bookings:
                fragment = new TimeBillingFragment();
                break;
            default:
                fragment = new EmptyFragment();
                break;
        }

        this.fragmentStore.put(tabid, fragment);
        return fragment;
    }

    /**
     * Switches tabs through the bar's selection. For the timesheet tab it waits 500 ms and then
     * opens subtabid, but only if the shown page is a TimeBillingFragment by then.
     */
    public void loadTabPage(int tabid, int subtabid) {
        navigationView.setSelectedItemId(tabid);
        if (tabid == R.id.navigation_timesheet_bookings) {
            LifecycleAwareTimer.shared.schedule(this, 500, () -> {
                if (this.fragmentContents instanceof TimeBillingFragment) {
                    ((TimeBillingFragment) this.fragmentContents).openSubtab(subtabid);
                }
            });
        }
    }

    private void setChatCount(Integer count) {
        // A null count clears the badge as 0.
        int howmany = (count == null ? 0 : count.intValue());
        this.navigationView.setBadgeCount(R.id.navigation_chat, howmany);
    }


    public void openTabPage(int tabid) {
        // INITIALIZED is the lowest live state, so this returns only once the activity is
        // DESTROYED.
        if (!this.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.INITIALIZED)) {
            return;
        }

        // Hides the soft keyboard of whatever view has focus before the page changes.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        BaseFragment fragment = this.fragmentStore.get(tabid);
        // Selecting the tab that is already shown does nothing.
        if (fragment == this.fragmentContents && fragment != null) {
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        // A page never shown before is created here; a cached page gets its lifecycle cap raised
        // back to RESUMED, undoing the STARTED cap set when it was hidden.
        if (fragment == null) {
            fragment = this.getFragmentForTab(tabid);
        } else {
            transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED);
        }

        // Hides every child view of the container directly, on top of the transaction's hide and
        // show.
        int count = this.fragmentContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = this.fragmentContainer.getChildAt(i);
            childView.setVisibility(View.GONE);
        }

        if (this.fragmentContents != null) {
            // The outgoing page is capped at STARTED so that only the shown page is resumed.
            transaction.setMaxLifecycle(this.fragmentContents, Lifecycle.State.STARTED);
            transaction.hide(this.fragmentContents);
        }
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            // If add throws IllegalStateException, the transaction still commits the hide of the
            // old page and fragmentContents still moves to the new one.
            try {
                transaction.add(R.id.fragment_container, fragment);
            } catch (IllegalStateException e) {
                // do nothing
            }
        }
        // commit runs later, but fragmentContents is updated at once so a repeat call for this tab
        // returns early.
        transaction.commit();
        this.fragmentContents = fragment;

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A layer selection accepted with RESULT_OK is passed to the cached explore page, only if
        // it is an ExploreFragment.
        if (requestCode == Constants.REQUEST_SELECTLAYERS) {
            if (resultCode == RESULT_OK) {
                BaseFragment fragment = this.fragmentStore.get(R.id.navigation_explore);
                if (fragment instanceof ExploreFragment) {
                    ((ExploreFragment) fragment).setSelectedLayers();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the home tab, and only from home leaves the activity.
        if (this.navigationView.getSelectedItemId() != R.id.navigation_host_home) {
            this.loadTabPage(R.id.navigation_host_home, 0);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected Properties getScreenProperties() {
        // No screen properties are supplied to the base class.
        return null;
    }
}
