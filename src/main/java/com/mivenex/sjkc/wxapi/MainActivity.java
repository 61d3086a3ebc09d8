/*
 * Ties the shared main activity to this app by returning this subclass and its icon.
 */
package com.mivenex.sjkc.wxapi;

import com.mivenex.sjkc.R;

public class MainActivity extends com.mivenex.Activity.MainActivity {

    @Override
    public Class getMainClass() {
        return com.mivenex.sjkc.wxapi.MainActivity.class;
    }

    @Override
    public int getIcon() {
        return R.drawable.icon;
    }
}
