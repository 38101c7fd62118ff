package com.valdevio.zto.banbantaxi.view.adapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.m;
import androidx.fragment.app.s;

import java.util.ArrayList;
import java.util.List;

public class PagerAdapter extends s {
    
    /**
     * Pages appear in the order addFragment was called, and the page position indexes straight
     * into this list.
     */
    private final List<Fragment> fragments;
    
    public PagerAdapter(m fm) {
        super(fm);
        fragments = new ArrayList<>();
    }
    
    @Override
    public int c() {
        return fragments.size();
    }
    
    @Override
    public Fragment p(int position) {
        return fragments.get(position);
    }
    
    public void addFragment(Fragment fragment, String str) {
        fragments.add(fragment);
    }
    
}
