/*
 * Runs the screen for the bank card that receives payments for the logged-in user in
 * CommonData.user. That user's phone fills the phone field and receives the verification code.
 * onCreate loads the saved card through getInfo (yc.user.bankcard.get) and fills the card, bank
 * and holder fields. submit validates these fields with the typed code and sends
 * yc.user.bankcard.update. The code button calls sendCode and starts task, the once-per-second
 * countdown driven by the shared count.
 */
package net.taldatec.wet.easyapartment.ui.me;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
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

public class UpdateBankcardActivity extends BaseActivity implements OnClickListener {

	private int count = 60;
	/**
	 * Runs the same countdown as the other screens: from count = 60 the button shows 59 down to 1.
	 * It is enabled again on the 60th run, about 59 s after the tap.
	 */
	Runnable task = new Runnable() {

		@Override
		public void run() {
			if (count > 1) {
				count--;
				findViewById(R.id.updatebankcard_code_btn).setEnabled(false);
				((TextView) findViewById(R.id.updatebankcard_code_btn)).setText(count + "s后获取");
				((TextView) findViewById(R.id.updatebankcard_code_btn)).setTextColor(0xffbbbbbb);
				((TextView) findViewById(R.id.updatebankcard_code_btn)).setBackgroundResource(R.drawable.edittext_grey_bg);
				handler.postDelayed(this, 1000);
			} else {
				((TextView) findViewById(R.id.updatebankcard_code_btn)).setText("获取验证码");
				findViewById(R.id.updatebankcard_code_btn).setEnabled(true);
				((TextView) findViewById(R.id.updatebankcard_code_btn)).setTextColor(getResources().getColor(R.color.green));
				((TextView) findViewById(R.id.updatebankcard_code_btn)).setBackgroundResource(R.drawable.greenhollow_btn_bg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires CommonData.user to be set before this screen opens: its phone fills the phone
		// field below, and every request reads its phone or userid.
		setContentView(R.layout.updatebankcard);
		((TextView) findViewById(R.id.titlelayout_title_tv)).setText("收款账户");
		((TextView) findViewById(R.id.updatebankcard_phone)).setText(CommonData.user.phone);
		findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);
		findViewById(R.id.updatebankcard_code_btn).setOnClickListener(this);
		findViewById(R.id.updatebankcard_submit).setOnClickListener(this);

		getInfo();
	}

	/**
	 * Fills the form with the saved card. optString yields "" for a missing key, so absent fields
	 * show empty, and a reply without a body leaves the form untouched.
	 */
	private void getInfo() {
		Map<String, Object> params = new HashMap<>();
		params.put("method", "yc.user.bankcard.get");
		params.put("userid", CommonData.user.userid);
		params.put("source", "1");
		context.showProgress();
		HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				JSONObject body = jsonObject.optJSONObject("body");
				if (body != null) {
					((TextView) findViewById(R.id.updatebankcard_card)).setText(body.optString("cardnum"));
					((TextView) findViewById(R.id.updatebankcard_bank)).setText(body.optString("bankname"));
					((TextView) findViewById(R.id.updatebankcard_name)).setText(body.optString("cardholder"));
				}
			}
		});
	}

	/**
	 * Sends type "4" to CommonData.user.phone rather than to the phone field, so no phone check is
	 * made here.
	 */
	private void sendCode() {
		Map<String, Object> params = new HashMap<>();
		params.put("method", "yc.user.sendcode");
		params.put("phone", CommonData.user.phone);
		params.put("checkcode", SecurityUtil.getMD5("<CHECKCODE_SALT>" + CommonData.user.phone));
		params.put("type", "4");
		params.put("source", "1");
		HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {

			@Override
			public void onComplete(JSONObject jsonObject) throws Exception {
				Toast.makeText(context, "发送成功，请及时查收", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Requires card number, bank, holder and code in that order, each trimmed and non-empty. No
	 * format or length is checked, and the first gap shows a toast and stops.
	 */
	private void submit() {
		String cardnum = ((TextView) findViewById(R.id.updatebankcard_card)).getText().toString().trim();
		String bankname = ((TextView) findViewById(R.id.updatebankcard_bank)).getText().toString().trim();
		String cardholder = ((TextView) findViewById(R.id.updatebankcard_name)).getText().toString().trim();
		String code = ((TextView) findViewById(R.id.updatebankcard_code)).getText().toString().trim();
		if (TextUtils.isEmpty(cardnum)) {
			Toast.makeText(context, "请输入收款银行卡卡号", Toast.LENGTH_SHORT).show();
		} else {
			if (TextUtils.isEmpty(bankname)) {
				Toast.makeText(context, "请输入开卡银行", Toast.LENGTH_SHORT).show();
			} else {
				if (TextUtils.isEmpty(cardholder)) {
					Toast.makeText(context, "请输入银行卡持有人", Toast.LENGTH_SHORT).show();
				} else {
					if (TextUtils.isEmpty(code)) {
						Toast.makeText(context, "请输入验证码", Toast.LENGTH_SHORT).show();
					} else {
						Map<String, Object> params = new HashMap<>();
						params.put("method", "yc.user.bankcard.update");
						params.put("userid", CommonData.user.userid);
						params.put("cardnum", cardnum);
						params.put("bankname", bankname);
						params.put("cardholder", cardholder);
						params.put("source", "1");
						// The typed code goes in checkcode, as in the sign-up and reset requests.
						params.put("checkcode", code);
						showProgress();
						HttpTool.doPost(context, "http://www.apartment-service.example:15000/service", params, new HttpListener(context) {

							@Override
							public void onComplete(JSONObject jsonObject) throws Exception {
								dismissProgress();
								Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show();
								// Finishes without setting a result, unlike the sign-up and reset
								// screens.
								finish();
							}
						});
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
			case R.id.updatebankcard_code_btn:
				// Starts the countdown right after sendCode is called, with no phone validation.
				sendCode();
				// Resetting count to 60 before posting restarts the countdown from the top.
				count = 60;
				handler.post(task);
			break;
			case R.id.updatebankcard_submit:
				submit();
			break;
		}
	}
}
