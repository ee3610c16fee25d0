package net.taldatec.wet.easyapartment.view.calendarlistview;

public interface DatePickerController {

    /**
     * The last year shown. Months run through its December.
     */
    int getMaxYear();

    /**
     * month is zero-based, as in Calendar.
     */
    void onDayOfMonthSelected(int year, int month, int day);

    void onDateRangeSelected(SimpleMonthAdapter.SelectedDays<SimpleMonthAdapter.CalendarDay> selectedDays);
}
