/*
 * Lets the signed-in user move their login to a new phone number in two steps: request a
 * verification code for the entered number, then submit that number with the current password and
 * the received code. Both requests go through HttpTool.doPost to one service endpoint and differ
 * by their "method" entry. Each accepted code request also starts a once-per-second countdown,
 * driven by the count field and the task runnable, which keeps the code button disabled. A
 * successful bind updates the shared CommonData.user record and returns RESULT_OK to the caller.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.SecurityUtil;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;

import org.json.JSONObject;

public class UpdatePhoneActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatephone);

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("修改登录手机");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.updatephone_code_btn).setOnClickListener(this);
        findViewById(R.id.updatephone_submit).setOnClickListener(this);
    }

    /**
     * Asks the server to text a code to the number in the phone field; checkcode is an MD5 of a
     * fixed prefix followed by the phone. Success only shows a toast, and the countdown is started
     * by onClick whatever the reply.
     */
    private void sendCode() {
        String phone = ((TextView) findViewById(R.id.updatephone_phone)).getText().toString().trim();

        Map<String, Object> map = new HashMap<String, Object>();
        map.put("method", "yc.user.sendcode");
        map.put("phone", phone);
        map.put("checkcode", SecurityUtil.getMD5("<CHECKCODE_SALT>" + phone));
        map.put("type", "3");
        map.put("source", "1");

        HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", map, new HttpListener(context) {

            @Override
            public void onComplete(JSONObject jsonObject) throws Exception {
                Toast.makeText(context, "发送成功，请及时查收", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks password, then phone, then phone format, then code, and shows only the first failing
     * message without sending anything; an empty password is reported even when the phone is also
     * empty.
     */
    private void submit() {
        String phone = ((TextView) findViewById(R.id.updatephone_phone)).getText().toString().trim();
        String pwd = ((TextView) findViewById(R.id.updatephone_pwd)).getText().toString().trim();
        String code = ((TextView) findViewById(R.id.updatephone_code)).getText().toString().trim();

        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(context, "请输入登录密码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
        } else if (phone.length() != 11 || !phone.startsWith("1")) {
            Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(code)) {
            Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("method", "yc.user.phone.bind");
            map.put("phone", phone);
            map.put("userid", CommonData.user.userid);
            map.put("password", pwd);
            map.put("checkcode", code);

            showProgress();
            HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", map, new HttpListener(context) {

                @Override
                public void onComplete(JSONObject jsonObject) throws Exception {
                    dismissProgress();
                    Toast.makeText(context, "修改登录手机号成功", Toast.LENGTH_SHORT).show();
                    // Keeps the cached user in step with the server; RESULT_OK lets the starting
                    // screen refresh.
                    if (CommonData.user != null) {
                        CommonData.user.phone = phone;
                    }
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    /**
     * Seconds left before another code may be requested; set to 60 on each accepted get-code click
     * and lowered by task.
     */
    private int count = 60;

    // Counts down once per second on the code button before a new code may be requested
    Runnable task = new Runnable() {

        @Override
        public void run() {
            // Each run decrements before drawing, so from 60 the button shows 59s down to 1s, and
            // the run that finds count at 1 restores the enabled green button, about 59 seconds in
            // all.
            if (count > 1) {
                count--;
                findViewById(R.id.updatephone_code_btn).setEnabled(false);
                ((TextView) findViewById(R.id.updatephone_code_btn)).setText(count + "s后获取");
                ((TextView) findViewById(R.id.updatephone_code_btn)).setTextColor(0xffbbbbbb);
                ((TextView) findViewById(R.id.updatephone_code_btn)).setBackgroundResource(R.drawable.edittext_grey_bg);
                // Reposting keeps the countdown going; the else branch posts nothing, which ends
                // it.
                handler.postDelayed(this, 1000);
            } else {
                ((TextView) findViewById(R.id.updatephone_code_btn)).setText("获取验证码");
                findViewById(R.id.updatephone_code_btn).setEnabled(true);
                ((TextView) findViewById(R.id.updatephone_code_btn)).setTextColor(getResources().getColor(R.color.green));
                ((TextView) findViewById(R.id.updatephone_code_btn)).setBackgroundResource(R.drawable.greenhollow_btn_bg);
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlelayout_left_btn:
            finish();
            break;
        case R.id.updatephone_code_btn:
            String phone = ((TextView) findViewById(R.id.updatephone_phone)).getText().toString().trim();
            // The same check as in submit, so no code is sent and no countdown starts for a
            // malformed number.
            if (phone.length() != 11 || !phone.startsWith("1")) {
                Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            sendCode();
            // The first posted run disables the button at once, blocking repeat requests until the
            // countdown ends.
            count = 60;
            handler.post(task);
            break;
        case R.id.updatephone_submit:
            submit();
            break;
        }
    }
}
