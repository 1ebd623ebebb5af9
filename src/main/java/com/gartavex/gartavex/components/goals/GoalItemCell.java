/*
 * Binds one GoalItem into a row showing its text, optional subtext, a status icon, a due-date
 * label and optional call-to-action and help buttons. setGoalItem sets every view from the item
 * and the current theme. It also records the canceled, enabled and complete flags that the click
 * handlers and setComplete read later. setComplete re-applies only the icon and CTA styling
 * through setCompletionState, and leaves canceled rows unchanged. Clicks are forwarded to the
 * owner's Call callbacks; the CTA callback runs only for enabled items, while help runs
 * regardless.
 */
package com.gartavex.gartavex.components.goals;

import android.view.View;
import android.view.ViewGroup;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.data.FontAwesomeIcon;
import com.gartavex.gartavex.data.goals.GoalCTARecord;
import com.gartavex.gartavex.data.goals.GoalItem;
import com.gartavex.gartavex.themes.Theme;
import com.gartavex.gartavex.themes.ThemeStore;
import com.gartavex.gartavex.utils.Call;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.GartavexSVGImageView;
import com.gartavex.gartavex.view.buttons.DisclosureButton;
import com.gartavex.gartavex.view.text.LabelView;

public class GoalItemCell {
    private View rootView;

    private LabelView title;
    private LabelView subtitle;
    private GartavexSVGImageView icon;
    private LabelView dueDateLabel;
    private DisclosureButton ctaButton;
    private DisclosureButton helpButton;
    private ViewGroup buttons;

    private GoalItem goalItem;
    private boolean isComplete;

    private boolean isCanceled;
    private boolean isEnabled;

    /**
     * Both callbacks may be null; the listeners check before invoking. They read the fields at
     * click time, so callbacks can be set after construction.
     */
    private Call<GoalItemCell> ctaCallback;
    private Call<GoalItemCell> helpCallback;

    public GoalItemCell(View rootView) {
        this.rootView = rootView;

        this.title = rootView.findViewById(R.id.title);
        this.subtitle = rootView.findViewById(R.id.subtitle);
        this.icon = rootView.findViewById(R.id.icon);
        this.dueDateLabel = rootView.findViewById(R.id.dueDate);
        this.ctaButton = rootView.findViewById(R.id.ctaButton);
        this.helpButton = rootView.findViewById(R.id.helpButton);
        this.buttons = rootView.findViewById(R.id.buttons);

        ctaButton.setOnClickListener(view -> {
            // A disabled item's CTA stays clickable at the view level, but the tap is dropped
            // here.
            if (isEnabled) {
                if (ctaCallback != null) {
                    ctaCallback.invoke(this);
                }
            }
        });
        helpButton.setOnClickListener(view -> {
            if (helpCallback != null) {
                helpCallback.invoke(this);
            }
        });
    }

