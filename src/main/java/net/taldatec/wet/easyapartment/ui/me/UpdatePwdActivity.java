/*
 * Lets the signed-in user change their password by entering the current and the new one, with a
 * checkbox that shows or hides both fields together. reset validates the input and posts a
 * password update through HttpTool; on success it updates the cached CommonData.user password,
 * returns RESULT_OK and closes.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;

import org.json.JSONObject;

public class UpdatePwdActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.updatepwd);

        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("修改密码");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
        findViewById(R.id.updatepwd_reset).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.updatepwd_showpwd)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checked shows both fields as plain text; unchecked restores the masked
                // text-password type, so both fields always share one visibility state.
                if (isChecked) {
                    ((TextView) findViewById(R.id.updatepwd_pwd)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ((TextView) findViewById(R.id.updatepwd_newpwd)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    ((TextView) findViewById(R.id.updatepwd_pwd)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ((TextView) findViewById(R.id.updatepwd_newpwd)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });
    }

    /**
     * Checks in order that the old password is present, the new one is present and its trimmed
     * length is 6 to 20 inclusive; a 5-character new password is rejected and a 20-character one
     * is sent. Only the first failing rule is reported.
     */
    private void reset() {
        // Both values are final so the success callback can store newpwd.
        final String pwd = ((TextView) findViewById(R.id.updatepwd_pwd)).getText().toString().trim();
        final String newpwd = ((TextView) findViewById(R.id.updatepwd_newpwd)).getText().toString().trim();

        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(context, "请原密码", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(newpwd)) {
            Toast.makeText(context, "请输入新密码", Toast.LENGTH_SHORT).show();
        } else if (newpwd.length() < 6 || newpwd.length() > 20) {
            Toast.makeText(context, "请输入新密码长度为6-20", Toast.LENGTH_SHORT).show();
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("method", "yc.user.password.update");
            map.put("userid", CommonData.user.userid);
            map.put("oldpassword", pwd);
            map.put("newpassword", newpwd);

            // The progress indicator stays up until the success callback dismisses it.
            showProgress();
            HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", map, new HttpListener(context) {

                @Override
                public void onComplete(JSONObject jsonObject) throws Exception {
                    dismissProgress();
                    Toast.makeText(context, "修改密码成功", Toast.LENGTH_SHORT).show();
                    // Stores the new password in the cached user so later reads of
                    // CommonData.user.pwd match the server; RESULT_OK tells the caller the change
                    // succeeded.
                    if (CommonData.user != null) {
                        CommonData.user.pwd = newpwd;
                    }
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Back closes without sending anything; the reset button runs validation and then the
        // request.
        switch (v.getId()) {
        case R.id.titlelayout_left_btn:
            finish();
            break;
        case R.id.updatepwd_reset:
            reset();
            break;
        }
    }
}
