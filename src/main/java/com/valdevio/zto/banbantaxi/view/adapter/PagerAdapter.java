/*
 * Serves a list of fragments to a pager in the order they were added with addFragment. Each
 * position is an index into that list, and the stored instance at that index is returned.
 */
package com.valdevio.zto.banbantaxi.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends FragmentStatePagerAdapter {
    
    private final List<Fragment> fragments;
    
    public PagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
    }
    
    @Override
    public int getCount() {
        return fragments.size();
    }
    
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }
    
    public void addFragment(Fragment fragment, String str) {
        fragments.add(fragment);
    }
    
}