    public void setGoalItem(GoalItem goalItem, boolean isComplete) {
        this.goalItem = goalItem;
        this.isComplete = isComplete;

        this.isCanceled = this.goalItem.item.isCanceled();

        this.isEnabled = this.goalItem.item.enabled;
        // Both branches set alpha, so rebinding the cell with an enabled item undoes the dimming
        // left by a disabled one.
        if (!this.isEnabled) {
            this.rootView.setAlpha(0.4f);
        } else {
            this.rootView.setAlpha(1.0f);
        }

        Theme theme = ThemeStore.shared.getCurrentTheme();
        int primary;
        int success;
        // Complete and not canceled keeps the theme colors as named; otherwise primary and success
        // swap. As a result, an incomplete item's icon uses theme primary and its CTA text uses
        // theme success.
        if (this.isComplete && ! this.isCanceled) {
            success = theme.color.success;
            primary = theme.color.primary;
        } else {
            success = theme.color.primary;
            primary = theme.color.success;
        }
        int disabledPrimary = theme.color.disabledPrimary;
        int iconColor = success;

        // A canceled item always shows the minus-square glyph, even when the item has no icon of
        // its own.
        if (this.isCanceled) {
            this.icon.setVisibility(View.VISIBLE);
            FontAwesomeIcon iconSVG = new FontAwesomeIcon("fal", "minus-square");
            this.icon.loadSVG(iconSVG.getIconURL(), iconColor);
        } else {
            FontAwesomeIcon icon = goalItem.icon;
            if (icon == null) {
                this.icon.setVisibility(View.GONE);
            } else {
                this.icon.setVisibility(View.VISIBLE);
                // Only a completed item shows its own icon; an incomplete one shows the empty
                // square glyph in its place.
                if (this.isComplete) {
                    this.icon.loadSVG(icon.getIconURL(), iconColor);
                } else {
                    FontAwesomeIcon iconSVG = new FontAwesomeIcon("fal", "square");
                    this.icon.loadSVG(iconSVG.getIconURL(), iconColor);
                }
            }
        }

        this.title.setText(goalItem.item.getText());
        String subtext = goalItem.item.getSubtext();
        if ((subtext == null) || (subtext.isEmpty())) {
            this.subtitle.setVisibility(View.GONE);
        } else {
            this.subtitle.setVisibility(View.VISIBLE);
            this.subtitle.setText(goalItem.item.getSubtext());
        }

        boolean showButtons = false;

        if (goalItem.item.hasDueDate()) {
            GregorianDate today = new GregorianDate();
            GregorianDate dueDate = goalItem.item.getDueDate();
            if (dueDate != null) {
                dueDateLabel.setVisibility(View.VISIBLE);
                // Under the Comparable convention, a negative result means due later, zero means
                // due today, and positive means past due. For example, a due date of yesterday
                // gives a positive result and the past-due string.
                int dateComparison = today.compareTo(dueDate);
                String dueDateStr = "Due " + DateFormatter.shared.formatDeltaDate(dueDate, true, true, DateFormatter.WeekdayFormat.None);
                if (dateComparison < 0) {
                    dueDateLabel.setText(dueDateStr);
                    dueDateLabel.setTextThemeColor(5);
                } else if (dateComparison == 0) {
                    dueDateLabel.setText(dueDateStr);
                    // Due today uses a fixed ARGB color rather than a theme color index as the
                    // other two cases do.
                    dueDateLabel.setTextColor(0xffff9900);
                } else {
                    dueDateLabel.setText(R.string.goal_label_pastdue);
                    dueDateLabel.setTextThemeColor(8);
                }
                // Any shown due date makes the button row visible, even without a CTA or help
                // record.
                showButtons = true;
            } else {
                dueDateLabel.setVisibility(View.GONE);
            }
        } else {
            dueDateLabel.setVisibility(View.GONE);
        }

        // Canceled items show a disabled CTA with the cancelled label and hide help. The other
        // branch re-enables the CTA, so a rebound cell does not stay disabled.
        if (this.isCanceled) {
            this.ctaButton.setVisibility(View.VISIBLE);
            this.ctaButton.setText(R.string.goal_cancelled);
            this.ctaButton.setTextColor(disabledPrimary);
            this.ctaButton.setEnabled(false);
            this.helpButton.setVisibility(View.GONE);
            showButtons = true;
        } else {
            if (goalItem.item.getHelpRecord() != null) {
                this.helpButton.setVisibility(View.VISIBLE);
                showButtons = true;
            } else {
                this.helpButton.setVisibility(View.GONE);
            }

            GoalCTARecord cta = goalItem.item.getCTARecord();
            if (cta == null) {
                this.ctaButton.setVisibility(View.GONE);
            } else {
                this.ctaButton.setVisibility(View.VISIBLE);
                this.ctaButton.setEnabled(true);
                this.ctaButton.setTextColor(isEnabled ? primary : disabledPrimary);
                // A complete item shows cta.ctaIncomplete and an incomplete one shows
                // cta.ctaComplete; setCompletionState uses the same mapping.
                if (this.isComplete) {
                    this.ctaButton.setText(cta.ctaIncomplete);
                } else {
                    this.ctaButton.setText(cta.ctaComplete);
                }
                showButtons = true;
            }
        }

        // The row is hidden only when no due date, help record, CTA or cancel state set
        // showButtons.
        this.buttons.setVisibility(showButtons ? View.VISIBLE :View.GONE);
    }

    /**
     * Re-applies the completion-dependent icon and CTA styling without touching visibility, title
     * or due date. A null icon or CTA leaves those views as setGoalItem left them.
     */
    private void setCompletionState() {
        // Canceled rows keep their cancel glyph and disabled CTA whatever isComplete becomes.
        if (this.isCanceled) {
            return;
        }
        Theme theme = ThemeStore.shared.getCurrentTheme();

        int primary;
        int success;
        if (this.isComplete) {
            success = theme.color.success;
            primary = theme.color.primary;
        } else {
            success = theme.color.primary;
            primary = theme.color.success;
        }
        int iconColor = success;
        int disabledPrimary = theme.color.disabledPrimary;

        FontAwesomeIcon icon = goalItem.icon;
        if (icon != null) {
            this.icon.setVisibility(View.VISIBLE);
            if (this.isComplete) {
                this.icon.loadSVG(icon.getIconURL(), iconColor);
            } else {
                FontAwesomeIcon iconSVG = new FontAwesomeIcon("fal", "square");
                this.icon.loadSVG(iconSVG.getIconURL(), iconColor);
            }
        }

        GoalCTARecord cta = goalItem.item.getCTARecord();
        if (cta != null) {
            this.ctaButton.setTextColor(isEnabled ? primary : disabledPrimary);
            if (this.isComplete) {
                this.ctaButton.setText(cta.ctaIncomplete);
            } else {
                this.ctaButton.setText(cta.ctaComplete);
            }
        }
    }

    public void setHighlighted() {
    }

    public boolean isComplete() {
        return isComplete;
    }

    /**
     * Requires setGoalItem first: unless the cell is canceled, setCompletionState dereferences
     * goalItem and throws a NullPointerException if it is null.
     */
    public void setComplete(boolean complete) {
        isComplete = complete;

        setCompletionState();
    }

    public Call<GoalItemCell> getCtaCallback() {
        return ctaCallback;
    }

    public void setCtaCallback(Call<GoalItemCell> ctaCallback) {
        this.ctaCallback = ctaCallback;
    }

    public Call<GoalItemCell> getHelpCallback() {
        return helpCallback;
    }

    public void setHelpCallback(Call<GoalItemCell> helpCallback) {
        this.helpCallback = helpCallback;
    }
}
