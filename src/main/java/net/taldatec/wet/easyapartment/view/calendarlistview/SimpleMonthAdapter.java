package net.taldatec.wet.easyapartment.view.calendarlistview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.taldatec.wet.easyapartment.R;

/**
 * 月份列表：从本月到getMaxYear()年底，每月一个日期表格
 */
public class SimpleMonthAdapter extends BaseAdapter {

    private Context context;
    private DatePickerController controller;
    private SelectedDays<CalendarDay> selectedDays;
    private int firstYear;
    private int firstMonth;
    /**
     * Cells with a key below this are past days.
     */
    private int todayKey;

    public SimpleMonthAdapter(Context context, DatePickerController controller, SelectedDays<CalendarDay> selectedDays) {
        this.context = context;
        this.controller = controller;
        this.selectedDays = selectedDays;
        CalendarDay today = new CalendarDay(System.currentTimeMillis());
        firstYear = today.year;
        firstMonth = today.month;
        todayKey = key(today);
    }

    @Override
    public int getCount() {
        // Months from the current one through December of the max year. With current month index 2
        // and a max year one past the current year: 12 + 12 - 2 = 22.
        return (controller.getMaxYear() - firstYear) * 12 + 12 - firstMonth;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Calendar month = Calendar.getInstance();
        month.clear();
        // clear() removes the time fields. Calendar rolls firstMonth + position past 11 into later
        // years.
        month.set(firstYear, firstMonth + position, 1);
        int year = month.get(Calendar.YEAR);
        int m = month.get(Calendar.MONTH);
        // Leading blank cells: Sunday gives 0, so weeks start on Sunday.
        int offset = month.get(Calendar.DAY_OF_WEEK) - 1;
        int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        // -1 matches no real day. With last unset, no day falls strictly between, so only the
        // first day is marked.
        int firstKey = selectedDays.getFirst() == null ? -1 : key(selectedDays.getFirst());
        int lastKey = selectedDays.getLast() == null ? -1 : key(selectedDays.getLast());

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(year + "年" + (m + 1) + "月");
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, dp(10), 0, dp(10));
        layout.addView(title);

        LinearLayout row = null;
        // Rounds up to whole weeks: offset 3 with 31 days gives (3 + 31 + 6) / 7 * 7 = 35 cells.
        int cells = (offset + days + 6) / 7 * 7;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                row = new LinearLayout(context);
                layout.addView(row);
            }
            TextView cell = new TextView(context);
            cell.setGravity(Gravity.CENTER);
            // Equal weights split each row into seven columns.
            row.addView(cell, new LinearLayout.LayoutParams(0, dp(40), 1));
            if (i < offset || i >= offset + days) {
                continue;
            }
            CalendarDay day = new CalendarDay(year, m, i - offset + 1);
            cell.setText(String.valueOf(day.day));
            int key = key(day);
            // Past days are grey, get no tag and no click listener, so they cannot be chosen.
            if (key < todayKey) {
                cell.setTextColor(Color.parseColor("#cccccc"));
                continue;
            }
            if (key == firstKey || key == lastKey) {
                cell.setBackgroundColor(context.getResources().getColor(R.color.green));
                cell.setTextColor(Color.WHITE);
            } else if (key > firstKey && key < lastKey) {
                cell.setBackgroundColor(Color.parseColor("#d5f0e3"));
                cell.setTextColor(Color.BLACK);
            } else {
                cell.setTextColor(Color.BLACK);
            }
            // The click listener reads the day from this tag.
            cell.setTag(day);
            cell.setOnClickListener(onDayClickListener);
        }
        return layout;
    }

    private View.OnClickListener onDayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CalendarDay day = (CalendarDay) v.getTag();
            CalendarDay first = selectedDays.getFirst();
            // With a start and no end, this click closes the range, swapping if it is earlier than
            // the start. Clicking the start day again gives a one-day range. Any other state
            // starts a new selection.
            if (first != null && selectedDays.getLast() == null) {
                if (key(day) < key(first)) {
                    selectedDays.setFirst(day);
                    selectedDays.setLast(first);
                } else {
                    selectedDays.setLast(day);
                }
                notifyDataSetChanged();
                controller.onDateRangeSelected(selectedDays);
            } else {
                selectedDays.setFirst(day);
                selectedDays.setLast(null);
                notifyDataSetChanged();
                controller.onDayOfMonthSelected(day.year, day.month, day.day);
            }
        }
    };

    private int dp(int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Orders like a date because month index and day are both below 100. For year Y, month index 2
     * and day 5 the key is Y * 10000 + 205.
     */
    private static int key(CalendarDay day) {
        return day.year * 10000 + day.month * 100 + day.day;
    }

    public static class CalendarDay implements Serializable {

        /**
         * month is zero-based, as in Calendar.
         */
        int year;
        int month;
        int day;

        /**
         * Fields use the device's default time zone.
         */
        public CalendarDay(long timeInMillis) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeInMillis);
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        public CalendarDay(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        public Date getDate() {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(year, month, day);
            return calendar.getTime();
        }

        @Override
        public String toString() {
            return new SimpleDateFormat("yyyy.MM.dd").format(getDate());
        }
    }

    /**
     * Holder only: either day may be null, and no order is enforced here. The adapter keeps first
     * no later than last.
     */
    public static class SelectedDays<K> implements Serializable {

        private K first;
        private K last;

        public K getFirst() {
            return first;
        }

        public void setFirst(K first) {
            this.first = first;
        }

        public K getLast() {
            return last;
        }

        public void setLast(K last) {
            this.last = last;
        }
    }
}
