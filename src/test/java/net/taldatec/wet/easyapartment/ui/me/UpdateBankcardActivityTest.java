package net.taldatec.wet.easyapartment.ui.me;

import static net.taldatec.wet.easyapartment.ui.me.LoginActivityTest.*;
import static org.junit.Assert.assertEquals;

import net.taldatec.wet.easyapartment.AppTest;
import net.taldatec.wet.easyapartment.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StubServer;

public class UpdateBankcardActivityTest extends AppTest {
    private static final String PHONE = "13800000001";
    private static final String CARD = "6222020000000000001";

    /** Opened by the landlord: the stored account fills the form; then a code of type 4 is sent. */
    private UpdateBankcardActivity withCode() throws Exception {
        loginAs("2", PHONE);
        final UpdateBankcardActivity a = Robolectric.setupActivity(UpdateBankcardActivity.class);
        // The stored account loads after the screen opens, so wait on the card field.
        waitFor(() -> text(a, R.id.updatebankcard_card).equals(CARD));
        assertEquals("张伟", text(a, R.id.updatebankcard_name));
        assertEquals(PHONE, text(a, R.id.updatebankcard_phone));
        toast(a, R.id.updatebankcard_code_btn, "发送成功，请及时查收");
        return a;
    }

    @Test
    public void changeBankAccountWithSmsCode() throws Exception {
        final UpdateBankcardActivity a = withCode();
        type(a, R.id.updatebankcard_card, "6228480000000000002", R.id.updatebankcard_bank, "中国农业银行",
                R.id.updatebankcard_code, StubServer.lastCode(PHONE, "4"));
        a.findViewById(R.id.updatebankcard_submit).performClick();
        waitFor(() -> a.isFinishing());
        JSONObject card = StubServer.user(PHONE).getJSONObject("bankcard");
        assertEquals("6228480000000000002", card.getString("cardnum"));
        assertEquals("中国农业银行", card.getString("bankname"));
    }

    @Test
    public void formChecksSendNothing() throws Exception {
        UpdateBankcardActivity a = withCode();
        int go = R.id.updatebankcard_submit;
        // Checks run card, bank, holder, code; each line restores the field the one before
        // emptied.
        rejects(a, go, "请输入收款银行卡卡号", R.id.updatebankcard_card, "", R.id.updatebankcard_code, StubServer.lastCode(PHONE, "4"));
        rejects(a, go, "请输入开卡银行", R.id.updatebankcard_card, CARD, R.id.updatebankcard_bank, "");
        rejects(a, go, "请输入银行卡持有人", R.id.updatebankcard_bank, "中国农业银行", R.id.updatebankcard_name, "");
        rejects(a, go, "请输入验证码", R.id.updatebankcard_name, "张伟", R.id.updatebankcard_code, "");
        // The stored bank is unchanged by every refused form.
        assertEquals("中国工商银行", StubServer.user(PHONE).getJSONObject("bankcard").getString("bankname"));
    }
}
