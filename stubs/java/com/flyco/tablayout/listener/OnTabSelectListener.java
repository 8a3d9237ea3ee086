// Stand-in for FlycoTabLayout (com.flyco.tablayout): tab click listener.
package com.flyco.tablayout.listener;

public interface OnTabSelectListener {
    void onTabSelect(int position);

    void onTabReselect(int position);
}
