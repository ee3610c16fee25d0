package net.taldatec.wet.easyapartment.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseFragment;
import net.taldatec.wet.easyapartment.common.CommonData;
import net.taldatec.wet.easyapartment.ui.message.MessageActivity;
import net.taldatec.wet.easyapartment.ui.message.MessageListActivity;
import net.taldatec.wet.easyapartment.util.net.SimpleImageLoader;

/**
 * 我的
 */
public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Kept so showUser can reach the inflated views.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = LayoutInflater.from(context).inflate(R.layout.me, null);
        ((TextView) view.findViewById(R.id.titlelayout_title_tv)).setText("我的");
        view.findViewById(R.id.titlelayout_left_btn).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.me_login).setOnClickListener(this);
        view.findViewById(R.id.me_userinfo).setOnClickListener(this);
        view.findViewById(R.id.me_updatepwd).setOnClickListener(this);
        view.findViewById(R.id.me_yfb).setOnClickListener(this);
        view.findViewById(R.id.me_record).setOnClickListener(this);
        view.findViewById(R.id.me_kefu).setOnClickListener(this);
        view.findViewById(R.id.me_logout_btn).setOnClickListener(this);
        return view;
    }

    /**
     * onResume and onHiddenChanged both refresh, so the screen shows CommonData.user after
     * returning from login or after a hide/show switch, which does not call onResume.
     */
    @Override
    public void onResume() {
        super.onResume();
        showUser();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            showUser();
        }
    }

    /**
     * Reads view, so it must run after onCreateView.
     */
    private void showUser() {
        ImageView headImg = (ImageView) view.findViewById(R.id.me_headimg);
        TextView name = (TextView) view.findViewById(R.id.me_name);
        if (CommonData.user == null) {
            headImg.setImageResource(R.drawable.headimg_default);
            name.setText("点击登录");
            view.findViewById(R.id.me_logout_btn).setVisibility(View.GONE);
            return;
        }
        if (TextUtils.isEmpty(CommonData.user.headimage)) {
            headImg.setImageResource(R.drawable.headimg_default);
        } else {
            // headimage is a path appended to the image host.
            SimpleImageLoader.display(context, headImg, "http://img.rental.example:80" + CommonData.user.headimage, R.drawable.headimg_default);
        }
        // Falls back to the phone number when nickname is empty.
        name.setText(TextUtils.isEmpty(CommonData.user.nickname) ? CommonData.user.phone : CommonData.user.nickname);
        view.findViewById(R.id.me_logout_btn).setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // 退出登录后, 各项先登录
        if (CommonData.user == null) {
            startActivity(new Intent(context, LoginActivity.class));
            return;
        }
        switch (v.getId()) {
        // Both open the profile when logged in.
        case R.id.me_login:
        case R.id.me_userinfo:
            startActivity(new Intent(context, UserInfoActivity.class));
            break;
        case R.id.me_updatepwd:
            startActivity(new Intent(context, UpdatePwdActivity.class));
            break;
        case R.id.me_yfb:
            startActivity(new Intent(context, UpdateBankcardActivity.class));
            break;
        case R.id.me_record:
            startActivity(new Intent(context, MessageListActivity.class));
            break;
        case R.id.me_kefu:
            startActivity(new Intent(context, MessageActivity.class));
            break;
        case R.id.me_logout_btn:
            // Clears only the in-memory user. Stored phone and password remain, so the login
            // screen still prefills them.
            CommonData.user = null;
            showUser();
            break;
        }
    }
}
