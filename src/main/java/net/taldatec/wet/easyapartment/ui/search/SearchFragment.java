package net.taldatec.wet.easyapartment.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

import net.taldatec.wet.easyapartment.R;
import net.taldatec.wet.easyapartment.base.BaseFragment;
import net.taldatec.wet.easyapartment.ui.me.ViewPagerAdapter;

/**
 * 找房: 短租 / 长租 两页
 */
public class SearchFragment extends BaseFragment {

    private ViewPager viewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(context).inflate(R.layout.search, null);
        final RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radiogroup);
        viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        List<Fragment> list = new ArrayList<Fragment>();
        list.add(new SearchShortFragment());
        list.add(new SearchLongFragment());
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), list));
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                case R.id.tab1:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.tab2:
                    viewPager.setCurrentItem(1);
                    break;
                }
            }
        });
        return v;
    }
}
