/*
 * Shows a fixed screen of custom buttons and a bottom navigation bar, each put into a chosen
 * visual state when the activity is created. onCreate inflates the layout and looks up four groups
 * of four RoundTextButton views and four groups of four SubmitButton views. In every group the
 * second button is left in its default state, the first is disabled, the third is pressed and the
 * fourth is selected. Every one of the 32 buttons also gets setDisableUI(true), and the navigation
 * bar is given a badge and a selected item.
 */
package com.gartavex.gartavex.activity;

import android.os.Bundle;
import android.widget.ScrollView;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.buttons.RoundTextButton;
import com.gartavex.gartavex.view.buttons.SubmitButton;
import com.gartavex.gartavex.view.buttons.TestButton;
import com.gartavex.gartavex.view.navigation.BottomNavigationBar;

public class TestActivity extends BaseActivity {
    /**
     * Fields are named by row and group: rrN_M holds state N (1 disabled, 2 default, 3 pressed, 4
     * selected) in group M, and the first group has no suffix.
     */
    private RoundTextButton rr1;
    private RoundTextButton rr1_2;
    private RoundTextButton rr1_3;
    private RoundTextButton rr1_4;
    private RoundTextButton rr2;
    private RoundTextButton rr2_2;
    private RoundTextButton rr2_3;
    private RoundTextButton rr2_4;
    private RoundTextButton rr3;
    private RoundTextButton rr3_2;
    private RoundTextButton rr3_3;
    private RoundTextButton rr3_4;
    private RoundTextButton rr4;
    private RoundTextButton rr4_2;
    private RoundTextButton rr4_3;
    private RoundTextButton rr4_4;
    /**
     * The SubmitButton fields follow the same row and group naming as the RoundTextButton fields
     * above.
     */
    private SubmitButton sb1, sb1_2, sb1_3, sb1_4;
    private SubmitButton sb2, sb2_2, sb2_3, sb2_4;
    private SubmitButton sb3, sb3_2, sb3_3, sb3_4;
    private SubmitButton sb4, sb4_2, sb4_3, sb4_4;

    private TestButton testButton;

    private BottomNavigationBar navBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call, otherwise every lookup below
        // returns null and the first setter throws a NullPointerException.
        setContentView(R.layout.activity_test);
        ScrollView scrollView = this.findViewById(R.id.scrollView);
        rr1 = this.findViewById(R.id.rr1);
        rr2 = this.findViewById(R.id.rr2);
        rr3 = this.findViewById(R.id.rr3);
        rr4 = this.findViewById(R.id.rr4);
        // The state setters run only after all four lookups of the group, so an id missing from
        // activity_test surfaces here as a NullPointerException.
        rr1.setEnabled(false);
        rr3.setPressed(true);
        rr4.setSelected(true);
        // setDisableUI is applied to all four buttons of the group, so each group shows that flag
        // combined with a different standard view state.
        rr1.setDisableUI(true);
        rr2.setDisableUI(true);
        rr3.setDisableUI(true);
        rr4.setDisableUI(true);

        rr1_2 = this.findViewById(R.id.rr1_2);
        rr2_2 = this.findViewById(R.id.rr2_2);
        rr3_2 = this.findViewById(R.id.rr3_2);
        rr4_2 = this.findViewById(R.id.rr4_2);
        rr1_2.setEnabled(false);
        rr3_2.setPressed(true);
        rr4_2.setSelected(true);
        rr1_2.setDisableUI(true);
        rr2_2.setDisableUI(true);
        rr3_2.setDisableUI(true);
        rr4_2.setDisableUI(true);
        rr1_3 = this.findViewById(R.id.rr1_3);
        rr2_3 = this.findViewById(R.id.rr2_3);
        rr3_3 = this.findViewById(R.id.rr3_3);
        rr4_3 = this.findViewById(R.id.rr4_3);
        rr1_3.setEnabled(false);
        rr3_3.setPressed(true);
        rr4_3.setSelected(true);
        rr1_3.setDisableUI(true);
        rr2_3.setDisableUI(true);
        rr3_3.setDisableUI(true);
        rr4_3.setDisableUI(true);
        rr1_4 = this.findViewById(R.id.rr1_4);
        rr2_4 = this.findViewById(R.id.rr2_4);
        rr3_4 = this.findViewById(R.id.rr3_4);
        rr4_4 = this.findViewById(R.id.rr4_4);
        rr1_4.setEnabled(false);
        rr3_4.setPressed(true);
        rr4_4.setSelected(true);
        rr1_4.setDisableUI(true);
        rr2_4.setDisableUI(true);
        rr3_4.setDisableUI(true);
        rr4_4.setDisableUI(true);

        sb1 = this.findViewById(R.id.sb1);
        sb2 = this.findViewById(R.id.sb2);
        sb3 = this.findViewById(R.id.sb3);
        sb4 = this.findViewById(R.id.sb4);
        sb1.setEnabled(false);
        sb3.setPressed(true);
        sb4.setSelected(true);
        // In the first SubmitButton group the fourth button is also disabled on top of being
        // selected, a combination the other three groups do not repeat.
        sb4.setEnabled(false);
        sb1.setDisableUI(true);
        sb2.setDisableUI(true);
        sb3.setDisableUI(true);
        sb4.setDisableUI(true);
        sb1_2 = this.findViewById(R.id.sb1_2);
        sb2_2 = this.findViewById(R.id.sb2_2);
        sb3_2 = this.findViewById(R.id.sb3_2);
        sb4_2 = this.findViewById(R.id.sb4_2);
        sb1_2.setEnabled(false);
        sb3_2.setPressed(true);
        sb4_2.setSelected(true);
        sb1_2.setDisableUI(true);
        sb2_2.setDisableUI(true);
        sb3_2.setDisableUI(true);
        sb4_2.setDisableUI(true);
        sb1_3 = this.findViewById(R.id.sb1_3);
        sb2_3 = this.findViewById(R.id.sb2_3);
        sb3_3 = this.findViewById(R.id.sb3_3);
        sb4_3 = this.findViewById(R.id.sb4_3);
        sb1_3.setEnabled(false);
        sb3_3.setPressed(true);
        sb4_3.setSelected(true);
        sb1_3.setDisableUI(true);
        sb2_3.setDisableUI(true);
        sb3_3.setDisableUI(true);
        sb4_3.setDisableUI(true);
        sb1_4 = this.findViewById(R.id.sb1_4);
        sb2_4 = this.findViewById(R.id.sb2_4);
        sb3_4 = this.findViewById(R.id.sb3_4);
        sb4_4 = this.findViewById(R.id.sb4_4);
        sb1_4.setEnabled(false);
        sb3_4.setPressed(true);
        sb4_4.setSelected(true);
        sb1_4.setDisableUI(true);
        sb2_4.setDisableUI(true);
        sb3_4.setDisableUI(true);
        sb4_4.setDisableUI(true);


        navBar = findViewById(R.id.nav_view);
        // The badge is keyed by menu item id, so navigation_chat must be an item of the bar's
        // menu; 123 is a three-digit count.
        navBar.setBadgeCount(R.id.navigation_chat, 123);
        // Marks the timesheet bookings item as current, so the chat item carrying the badge is not
        // the selected one.
        navBar.setSelectedItemId(R.id.navigation_timesheet_bookings);
    }
}
