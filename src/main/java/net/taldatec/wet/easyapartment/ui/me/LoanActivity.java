package net.taldatec.wet.easyapartment.ui.me;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseActivity;

/**
 * 贷款申请: 房东资料 -> 贷款资料
 */
public class LoanActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loan);
        ((TextView) findViewById(R.id.titlelayout_title_tv)).setText("贷款申请");
        findViewById(R.id.titlelayout_left_btn).setOnClickListener(this);

        // Order matters: nextPage moves to index 1, which is LoanInfoFragment.
        List<Fragment> list = new ArrayList<Fragment>();
        LandlordInfoFragment landlordInfoFragment = new LandlordInfoFragment();
        Bundle bundle = new Bundle();
        // Flag for LandlordInfoFragment, which is shown first in this flow.
        bundle.putBoolean("loan", true);
        landlordInfoFragment.setArguments(bundle);
        list.add(landlordInfoFragment);
        LoanInfoFragment loanInfoFragment = new LoanInfoFragment();
        bundle = new Bundle();
        // Copied from the launching Intent. Each is null if the caller did not supply it.
        bundle.putString("applyNum", getIntent().getStringExtra("applyNum"));
        bundle.putString("userId", getIntent().getStringExtra("userId"));
        loanInfoFragment.setArguments(bundle);
        list.add(loanInfoFragment);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), list));
    }

    /**
     * Index 1 is the loan info page added in onCreate.
     */
    public void nextPage() {
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.titlelayout_left_btn:
            finish();
            break;
        }
    }
}
