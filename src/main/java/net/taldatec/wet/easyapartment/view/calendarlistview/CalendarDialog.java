package net.taldatec.wet.easyapartment.view.calendarlistview;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.R;

/**
 * 选择入住、离开日期：先点第一天，再点最后一天
 */
public class CalendarDialog extends Dialog {

    private String title;
    private DatePickerController datePickerController;
    /**
     * The same object goes to the adapter, so day clicks and the clear button act on one
     * selection.
     */
    private SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays = new SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay>();

    public CalendarDialog(Context context, String title) {
        this(context, title, null, null);
    }

    public CalendarDialog(Context context, String title, SimpleMonthAdapter.CalendarDay startDay, SimpleMonthAdapter.CalendarDay endDay) {
        super(context, R.style.dialog_full);
        this.title = title;
        // Either day may be null, which means nothing is preselected.
        selectedDays.setFirst(startDay);
        selectedDays.setLast(endDay);
    }

    public void setDatePickerController(DatePickerController datePickerController) {
        this.datePickerController = datePickerController;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_calendar);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText(title);
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Wraps the caller's controller so that a completed range also closes the dialog.
        // setDatePickerController must be called before the dialog is shown, since getCount reads
        // getMaxYear.
        final SimpleMonthAdapter adapter = new SimpleMonthAdapter(getContext(), new DatePickerController() {
            @Override
            public int getMaxYear() {
                return datePickerController.getMaxYear();
            }

            @Override
            public void onDayOfMonthSelected(int year, int month, int day) {
                datePickerController.onDayOfMonthSelected(year, month, day);
            }

            @Override
            public void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays) {
                datePickerController.onDateRangeSelected(selectedDays);
                dismiss();
            }
        }, selectedDays);
        ((ListView) findViewById(R.id.pickerView)).setAdapter(adapter);
        // 清除已选日期
        findViewById(R.id.titlelayout_func_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cleared selection, with both days null, is reported through
                // onDateRangeSelected, so listeners must accept nulls.
                selectedDays.setFirst(null);
                selectedDays.setLast(null);
                adapter.notifyDataSetChanged();
                datePickerController.onDateRangeSelected(selectedDays);
                dismiss();
            }
        });
    }
}
