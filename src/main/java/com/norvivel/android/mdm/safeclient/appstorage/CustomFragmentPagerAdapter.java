package com.norvivel.android.mdm.safeclient.appstorage;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.norvivel.android.mdm.safeclient.appstorage.entity.PageItem;

import java.util.ArrayList;

/**
 * One pager tab per page item (a catalogue category), titled with the item's title and showing
 * its apps.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<PageItem> items = new ArrayList<>();

    public CustomFragmentPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public void addItem(PageItem item) {
        items.add(item);
    }

    @Override
    public Fragment getItem(int position) {
        return AppGridFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return items.get(position).title;
    }
}
