package net.taldatec.wet.easyapartment.ui.loading;

import android.content.Intent;
import android.os.Bundle;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.bean.MessageBean;
import net.taldatec.wet.easyapartment.service.LocationService;
import net.taldatec.wet.easyapartment.ui.main.MainActivity;

public class ActivityLoading extends BaseActivity {
    /** 点击推送通知打开时的消息, MainActivity 按其 type 跳转 */
    public static MessageBean messageBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);
        // Hands over to MainActivity and finishes, so this screen is not kept on the back stack.
        // messageBean is left set for MainActivity.
        startService(new Intent(context, LocationService.class));
        startActivity(new Intent(context, MainActivity.class));
        finish();
    }
}
