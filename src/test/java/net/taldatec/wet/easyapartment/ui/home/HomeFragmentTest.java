package net.taldatec.wet.easyapartment.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;
import net.taldatec.wet.easyapartment.ui.web.WebActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Runs the home tab against StubServer, whose recommend list starts with 24 ids: a first page of
 * 20 rows and a second of 4.
 */
public class HomeFragmentTest extends AppTest {
    private ActivityController<MainActivity> home;
    private MainActivity main;
    private ListView list;

    private void openHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity.class).setup();
        main = home.get();
        list = (ListView) main.findViewById(R.id.home_lv);
        // Each test starts with the first page shown, so row counts below are measured from 20.
        waitFor(() -> rows() == 20);
    }

    private int rows() {
        // The adapter counts header views too, and the banner sits at position 0, so headers are
        // subtracted to count data rows only.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    /** Scrolls the list to its last row (or the first) and lays it out, as a fling does. */
    private void scrollTo(boolean end) {
        // getCount() includes the header, so count - 1 is the last data row.
        list.setSelection(end ? list.getAdapter().getCount() - 1 : 0);
        // Without a measure and layout pass at the current size, the new selection does not change
        // which rows are on screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private static void touch(View view, int action, int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are equal, with meta state 0; each call makes a fresh event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A finger drag of the list from y down by dy. */
    private void drag(int y, int dy) {
        touch(list, MotionEvent.ACTION_DOWN, 100, y);
        // Ten moves of dy / 10 each (20 px for dy 200) cross the touch slop step by step, as a
        // finger does, instead of in one jump.
        for (int i = 1; i <= 10; i++) {
            touch(list, MotionEvent.ACTION_MOVE, 100, y + dy * i / 10);
        }
        touch(list, MotionEvent.ACTION_UP, 100, y + dy);
    }

    @Test
    public void bannerAndRecommendedListOpenWebPages() throws Exception {
        openHome();
        RadioGroup dots = (RadioGroup) main.findViewById(R.id.home_point_rg);
        waitFor(() -> dots.getChildCount() == 3);
        assertEquals(View.VISIBLE, dots.getVisibility());
        assertTrue(((RadioButton) dots.getChildAt(0)).isChecked());
        scrollTo(false);
        // Child 0 is the banner header, so child 1 is the first recommended row and item position
        // 1.
        View row = list.getChildAt(1);
        assertEquals("海景公寓 浮山湾一居", ((TextView) row.findViewById(R.id.home_item_name)).getText().toString());
        assertEquals("¥168", ((TextView) row.findViewById(R.id.home_item_price)).getText().toString());
        list.performItemClick(row, 1, 0);
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://mp2.apartment-service.example:80/house/detail/101", web.getStringExtra("url"));
        assertEquals("海景公寓 浮山湾一居", web.getStringExtra("title"));
        // the first banner (an h5 ad)
        ViewPager pager = (ViewPager) main.findViewById(R.id.home_vp);
        pager.getChildAt(0).performClick();
        web = shadowOf(main).getNextStartedActivity();
        assertEquals("http://mp2.apartments.example:80/ad/1", web.getStringExtra("url"));
    }

    @Test
    public void pullAtTheTopRefreshes() throws Exception {
        openHome();
        scrollTo(true);
        // Reaching the end loads the second page: 20 + 4 rows.
        waitFor(() -> rows() == 24);
        scrollTo(false);
        View indicator = main.findViewById(R.id.refresh_widget);
        drag(100, 200); // from the banner down
        assertEquals(View.VISIBLE, indicator.getVisibility());
        // A refresh replaces both pages with the first one, so the count drops back to 20.
        waitFor(() -> rows() == 20);
        assertEquals(View.GONE, indicator.getVisibility());
    }

    @Test
    public void noPullWhileTheBannerIsDragged() throws Exception {
        openHome();
        View pager = main.findViewById(R.id.home_vp);
        View indicator = main.findViewById(R.id.refresh_widget);
        // the banner is being swiped (not let go yet)
        touch(pager, MotionEvent.ACTION_DOWN, 100, 50);
        touch(pager, MotionEvent.ACTION_MOVE, 150, 50);
        touch(pager, MotionEvent.ACTION_MOVE, 200, 50);
        drag(200, 150);
        assertEquals(View.GONE, indicator.getVisibility());
        touch(pager, MotionEvent.ACTION_UP, 200, 50);
        drag(200, 150);
        assertEquals(View.VISIBLE, indicator.getVisibility());
    }

    @Test
    public void loadMoreFiresOncePerPage() throws Exception {
        JSONArray ids = StubServer.state().getJSONArray("recommend");
        // 24 + 26 = 50 ids, which gives pages of 20, 20 and 10.
        for (int i = 0; i < 26; i++) {
            ids.put(ids.getString(i));
        }
        openHome();
        scrollTo(true);
        scrollTo(true); // again before the page arrives: no second request
        // The wait ends at 40, and a duplicate request would push the count past 40 once settled,
        // which is why the exact check follows the settle.
        waitFor(() -> rows() >= 40);
        settle();
        assertEquals(40, rows());
        scrollTo(true);
        waitFor(() -> rows() >= 50);
        settle();
        assertEquals(50, rows());
    }

    @Test
    public void bannerTurnsOnAfterAnAnswerWithNoAdsAndStopsWithTheScreen() throws Exception {
        openHome();
        RadioGroup dots = (RadioGroup) main.findViewById(R.id.home_point_rg);
        ViewPager pager = (ViewPager) main.findViewById(R.id.home_vp);
        waitFor(() -> dots.getChildCount() == 3);
        // An answer with no ads keeps the three already shown, and they keep turning.
        StubServer.state().put("banners", new JSONArray());
        drag(100, 200); // refresh while the next turn is pending
        waitFor(() -> main.findViewById(R.id.refresh_widget).getVisibility() == View.GONE);
        settle();
        int shown = pager.getCurrentItem();
        waitFor(() -> pager.getCurrentItem() == shown + 1); // the ads shown keep turning
        assertEquals(3, dots.getChildCount());

        home.pause().stop().destroy();
        Thread.sleep(6000); // longer than a turn
        settle();
        // After destroy, the turn timer must no longer move the pager.
        assertEquals(shown + 1, pager.getCurrentItem());
    }

    @Test
    public void loadMoreAnsweredWithNoBodyKeepsTheList() throws Exception {
        openHome();
        // A head with code 1 and no body must neither throw nor clear the 20 rows already shown.
        StubServer.reply("yc.ad.get", new JSONObject().put("head", new JSONObject().put("code", 1)));
        String errors = errorsWhile(() -> scrollTo(true));
        assertFalse(errors, errors.contains("NullPointerException"));
        assertEquals(20, rows());
    }
}
