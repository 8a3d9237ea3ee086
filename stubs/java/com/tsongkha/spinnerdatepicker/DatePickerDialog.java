// Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker): an AlertDialog around the spinner date picker.
package com.tsongkha.spinnerdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import java.util.Calendar;

public class DatePickerDialog extends AlertDialog {
    public interface OnDateSetListener {
        void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    DatePickerDialog(Context context, int theme, final OnDateSetListener callback, final boolean showTitle, boolean showDaySpinner,
                     Calendar defaultDate, Calendar minDate, Calendar maxDate) {
        super(context);
        final DatePicker view = new DatePicker(context, theme);
        if (minDate != null) {
            view.picker.setMinDate(minDate.getTimeInMillis());
        }
        if (maxDate != null) {
            view.picker.setMaxDate(maxDate.getTimeInMillis());
        }
        view.picker.init(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH), defaultDate.get(Calendar.DAY_OF_MONTH),
                new android.widget.DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(android.widget.DatePicker picker, int year, int monthOfYear, int dayOfMonth) {
                        if (showTitle) {
                            // The title is year-month-day with a one-based month, whereas
                            // SpinnerDatePicker formats it as a long localized date.
                            setTitle(year + "-" + (monthOfYear + 1) + "-" + dayOfMonth);
                        }
                    }
                });
        if (!showDaySpinner) {
            view.picker.findViewById(Resources.getSystem().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
        }
        if (showTitle) {
            setTitle(view.getYear() + "-" + (view.getMonth() + 1) + "-" + view.getDayOfMonth());
        }
        setView(view);
        // Button labels are fixed strings here, whereas SpinnerDatePicker takes them from the
        // platform's OK and Cancel resources.
        setButton(BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                view.picker.clearFocus();
                if (callback != null) {
                    callback.onDateSet(view, view.getYear(), view.getMonth(), view.getDayOfMonth());
                }
            }
        });
        setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
    }
}
