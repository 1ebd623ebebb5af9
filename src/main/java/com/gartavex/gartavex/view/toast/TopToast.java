/*
 * Builds a Toast whose content is inflated from layout_customtoast, with the given string resource
 * put into its message LabelView and the given duration set; the caller still has to call show().
 */
package com.gartavex.gartavex.view.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.gartavex.gartavex.R;
import com.gartavex.gartavex.view.text.LabelView;

public class TopToast extends Toast {
    public TopToast(Context context) {
        super(context);
    }

    public static TopToast makeText (Context context, int resId, int duration) {
        TopToast toast = new TopToast(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so this view becomes the toast's root view.
        View view = inflater.inflate(R.layout.layout_customtoast, null);
        LabelView tv = (LabelView)view.findViewById(R.id.message);
        tv.setText(resId);
        toast.setView(view);
        toast.setDuration(duration);
        return toast;
    }
}
