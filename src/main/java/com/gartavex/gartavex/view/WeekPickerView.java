/*
 * A horizontal strip of week cards, where each adapter position maps to a week offset relative to
 * today as offset = position + weekStart. Nothing is shown until setToday supplies a date, because
 * the item count stays zero until then. A tap on a card stores the selected offset, rebinds the
 * old and new cards so only the selected one gets the default text color, scrolls the new card
 * into the middle, and then reports the offset to the listener. The selected offset survives a
 * state save, and restoring it stops the initial jump to the current week.
 */
package com.gartavex.gartavex.view;

import android.content.Context;
import android.graphics.PointF;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.utils.C;
import com.gartavex.gartavex.utils.DateFormatter;
import com.gartavex.gartavex.utils.GregorianDate;
import com.gartavex.gartavex.view.text.LabelView;

public class WeekPickerView extends RecyclerView {
  /**
   * Lowest week offset shown, which is also the offset at position 0; it is kept at zero or below
   * so that offset 0 (this week) is always in range.
   */
  private int weekStart = -30;
  /**
   * Exclusive upper bound on offsets: the count is weekEnd - weekStart, so the defaults give 82
   * cards for offsets -30 through 51.
   */
  private int weekEnd = 52;
  private GregorianDate today;
  private int selectedWeekOffset;
  private OnWeekChangedNotification weekChangeNotification;
  /**
   * Set while the first scroll to the current week is still owed; the restore clears it so a
   * restored scroll position is kept.
   */
  private boolean needsLayout;
  private InternalLayoutManager layoutManager;

  public interface OnWeekChangedNotification {
    public void onChange(int weekOffset);
  }

  public WeekPickerView(Context context) {
    super(context);

    internalInit(context);
  }

  public WeekPickerView(Context context, AttributeSet attrs) {
    super(context, attrs);

    internalInit(context);
  }

