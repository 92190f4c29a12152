/*
 * Builds a dialog entirely in code: a DatePicker and a TimePicker stacked above a row holding
 * Cancel and Set, all wrapped in a ScrollView. Callers construct it with a listener, may call
 * set24HourFormat and setDate, then call showDialog. Set reads both pickers into one Calendar,
 * passes the listener many derived forms of that moment, and then dismisses the dialog. Cancel and
 * any other cancellation reach listener.onCancel through the dialog's cancel listener.
 */
package com.solrenex.mUtils;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A dialog picking a date and a time together: a DatePicker, a TimePicker and Set and Cancel.
 * The pickers keep what was chosen between showings.
 */
public class CustomDateTimePicker {

    public interface ICustomDateTimeListener {
        /**
         * Month and weekday names are formatted in the default locale. In an English locale, a
         * June Monday gives "June", "Jun", "Monday" and "Mon".
         */
        void onSet(Dialog dialog, Calendar calendarSelected, Date dateSelected, int year, String monthFullName,
                   String monthShortName, int monthNumber, int day, String weekDayFullName, String weekDayShortName,
                   int hour24, int hour12, int min, int sec, String AM_PM);

        void onCancel();
    }

    private final Dialog dialog;
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final ICustomDateTimeListener listener;

    public CustomDateTimePicker(Activity activity, ICustomDateTimeListener listener) {
        this.listener = listener;
        dialog = new Dialog(activity);
        // The title feature has to be requested before setContentView, which is why this comes
        // first.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        datePicker = new DatePicker(activity);
        timePicker = new TimePicker(activity);
        Button cancel = new Button(activity);
        cancel.setText("Cancel");
        Button set = new Button(activity);
        set.setText("Set");

        LinearLayout buttons = new LinearLayout(activity);
        // Zero width with weight 1 splits the row equally between the two buttons.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(set, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(datePicker);
        content.addView(timePicker);
        content.addView(buttons);
        // The ScrollView keeps the buttons reachable when both pickers together are taller than
        // the screen.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog.setContentView(scroll);

        set.setOnClickListener(this::onSetClicked);
        // Calling cancel() rather than dismiss() makes the cancel listener run, so onCancel fires.
        // Set uses dismiss(), so onCancel does not fire there.
        cancel.setOnClickListener(v -> dialog.cancel());
        dialog.setOnCancelListener(d -> this.listener.onCancel());
    }

    public void set24HourFormat(boolean is24Hour) {
        timePicker.setIs24HourView(is24Hour);
    }

    // The date and time the pickers show next.
    @SuppressWarnings("deprecation")
    public void setDate(Calendar calendar) {
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // The hour is taken from HOUR_OF_DAY, 0 to 23, whether or not the 24-hour view is on.
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
    }

    // Accepted as the callers pass it; it changes nothing in the dialog.
    public void setMaxDate(boolean maxDate) {
    }

    // Accepted as the callers pass it; the dialog shows the same either way.
    public void showDialog(boolean flag) {
        dialog.show();
    }

    /**
     * Hands the choice to the listener (seconds 0; monthNumber 1 to 12; hour12 1 to 12), then
     * closes the dialog.
     */
    @SuppressWarnings("deprecation")
    private void onSetClicked(View v) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, including milliseconds. Without it, the current milliseconds
        // would remain in getTime().
        c.clear();
        c.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
        int hour24 = c.get(Calendar.HOUR_OF_DAY);
        // Calendar.HOUR is 0 at midnight and at noon, and that 0 is shown as 12. So 00:30 gives 12
        // AM, 12:15 gives 12 PM, and 15:00 gives 3 PM.
        int hour12 = c.get(Calendar.HOUR) == 0 ? 12 : c.get(Calendar.HOUR);
        listener.onSet(dialog, c, c.getTime(), c.get(Calendar.YEAR),
                format("MMMM", c), format("MMM", c), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                format("EEEE", c), format("EEE", c), hour24, hour12, c.get(Calendar.MINUTE), 0,
                hour24 < 12 ? "AM" : "PM");
        // The dialog is dismissed only after the listener returns, so the listener can still use
        // the dialog it was handed.
        dialog.dismiss();
    }

    private static String format(String pattern, Calendar c) {
        // A new formatter is made for every call, in the default locale.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(c.getTime());
    }
}
