// Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker): holds a platform DatePicker in spinner mode.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.widget.FrameLayout;

public class DatePicker extends FrameLayout {
    final android.widget.DatePicker picker;

    /**
     * Wraps the platform DatePicker in spinner mode, whereas SpinnerDatePicker draws its own
     * number spinners, so the look follows the platform and the given theme.
     */
    DatePicker(Context context, int theme) {
        super(context);
        picker = new android.widget.DatePicker(new ContextThemeWrapper(context, theme));
        addView(picker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public int getYear() {
        return picker.getYear();
    }

    public int getMonth() {
        return picker.getMonth();
    }

    public int getDayOfMonth() {
        return picker.getDayOfMonth();
    }
}
