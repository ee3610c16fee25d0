package net.taldatec.wet.easyapartment.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.ui.loading.ActivityLoading;

import org.json.JSONException;
import org.json.JSONObject;

public class PushReceiver extends BroadcastReceiver {
    public static final String ACTION_MESSAGE = "net.taldatec.wet.easyapartment.push.MESSAGE";
    public static final String ACTION_OPENED = "net.taldatec.wet.easyapartment.push.OPENED";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // The "message" extra must be JSON. Bad JSON is logged and the broadcast ignored.
            MessageBean bean = new MessageBean(new JSONObject(intent.getStringExtra("message")));
            if (ACTION_MESSAGE.equals(intent.getAction())) {
                // setChanged must come first, otherwise Observable.notifyObservers does nothing.
                MsgObservable.getInstance().setChanged();
                MsgObservable.getInstance().notifyObservers(bean);
            } else if (ACTION_OPENED.equals(intent.getAction())) {
                // Handed over through the static field. NEW_TASK is required because a receiver
                // context is not an activity.
                ActivityLoading.messageBean = bean;
                Intent i = new Intent(context, ActivityLoading.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
