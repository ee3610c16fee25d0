package net.taldatec.wet.easyapartment.ui.search;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.SimpleBean;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.util.LocationUtil;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** What the search tests share: the search tab, its forms, the lists, pop-ups and dialogs. */
abstract class SearchTestBase extends AppTest {

    @Before
    public void noLocation() throws Exception {
        // cacheLocation is static and lasts across tests; clearing it means every test starts
        // without a position.
        Field f = LocationUtil.class.getDeclaredField("cacheLocation"); // kept from earlier tests
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Only the GPS provider gets a last known location.
     */
    static void setLocation(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        Object lm = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf((LocationManager) lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** MainActivity with all seven option lists answered, on the search tab. */
    static MainActivity openSearchTab() throws Exception {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> {
            // These options arrive asynchronously; the tab is usable only once all seven keys are
            // non-empty in preferences.
            for (String key : new String[] {"hx", "price", "cprice", "fwlx", "person", "czts", "czfs"}) {
                if (new SharedPreferencesHelper(main).getValue(key).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
        ((RadioButton) main.findViewById(R.id.bar_search)).performClick();
        settle();
        return main;
    }

    /** Page 0 (short lets) or 1 (long lets) of the search tab. */
    static View page(MainActivity main, int position) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof SearchFragment) {
                // This is the tag a FragmentPagerAdapter gives page fragments. The page must
                // already exist, or findFragmentByTag returns null.
                return f.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
            }
        }
        // Null when no SearchFragment is attached.
        return null;
    }

    /** The list activity the form's search button starts. */
    static Activity searchFrom(MainActivity main, int position) throws Exception {
        page(main, position).findViewById(R.id.search_confirm).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        // Page 0 opens the short-let list; any other page opens the long-let list.
        if (position == 0) {
            return Robolectric.buildActivity(SearchListActivity.class, next).setup().get();
        }
        return Robolectric.buildActivity(SearchListLongActivity.class, next).setup().get();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int rows(ListView lv) {
        // The header takes one adapter slot, so an adapter count of 9 gives 8 rows.
        return lv.getAdapter().getCount() - 1;
    }

    /** A view of result row i (0 = the first house, below the header) as the list draws it. */
    static View rowView(ListView lv, int i, int id) {
        // i + 1 skips the header. A null convertView makes the adapter build a fresh row.
        return lv.getAdapter().getView(i + 1, null, lv).findViewById(id);
    }

    static String row(ListView lv, int i, int id) {
        return ((TextView) rowView(lv, i, id)).getText().toString();
    }

    /** Taps item i of a filter grid. */
    static void tap(View grid, int i) throws Exception {
        ((ViewGroup) grid).getChildAt(i).findViewById(R.id.search_housetype_item_rb).performClick();
        settle();
    }

    static List<String> checked(View grid) throws Exception {
        // Lets pending check changes apply before they are read.
        settle();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ((ViewGroup) grid).getChildCount(); i++) {
            CheckBox box = (CheckBox) ((ViewGroup) grid).getChildAt(i).findViewById(R.id.search_housetype_item_rb);
            if (box.isChecked()) {
                names.add(box.getText().toString());
            }
        }
        return names;
    }

    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps entry i of the price or sort pop-up just shown. */
    static void choose(int i) throws Exception {
        settle();
        ListView lv = (ListView) popup().getContentView().findViewById(R.id.search_price_lv);
        // getChildAt counts only laid-out children, so entry i must be on screen with the list
        // scrolled to the top.
        lv.getChildAt(i).findViewById(R.id.dialog_singlechoice_item_rb).performClick();
    }

    static void pickCity(String name) throws Exception {
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.friends_display);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Every entry with that name is tapped; if no name matches, nothing is tapped.
            if (name.equals(((SimpleBean) lv.getAdapter().getItem(i)).name)) {
                lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
            }
        }
        settle();
    }

    /** Today + days as the calendar writes it (yyyy.MM.dd). */
    static String day(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy.MM.dd").format(c.getTime());
    }

    /** The cell of today + days in the CalendarDialog just shown. */
    static TextView dayCell(int days) {
        Calendar now = Calendar.getInstance();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        // Months between now and the target day, across years: from December to January of the
        // next year, (1)*12 + 0 - 11 = 1.
        int month = (c.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + c.get(Calendar.MONTH) - now.get(Calendar.MONTH);
        ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.pickerView);
        ViewGroup monthView = (ViewGroup) lv.getAdapter().getView(month, null, lv);
        // Child 0 of a month view is skipped; day cells are matched by a tag equal to day(days).
        for (int r = 1; r < monthView.getChildCount(); r++) {
            ViewGroup week = (ViewGroup) monthView.getChildAt(r);
            for (int i = 0; i < week.getChildCount(); i++) {
                Object tag = week.getChildAt(i).getTag();
                if (tag != null && day(days).equals(tag.toString())) {
                    return (TextView) week.getChildAt(i);
                }
            }
        }
        // Null when no cell in that month carries the tag.
        return null;
    }

    static int dayColor(int days) {
        // Fails with a ClassCastException if the cell's background is not a ColorDrawable.
        return ((ColorDrawable) dayCell(days).getBackground()).getColor();
    }
}
