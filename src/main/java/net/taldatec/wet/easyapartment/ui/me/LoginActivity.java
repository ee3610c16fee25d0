package net.taldatec.wet.easyapartment.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.bean.UserInfoBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.service.LocationService;
import net.taldatec.wet.easyapartment.util.SharedPreferencesHelper;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both codes are handled the same way in onActivityResult.
     */
    private static final int REQUEST_REGIST = 1;
    private static final int REQUEST_RESETPWD = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("登录");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.login_login).setOnClickListener(this);
        findViewById(R.id.login_regist).setOnClickListener(this);
        findViewById(R.id.login_findpwd).setOnClickListener(this);

        SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
        ((TextView) findViewById(R.id.login_phone)).setText(spf.getValue("phone"));
        // The password is prefilled unless rememberpwd was stored as false. The default is true.
        if (spf.getBoolean("rememberpwd", true)) {
            ((TextView) findViewById(R.id.login_pwd)).setText(spf.getValue("pwd"));
        }
    }

    private void login() {
        // Trimmed, so whitespace-only input counts as empty.
        final String phone = ((TextView) findViewById(R.id.login_phone)).getText().toString().trim();
        final String pwd = ((TextView) findViewById(R.id.login_pwd)).getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("method", "yc.user.login");
            params.put("username", phone);
            params.put("password", pwd);
            params.put("source", "1");
            // Shown before the request and dismissed first thing in onComplete.
            showProgress();
            HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {

                @Override
                public void onComplete(JSONObject jsonObject) throws Exception {
                    dismissProgress();
                    JSONObject body = jsonObject.optJSONObject("body");
                    // Without a body, the user stays on this screen and CommonData.user is
                    // unchanged.
                    if (body != null) {
                        // Replaces any previous user. Only the fields below are set.
                        CommonData.user = new UserInfoBean();
                        CommonData.user.userid = body.optString("userid");
                        CommonData.user.phone = phone;
                        CommonData.user.pwd = pwd;
                        CommonData.user.nickname = body.optString("nickname");
                        CommonData.user.headimage = body.optString("headimage");

                        SharedPreferencesHelper spf = new SharedPreferencesHelper(context);
                        spf.putValue("phone", phone);
                        spf.putValue("pwd", pwd);
                        // rememberpwd is set true on every successful login.
                        spf.putValue("rememberpwd", true);
                        spf.putValue("userType", body.optString("usertype"));
                        // 房东登录后开始上报位置
                        startService(new Intent(context, LocationService.class));

                        // RESULT_OK tells the caller that login succeeded.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 注册或重置密码成功后, 用其留下的手机号和密码登录
        if (resultCode == RESULT_OK) {
            ((TextView) findViewById(R.id.login_phone)).setText(CommonData.user.phone);
            ((TextView) findViewById(R.id.login_pwd)).setText(CommonData.user.pwd);
            // login reads the two fields just filled in.
            login();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlelayout_left_btn:
            finish();
            break;
        case R.id.login_login:
            login();
            break;
        case R.id.login_regist:
            startActivityForResult(new Intent(context, RegistActivity.class), REQUEST_REGIST);
            break;
        case R.id.login_findpwd:
            startActivityForResult(new Intent(context, ResetPwdActivity.class), REQUEST_RESETPWD);
            break;
        }
    }
}
