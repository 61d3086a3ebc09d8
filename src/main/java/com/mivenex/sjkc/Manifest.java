/*
 * Holds the app's custom permission names as string constants, each prefixed with the package
 * name.
 */
package com.mivenex.sjkc;

public final class Manifest{
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.mivenex.sjkc.permission.MIPUSH_RECEIVE";
        public static final String PROCESS_PUSH_MSG = "com.mivenex.sjkc.permission.PROCESS_PUSH_MSG";
        public static final String PUSH_PROVIDER = "com.mivenex.sjkc.permission.PUSH_PROVIDER";
        public static final String PUSH_WRITE_PROVIDER = "com.mivenex.sjkc.permission.PUSH_WRITE_PROVIDER";
    }
}
