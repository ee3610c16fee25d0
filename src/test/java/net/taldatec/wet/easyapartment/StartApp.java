package net.taldatec.wet.easyapartment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * The README's start command (mvn -q test -Pstart): the stand-in service, then the manifest's launcher in
 * Robolectric, followed into MainActivity; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServer.start();
        ActivityLoading loading = Robolectric.buildActivity(ActivityLoading.class).setup().get();
        // Robolectric only records the intent ActivityLoading starts, so MainActivity is built
        // from it here.
        Intent next = shadowOf(loading).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = (ListView) main.findViewById(R.id.home_lv);
        RadioGroup points = (RadioGroup) main.findViewById(R.id.home_point_rg);
        // Up to 1000 × 10 ms, until data rows and banner points exist. An adapter count equal to
        // headers plus footers means no data rows yet.
        for (int i = 0; i < 1000 && (list.getAdapter().getCount() <= list.getHeaderViewsCount() + list.getFooterViewsCount() || points.getChildCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        RadioGroup bars = (RadioGroup) main.findViewById(R.id.main_bars);
        StringBuilder tabs = new StringBuilder();
        for (int i = 0; i < bars.getChildCount(); i++) {
            TextView tab = (TextView) bars.getChildAt(i);
            // The checked tab is shown in brackets, e.g. "[A] B C".
            tabs.append(i == 0 ? "" : " ").append(bars.getCheckedRadioButtonId() == tab.getId() ? "[" + tab.getText() + "]" : tab.getText());
        }
        System.out.println(main.getClass().getSimpleName() + " tabs: " + tabs);
        System.out.println("banner ads: " + points.getChildCount());
        System.out.println("recommended:");
        // Prints only the data rows between header and footer views.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View item = list.getAdapter().getView(i, null, list);
            System.out.println("  " + text(item, R.id.home_item_name) + "  " + text(item, R.id.home_item_price) + "  " + text(item, R.id.home_item_address));
        }
    }

    private static CharSequence text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText();
    }
}
