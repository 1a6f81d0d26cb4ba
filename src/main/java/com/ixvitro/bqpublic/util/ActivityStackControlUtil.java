/*
 * Static process-wide list that activities join with add and leave with remove; remove drops only
 * the first equal entry.
 */
package com.ixvitro.bqpublic.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 打开的页面列表
 */
public class ActivityStackControlUtil {

    public static final List<Activity> activityList = new ArrayList<Activity>();

    public static void add(Activity activity) {
        activityList.add(activity);
    }

    public static void remove(Activity activity) {
        activityList.remove(activity);
    }
}
