/*
 * Gives the shared application base this app's fixed package name and distribution tag.
 */
package com.mivenex.sjkc.wxapi;

import com.mivenex.Utils.MyApplication;

public class AppApplication extends MyApplication {
    @Override
    public String packName() {
        return "com.mivenex.sjkc";
    }

    @Override
    public String distribute() {
        return "sjkc";
    }
}
