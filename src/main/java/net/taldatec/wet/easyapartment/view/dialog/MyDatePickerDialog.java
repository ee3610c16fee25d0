package net.taldatec.wet.easyapartment.view.dialog;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * Adds nothing to DatePickerDialog; monthOfYear is zero-based, as there.
 */
public class MyDatePickerDialog extends DatePickerDialog {

    public MyDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        super(context, listener, year, monthOfYear, dayOfMonth);
    }
}
