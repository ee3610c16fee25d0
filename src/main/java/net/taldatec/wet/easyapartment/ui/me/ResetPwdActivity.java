/*
 * Runs the password-reset screen: the user enters a phone number, requests a verification code,
 * then submits the code and a new password to the yc.user.findpwd service method. onClick
 * validates the phone before sendCode and starts task, whose once-per-second countdown on handler
 * disables the code button; task and onClick share count. reset validates the form, and on
 * completion it stores the phone and new password in CommonData.user and finishes with RESULT_OK.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;
import net.taldatec.wet.easyapartment.bean.UserInfoBean;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.util.SecurityUtil;
import net.taldatec.wet.easyapartment.util.net.HttpListener;
import net.taldatec.wet.easyapartment.util.net.HttpTool;

import org.json.JSONObject;

public class ResetPwdActivity extends BaseActivity implements OnClickListener {

	/**
	 * Seconds left before another code can be requested; onClick sets it to 60 and task decrements
	 * it.
	 */
	private int count = 60;
	/**
	 * Runs the same countdown as RegistActivity, on updatepwd_code_btn: from count = 60 the button
	 * shows 59 down to 1. It is re-enabled on the 60th run, about 59 s after the tap.
	 */
	Runnable task = new Runnable() {

		@Override
		public void run() {
			if (count > 1) {
				count--;
				findViewById(R.id.updatepwd_code_btn).setEnabled(false);
				((TextView) findViewById(R.id.updatepwd_code_btn)).setText(count + "s后获取");
				((TextView) findViewById(R.id.updatepwd_code_btn)).setTextColor(0xffbbbbbb);
				((TextView) findViewById(R.id.updatepwd_code_btn)).setBackgroundResource(R.drawable.edittext_grey_bg);
				handler.postDelayed(this, 1000);
			} else {
				((TextView) findViewById(R.id.updatepwd_code_btn)).setText("获取验证码");
				findViewById(R.id.updatepwd_code_btn).setEnabled(true);
				((TextView) findViewById(R.id.updatepwd_code_btn)).setTextColor(getResources().getColor(R.color.green));
				((TextView) findViewById(R.id.updatepwd_code_btn)).setBackgroundResource(R.drawable.greenhollow_btn_bg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resetpwd);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("重置密码");
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		findViewById(R.id.updatepwd_code_btn).setOnClickListener(this);
		findViewById(R.id.updatepwd_reset).setOnClickListener(this);
		((CheckBox) findViewById(R.id.updatepwd_showpwd)).setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only updatepwd_pwd1 is switched between plain and masked text.
				if (isChecked) {
					((TextView) findViewById(R.id.updatepwd_pwd1)).setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else {
					((TextView) findViewById(R.id.updatepwd_pwd1)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
			}
		});
	}

	/**
	 * Differs from the sign-up request only in type "2"; checkcode is a digest derived from the
	 * phone, which onClick has already validated.
	 */
	private void sendCode() {
		String phone = ((TextView) findViewById(R.id.updatepwd_phone)).getText().toString().trim();
		Map<String, Object> params = new HashMap<>();
		params.put("method", "yc.user.sendcode");
		params.put("phone", phone);
		params.put("checkcode", SecurityUtil.getMD5("<CHECKCODE_SALT>" + phone));
		params.put("type", "2");
		params.put("source", "1");
		HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				Toast.makeText(context, "发送成功，请及时查收", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Applies the sign-up checks in the same order: phone, its 11-character leading-"1" format,
	 * code, password, and length 6 to 20 inclusive. It stops at the first failure with a toast.
	 */
	private void reset() {
		final String phone = ((TextView) findViewById(R.id.updatepwd_phone)).getText().toString().trim();
		final String pwd1 = ((TextView) findViewById(R.id.updatepwd_pwd1)).getText().toString().trim();
		String code = ((TextView) findViewById(R.id.updatepwd_code)).getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
		} else {
			if (phone.length() != 11 || !phone.startsWith("1")) {
				Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(code)) {
					Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
				} else {
					if (TextUtils.isEmpty(pwd1)) {
						Toast.makeText(context, "请输入密码", Toast.LENGTH_SHORT).show();
					} else {
						if (pwd1.length() < 6 || pwd1.length() > 20) {
							Toast.makeText(context, "请输入密码长度为6-20", Toast.LENGTH_SHORT).show();
						} else {
							Map<String, Object> params = new HashMap<>();
							// Unlike the sign-up request, no source parameter is sent; checkcode
							// carries the typed code.
							params.put("method", "yc.user.findpwd");
							params.put("username", phone);
							params.put("password", pwd1);
							params.put("checkcode", code);
							showProgress();
							HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {

								@Override
								public void onComplete(JSONObject jsonObject) throws Exception {
									// The reply body is not read, so reaching onComplete is
									// treated as success.
									dismissProgress();
									Toast.makeText(context, "重置密码成功", Toast.LENGTH_SHORT).show();
									// A fresh UserInfoBean replaces the shared user, so only the
									// phone and the new password are set and no userid is carried
									// over.
									CommonData.user = new UserInfoBean();
									CommonData.user.phone = phone;
									CommonData.user.pwd = pwd1;
									// RESULT_OK is returned to the screen that started this one.
									setResult(Activity.RESULT_OK);
									finish();
								}
							});
						}
					}
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.titlelayout_left_btn:
				finish();
			break;
			// A rejected phone returns before sendCode, so neither a request nor the countdown
			// starts.
			case R.id.updatepwd_code_btn:
				String phone = ((TextView) findViewById(R.id.updatepwd_phone)).getText().toString().trim();
				if (TextUtils.isEmpty(phone)) {
					Toast.makeText(context, "请输入手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				if (phone.length() != 11 || !phone.startsWith("1")) {
					Toast.makeText(context, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				sendCode();
				// Reset before posting so each countdown starts at 60; posting at once greys the
				// button right after the tap.
				count = 60;
				handler.post(task);
			break;
			case R.id.updatepwd_reset:
				reset();
			break;
		}
	}
}