  public WeekPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    internalInit(context);
  }

  /**
   * Every constructor ends here. Change animations are turned off so that notifyItemChanged
   * rebinds a card in place, with no crossfade when the selection moves.
   */
  private void internalInit(Context context) {
    needsLayout = true;
    layoutManager = new InternalLayoutManager(context);
    this.setLayoutManager(layoutManager);
    this.setAdapter(adapter);
    ((SimpleItemAnimator)this.getItemAnimator()).setSupportsChangeAnimations(false);
  }

  public void setOnWeekChangedNotification(OnWeekChangedNotification notification) {
    weekChangeNotification = notification;
  }

  public void setToday(GregorianDate date) {
    today = date;
    adapter.notifyDataSetChanged();
  }

  /**
   * Clamps start to at most 0 and end to at least 0. For example, setWeekRange(5, -3) gives
   * weekStart 0 and weekEnd 0, which is an empty strip.
   */
  public void setWeekRange(int start, int end) {
    if (end < 0) {
      end = 0;
    }

    weekStart = start > 0 ? 0 : start;
    weekEnd = end;
    adapter.notifyDataSetChanged();
  }

  @Override 
  protected Parcelable onSaveInstanceState() {
    Parcelable parent = super.onSaveInstanceState();

    return new WeekPickerSaveState(parent, selectedWeekOffset);
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    // Foreign state, such as RecyclerView's own, goes straight to the superclass. Our wrapper is
    // unpacked first so the superclass still gets its own part back.
    if (state instanceof WeekPickerSaveState == false) {
      super.onRestoreInstanceState(state);
    }
    else {
      WeekPickerSaveState savedState = (WeekPickerSaveState)state;
      super.onRestoreInstanceState(savedState.parent);
      selectedWeekOffset = savedState.selectedWeek;
      needsLayout = false;
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    
    // Posted so that it runs after the first layout pass, when getWidth() is no longer 0.
    this.getHandler().post(new Runnable() {
      public void run() {
        if (needsLayout) {
          needsLayout = false;
            // The card is 136dp wide, so this is 136 × densityDpi / 160. At 320dpi that is 272px.
            int pxWeekWidth = (int)(136.0f * (getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
            int myWidth = getWidth();
            // Position -weekStart holds offset 0. The inset centers the card, so at 272px in a
            // 1080px view the card's left edge sits at 404px.
            layoutManager.scrollToPositionWithOffset(-weekStart, (myWidth - pxWeekWidth) / 2);
          }
        }
      });
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
  
  }

  /**
   * Only the offset change triggers work. The listener is not called here, so a programmatic
   * selection does not notify it; only a card tap does.
   */
  public void setSelectedWeek(int weekOffset) {
    int oldSelection = selectedWeekOffset;

    if (oldSelection != weekOffset) {
      this.selectedWeekOffset = weekOffset;
      // Positions are offset - weekStart. With weekStart -30, offset 0 is position 30.
      adapter.notifyItemChanged(oldSelection - weekStart);
      adapter.notifyItemChanged(weekOffset - weekStart);
      this.smoothScrollToPosition(weekOffset - weekStart);
    }
  }

  private static class WeekPickerSaveState implements Parcelable {
    int selectedWeek;
    Parcelable parent;
    
    public WeekPickerSaveState(Parcelable superState, int selectedWeek) {
      this.parent = superState;
      this.selectedWeek = selectedWeek;
    }

    /**
     * Fields are read in the same order writeToParcel writes them: the int first, then the parent
     * state.
     */
    public WeekPickerSaveState(Parcel in) {
      this.selectedWeek = in.readInt();
      try {
        // The app's class loader is passed so the recycler state can be found; if unmarshalling
        // fails, the parent state is dropped instead of the restore crashing.
        this.parent = in.readParcelable(WeekPickerSaveState.class.getClassLoader());
      } catch (BadParcelableException e) {
        this.parent = null;
      }
    }

    public void writeToParcel(Parcel out, int flags) {
      out.writeInt(this.selectedWeek);
      out.writeParcelable(parent, flags);
    }

    public int describeContents() {
      return 0;
    }

    public static final Parcelable.Creator<WeekPickerSaveState> CREATOR = new Parcelable.Creator<WeekPickerSaveState>() {
      public WeekPickerSaveState createFromParcel(Parcel in) {
        return new WeekPickerSaveState(in);
      }

      public WeekPickerSaveState[] newArray(int size) {
        return new WeekPickerSaveState[size];
      }
    };
  }

  private static class WeekViewHolder extends RecyclerView.ViewHolder {
    private LabelView weekView;

    public WeekViewHolder(View itemView) {
      super(itemView);

      weekView = (LabelView)itemView.findViewById(R.id.weekLabel);
    }
  }

  private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    @Override 
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      CardView view;
      view = (CardView)LayoutInflater.from(parent.getContext()).inflate(R.layout.card_week, parent, false);
      return new WeekViewHolder(view);
    }

    @Override 
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      // With weekStart -30, position 29 is offset -1, which is last week.
      final int weekOffset = position + weekStart;
      String weekText;

      // Offset 0 gets the fixed "this week" label. Every other offset is formatted as a date range
      // counted from today.
      if (weekOffset == 0) {
        weekText = WeekPickerView.this.getResources().getString(R.string.label_thisweek);
      }
      else {
        DateFormatter formatter = DateFormatter.shared;

        weekText = formatter.formatWeekRange(today, weekOffset);
      }

      WeekViewHolder weekHolder = (WeekViewHolder)holder;

      weekHolder.weekView.setText(weekText);
      if (weekOffset == selectedWeekOffset) {
        weekHolder.weekView.setTextColor(C.color(getContext(), R.color.text_default));
      }
      else {
        weekHolder.weekView.setTextColor(C.color(getContext(), R.color.text_medium_gray));
      }

      // The listener is replaced on each bind and captures this card's offset. It updates the
      // selection before notifying, so the callback sees the new state.
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          setSelectedWeek(weekOffset);
          if (weekChangeNotification != null) {
            weekChangeNotification.onChange(weekOffset);
          }
        }
      });
    }

    @Override 
    public int getItemCount() {
      // While today is null the strip reports no items, so onBindViewHolder never formats a range
      // from a null date.
      if (today == null) {
        return 0;
      }
      return weekEnd - weekStart;
    }
  };

  private class InternalLayoutManager extends LinearLayoutManager {
    protected boolean fastScroll = false;

    public InternalLayoutManager(Context context) {
      super(context, HORIZONTAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, State state, int position) {
      LinearSmoothScroller scroller = new LinearSmoothScroller(WeekPickerView.this.getContext()) {
        private static final float MSPERINCH = 50.0f;

        @Override 
        public PointF computeScrollVectorForPosition(int targetPosition) {
          return InternalLayoutManager.this.computeScrollVectorForPosition(targetPosition);
        }

        // Centers the target card in the visible box instead of snapping an edge. For example, box
        // 0..1000 and card 100..300 give a shift of 500 - 200 = 300px.
        @Override 
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
          int boxMid = boxStart + (boxEnd - boxStart) / 2;
          int viewMid = viewStart + (viewEnd - viewStart) / 2;
          return boxMid - viewMid;
        }

        // The result is milliseconds per pixel. The normal branch is 50ms per inch, so at 320dpi
        // that is about 0.16ms per pixel. The fast branch takes 1ms per inch and clears its flag,
        // so it applies to a single scroll.
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
          float speed;
          if (fastScroll) {
            fastScroll = false;
            speed = 1.0f / (float)displayMetrics.densityDpi;
          }
          else {
            speed = MSPERINCH / (float)displayMetrics.densityDpi;
          }
          return speed;
        }
      };
      scroller.setTargetPosition(position);
      startSmoothScroll(scroller);
    }
  }
}
