package net.taldatec.wet.easyapartment.ui.message;

import static net.taldatec.wet.easyapartment.ui.message.MessageListActivityTest.push;
import static net.taldatec.wet.easyapartment.ui.message.MessageListActivityTest.row;
import static net.taldatec.wet.easyapartment.ui.message.MessageListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.push.MsgObservable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class MessageActivityTest extends AppTest {

    @After
    public void dropObservers() {
        // MsgObservable is a singleton, so observers left by one test's activities would otherwise
        // receive the next test's pushes.
        MsgObservable.getInstance().deleteObservers();
    }

    static void send(MessageActivity a, String msg) {
        ((TextView) a.findViewById(R.id.dmyquestion_detail_msg_et)).setText(msg);
        a.findViewById(R.id.dmyquestion_detail_send).performClick();
    }

    static String title(MessageActivity a) {
        return ((TextView) a.findViewById(R.id.titlelayout_title_tv)).getText().toString();
    }

    @Test
    public void chatWithPeerLoadsEarlierSendsAndRefreshesOnPush() throws Exception {
        loginAs("2", "13800000001");
        JSONArray messages = StubServer.state().getJSONArray("messages");
        for (int id = 4; id <= 14; id++) {
            // Even ids go from 2 to 3 and odd ids from 3 to 2. For example, id 5 gives sender
            // 2+1=3 and receiver 3-1=2.
            messages.put(new JSONObject().put("id", id).put("senduserid", "" + (2 + id % 2)).put("receiveid", "" + (3 - id % 2))
                    .put("content", "第" + id + "条").put("read", true));
        }
        MessageBean peer = new MessageBean();
        peer.senduserid = "3";
        peer.senduser = "租客小李";
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class, new Intent().putExtra("messageBean", peer)).setup().get();
        assertEquals("租客小李", title(a));
        ListView lv = (ListView) a.findViewById(R.id.dmyquestion_detail_lv);
        // Only the newest 10 of the 12 messages between 2 and 3 are loaded, so the oldest shown is
        // 第5条.
        waitFor(() -> lv.getCount() == 10);
        assertEquals("第5条", text(row(lv, 0), R.id.chat_item_msg_tv));

        // scrolled to the top, a pull down loads the earlier ones
        lv.setSelection(0);
        settle();
        // A down event followed by moves in 20px steps down to y=200 makes the pull gesture; no up
        // event is sent.
        lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 200; y += 20) {
            lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        waitFor(() -> lv.getCount() == 12);
        // laid out again, the list stays where the app placed it, the earlier ones kept
        settle();
        assertEquals(12, lv.getCount());
        assertEquals("房东您好，201还能租吗？", text(row(lv, 0), R.id.chat_item_msg_tv));

        // A whitespace-only reply is rejected with a toast, and nothing is sent, so the store
        // stays at 14.
        send(a, "  ");
        assertEquals("请发送回复内容", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(14, messages.length());

        send(a, "可以，欢迎看房");
        // After a send, the new message is at row 9, the end of a ten-row page.
        waitFor(() -> text(row(lv, 9), R.id.chat_item_msg_tv).equals("可以，欢迎看房"));
        // Index 14 is the first record added after the 14 already stored.
        assertEquals("3", messages.getJSONObject(14).getString("receiveid"));
        assertEquals("", ((TextView) a.findViewById(R.id.dmyquestion_detail_msg_et)).getText().toString());

        push("3", "好的，明天下午");
        waitFor(() -> text(row(lv, 9), R.id.chat_item_msg_tv).equals("好的，明天下午"));
    }

    @Test
    public void withoutPeerChatsWithServiceAndOpensCards() throws Exception {
        loginAs("2", "13800000001");
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        assertEquals("客服", title(a));
        ListView lv = (ListView) a.findViewById(R.id.dmyquestion_detail_lv);
        waitFor(() -> lv.getCount() == 2);
        View card = row(lv, 1);
        assertEquals("海景公寓 浮山湾一居", text(card, R.id.chat_item_msg_tv));
        assertEquals("精选好房", text(card, R.id.chat_item_msg_label_tv));
        assertEquals(View.VISIBLE, card.findViewById(R.id.chat_item_img).getVisibility());
        card.performClick();
        assertEquals("http://img.apartment.example:80/house/detail/101", shadowOf(a).getNextStartedActivity().getStringExtra("url"));

        send(a, "你好");
        waitFor(() -> lv.getCount() == 3);
        // With no peer, replies go to receiver "1". Index 3 follows the three stored messages.
        assertEquals("1", StubServer.state().getJSONArray("messages").getJSONObject(3).getString("receiveid"));
    }

    @Test
    public void answerWithNoBodyShowsAnEmptyChat() throws Exception {
        loginAs("2", "13800000001");
        // The head has code 1 but no body; the chat must show empty rather than fail.
        StubServer.reply("yc_chat_single_list", new JSONObject().put("head", new JSONObject().put("code", 1)));
        MessageActivity a = Robolectric.buildActivity(MessageActivity.class).setup().get();
        // Waits for the loading dialog to close, which shows the reply was handled.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, ((ListView) a.findViewById(R.id.dmyquestion_detail_lv)).getAdapter().getCount());
    }
}
