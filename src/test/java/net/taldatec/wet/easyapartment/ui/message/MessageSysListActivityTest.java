package net.taldatec.wet.easyapartment.ui.message;

import static net.taldatec.wet.easyapartment.ui.message.MessageListActivityTest.row;
import static net.taldatec.wet.easyapartment.ui.message.MessageListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.MessageBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class MessageSysListActivityTest extends AppTest {

    /** The tenant's notices 1-12: the first page of 10 is shown, under the header. */
    static MessageSysListActivity openTwelveNotices() throws Exception {
        loginAs("3", "13800000002");
        JSONArray notices = StubServer.state().getJSONArray("notices");
        // Notices 4-12 are added to the 3 on file. An empty readby means user 3 has not read them.
        for (int id = 4; id <= 12; id++) {
            notices.put(new JSONObject().put("id", "" + id).put("title", "公告" + id).put("readby", new JSONArray()));
        }
        MessageSysListActivity a = Robolectric.buildActivity(MessageSysListActivity.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.messagelist_lv);
        // 11 is the header plus the first page of 10.
        waitFor(() -> lv.getCount() == 11);
        return a;
    }

    @Test
    public void noticesPageMarkReadAndOpenDetailWithImages() throws Exception {
        MessageSysListActivity a = openTwelveNotices();
        ListView lv = (ListView) a.findViewById(R.id.messagelist_lv);
        assertEquals(View.GONE, a.findViewById(R.id.empty_content).getVisibility());
        // The newest comes first, so 公告12 sits right under the header.
        assertEquals("公告12", text(row(lv, 1), R.id.messagelist_title));

        // the end of the list loads page 2
        lv.setSelection(10);
        // Page 2 holds the remaining notices 2 and 1, which makes 13 rows.
        waitFor(() -> lv.getCount() == 13);
        assertEquals("易房宝上线啦", text(row(lv, 12), R.id.messagelist_title));
        assertEquals(View.GONE, row(lv, 11).findViewById(R.id.messagelist_num).getVisibility());

        View notice3 = row(lv, 10);
        assertEquals("房东贷款服务开通", text(notice3, R.id.messagelist_title));
        assertEquals(View.VISIBLE, notice3.findViewById(R.id.messagelist_num).getVisibility());
        lv.performItemClick(notice3, 10, 10);
        // Tapping clears the unread badge in the list straight away, before the detail is opened.
        assertEquals(View.GONE, row(lv, 10).findViewById(R.id.messagelist_num).getVisibility());
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals("3", ((MessageBean) detail.getSerializableExtra("messageBean")).id);

        MessageSysDetailActivity d = Robolectric.buildActivity(MessageSysDetailActivity.class, detail).setup().get();
        TextView content = (TextView) d.findViewById(R.id.messagesysdetail_content);
        waitFor(() -> content.getText().toString().contains("房东可在线申请贷款。"));
        assertEquals("2026-12-01 09:00:00", ((TextView) d.findViewById(R.id.messagesysdetail_time)).getText().toString());
        ImageSpan[] images = ((Spanned) content.getText()).getSpans(0, content.length(), ImageSpan.class);
        // The span keeps the relative source; the image is fetched under the full host URL checked
        // below.
        assertEquals("/img/notice3.png", images[0].getSource());
        waitFor(() -> BitmapAjaxCallback.isMemoryCached("http://img.apartment.example:80/img/notice3.png")
                && images[0].getDrawable().getBounds().width() > 0);
        // Index 2 of the stored notices is notice 3, and opening its detail adds user 3 to readby.
        assertTrue(StubServer.state().getJSONArray("notices").getJSONObject(2).getJSONArray("readby").toString().contains("3"));
    }

    @Test
    public void noNoticesShowsEmptyView() throws Exception {
        loginAs("3", "13800000002");
        StubServer.state().put("notices", new JSONArray());
        MessageSysListActivity a = Robolectric.buildActivity(MessageSysListActivity.class).setup().get();
        waitFor(() -> a.findViewById(R.id.empty_content).getVisibility() == View.VISIBLE);
    }

    @Test
    public void nextPageAnsweredWithNoBodyKeepsTheList() throws Exception {
        MessageSysListActivity a = openTwelveNotices();
        ListView lv = (ListView) a.findViewById(R.id.messagelist_lv);
        // The next page answers with code 1 and no body.
        StubServer.reply("yc_notice_getzknoticelist", new JSONObject().put("head", new JSONObject().put("code", 1)));
        String errors = errorsWhile(() -> lv.setSelection(10));
        assertFalse(errors, errors.contains("NullPointerException"));
        // The failed page adds nothing, and the 11 rows stay.
        assertEquals(11, lv.getCount());
    }
}
