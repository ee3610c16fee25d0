package net.taldatec.wet.easyapartment.ui.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.push.MsgObservable;
import net.taldatec.wet.easyapartment.push.PushReceiver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

public class MessageListActivityTest extends AppTest {

    @After
    public void dropObservers() {
        MsgObservable.getInstance().deleteObservers();
    }

    /** A new message from senduserid to user 2, and its push as the push SDK hands it to the app. */
    static void push(String senduserid, String content) throws Exception {
        // The id is fixed at 50, so each call adds a record with the same id.
        StubServer.state().getJSONArray("messages").put(new JSONObject().put("id", 50).put("senduserid", senduserid)
                .put("receiveid", "2").put("content", content).put("read", false));
        // The push carries only the type and the sender. The content shown comes from the server
        // record added above.
        String message = new JSONObject().put("type", "4").put("senduserid", senduserid).toString();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PushReceiver.ACTION_MESSAGE).putExtra("message", message));
    }

    static View row(ListView lv, int i) {
        // Builds a fresh row each time, so the result does not depend on scrolling or recycling.
        return lv.getAdapter().getView(i, null, lv);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsShowUnreadOpenChatsAndRefreshOnPush() throws Exception {
        loginAs("2", "13800000001");
        MessageListActivity a = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.messagelist_lv);
        // Row 0 is the notices entry, which opens MessageSysListActivity. Rows 1 and 2 are
        // conversations.
        waitFor(() -> lv.getCount() == 3);
        View tenant = row(lv, 1);
        assertEquals("租客小李", text(tenant, R.id.messagelist_title));
        assertEquals("1", text(tenant, R.id.messagelist_num));
        assertEquals(View.VISIBLE, tenant.findViewById(R.id.messagelist_num).getVisibility());
        assertEquals("2", text(row(lv, 2), R.id.messagelist_num));

        lv.performItemClick(row(lv, 0), 0, 0);
        assertEquals(MessageSysListActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        lv.performItemClick(tenant, 1, 1);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("3", ((MessageBean) chat.getSerializableExtra("messageBean")).senduserid);

        // meanwhile all was read; a new message arrives from the tenant
        JSONArray messages = StubServer.state().getJSONArray("messages");
        // Marking everything read means only the pushed message counts: the tenant shows 1 and row
        // 2's badge is hidden.
        for (int i = 0; i < messages.length(); i++) {
            messages.getJSONObject(i).put("read", true);
        }
        push("3", "明天看房");
        waitFor(() -> text(row(lv, 1), R.id.messagelist_content).equals("明天看房"));
        assertEquals("1", text(row(lv, 1), R.id.messagelist_num));
        assertEquals(View.GONE, row(lv, 2).findViewById(R.id.messagelist_num).getVisibility());
    }

    @Test
    public void moreThanAPageOfConversationsLoadsTheNext() throws Exception {
        loginAs("2", "13800000001");
        JSONArray messages = StubServer.state().getJSONArray("messages");
        for (int peer = 4; peer <= 12; peer++) {
            // Peers 4-12 add 9 conversations to the 2 on file. That gives 11 conversations, and
            // the notices row makes 12 rows.
            messages.put(new JSONObject().put("id", peer).put("senduserid", "" + peer).put("receiveid", "2").put("content", "第" + peer + "条"));
        }
        MessageListActivity a = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ListView lv = (ListView) a.findViewById(R.id.messagelist_lv);
        // The first page holds 10 conversations plus the notices row.
        waitFor(() -> lv.getCount() == 11);
        // Selecting the last row loads the next page, which holds only the 12th row, 客服.
        lv.setSelection(10);
        waitFor(() -> lv.getCount() == 12);
        assertEquals("客服", text(row(lv, 11), R.id.messagelist_title));
    }
}
