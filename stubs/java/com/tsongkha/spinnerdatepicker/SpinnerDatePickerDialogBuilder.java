// Stand-in for SpinnerDatePicker (com.tsongkha.spinnerdatepicker): builds the date picker dialog.
package com.tsongkha.spinnerdatepicker;

import android.content.Context;

import java.util.Calendar;

public class SpinnerDatePickerDialogBuilder {
    private Context context;
    private DatePickerDialog.OnDateSetListener callback;
    private int theme;
    private boolean showTitle = true;
    private boolean showDaySpinner = true;
    private Calendar defaultDate = Calendar.getInstance();
    private Calendar minDate;
    private Calendar maxDate;

    public SpinnerDatePickerDialogBuilder context(Context context) {
        this.context = context;
        return this;
    }

    public SpinnerDatePickerDialogBuilder callback(DatePickerDialog.OnDateSetListener callback) {
        this.callback = callback;
        return this;
    }

    public SpinnerDatePickerDialogBuilder spinnerTheme(int theme) {
        this.theme = theme;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showTitle(boolean showTitle) {
        this.showTitle = showTitle;
        return this;
    }

    public SpinnerDatePickerDialogBuilder showDaySpinner(boolean showDaySpinner) {
        this.showDaySpinner = showDaySpinner;
        return this;
    }

    public SpinnerDatePickerDialogBuilder defaultDate(int year, int monthOfYear, int dayOfMonth) {
        defaultDate = date(year, monthOfYear, dayOfMonth);
        return this;
    }

    public SpinnerDatePickerDialogBuilder minDate(int year, int monthOfYear, int dayOfMonth) {
        minDate = date(year, monthOfYear, dayOfMonth);
        return this;
    }

    public SpinnerDatePickerDialogBuilder maxDate(int year, int monthOfYear, int dayOfMonth) {
        maxDate = date(year, monthOfYear, dayOfMonth);
        return this;
    }

    /**
     * No checks here, whereas SpinnerDatePicker's builder throws IllegalArgumentException when no
     * context is set or the max date is not after the min date.
     */
    public DatePickerDialog build() {
        return new DatePickerDialog(context, theme, callback, showTitle, showDaySpinner, defaultDate, minDate, maxDate);
    }

    private static Calendar date(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, monthOfYear, dayOfMonth);
        return calendar;
    }
}
