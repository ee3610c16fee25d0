package net.taldatec.wet.easyapartment.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class TakePhoneMessage {

    // 打开拨号界面并填入号码
    public static void takePhone(Activity activity, String num) {
        // ACTION_DIAL only fills in the dialer. The user still places the call, so no call
        // permission is needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + num)));
    }
}
