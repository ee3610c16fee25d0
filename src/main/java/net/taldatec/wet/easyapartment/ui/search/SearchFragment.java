package net.taldatec.wet.easyapartment.ui.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout attributes on the search layout's root are not
        // applied.
        View v = LayoutInflater.from(context).inflate(R.layout.search, null);
        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.radiogroup);
        ViewPager viewPager = (ViewPager) v.findViewById(R.id.view_pager);
        List<Fragment> list = new ArrayList<Fragment>();
        list.add(new SearchShortFragment());
        list.add(new SearchLongFragment());
        // The child fragment manager makes the pages belong to this fragment, not to its activity.
        // Their order must match tab1 / tab2.
        viewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), list));
        ViewPagerAdapter.bindTabs(radioGroup, viewPager);
        return v;
    }
}
