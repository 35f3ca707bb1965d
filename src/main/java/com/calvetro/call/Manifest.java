/*
 * Declares permission name strings for this package as constants in a nested permission class.
 */
package com.calvetro.call;

public final class Manifest { 
    public static final class permission {
        public static final String MIPUSH_RECEIVE="com.calvetro.call.permission.MIPUSH_RECEIVE";
        public static final String call="getui.permission.GetuiService.com.villa.call";
    }
}
