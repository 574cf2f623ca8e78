/*
 * Stand-in for the spinner date picker library (not served): a DatePickerDialog whose picker
 * shows spinners instead of a calendar.
 */
package common.dialog.date.picker;

import android.app.DatePickerDialog;
import android.content.Context;

public class SpinnerDatePickerDialog extends DatePickerDialog {

    public SpinnerDatePickerDialog(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
        super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, month, dayOfMonth);
        getDatePicker().setCalendarViewShown(false);
        getDatePicker().setSpinnersShown(true);
    }
}
