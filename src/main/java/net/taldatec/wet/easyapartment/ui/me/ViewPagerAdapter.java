package net.taldatec.wet.easyapartment.ui.me;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.List;

import net.taldatec.wet.easyapartment.R;

/**
 * Pages come from the caller's list, which is kept by reference. getCount and getItem read it on
 * each call, so the list must not change after the adapter is set.
 */
public class ViewPagerAdapter extends FragmentPagerAdapter {
    private List<Fragment> list;

    public ViewPagerAdapter(FragmentManager fm, List<Fragment> list) {
        super(fm);
        this.list = list;
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * 页与 RadioGroup 的 tab1 / tab2 互相跟随
     */
    public static void bindTabs(final RadioGroup radioGroup, final ViewPager viewPager) {
        // A newly selected page checks the RadioGroup child at the same index, so the group's
        // children must be RadioButtons in page order.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) radioGroup.getChildAt(position)).setChecked(true);
            }
        });
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only tab2 leads to page 1. Every other checked id leads to page 0, including -1
                // when the check is cleared.
                viewPager.setCurrentItem(checkedId == R.id.tab2 ? 1 : 0);
            }
        });
    }
}
