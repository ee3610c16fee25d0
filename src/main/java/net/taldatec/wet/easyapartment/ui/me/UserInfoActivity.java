package net.taldatec.wet.easyapartment.ui.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;

/**
 * 我的资料: 个人资料 / 房东资料 两页
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.userinfo);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("我的资料");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        // Page order must match the tabs. bindTabs maps tab2 to page 1 and everything else to page
        // 0, and it checks the radio group child at each page's index.
        List<Fragment> list = new ArrayList<Fragment>();
        list.add(new UserInfoFragment());
        list.add(new LandlordInfoFragment());

        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radiogroup);
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), list));
        ViewPagerAdapter.bindTabs(radioGroup, viewPager);
    }

    @Override
    public void onClick(View v) {
        // The only click handled is the title bar's left button, which closes this screen.
        switch (v.getId()) {
        case R.id.titlelayout_left_btn:
            finish();
            break;
        }
    }
}
