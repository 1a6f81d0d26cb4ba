package com.ixvitro.bqpublic.activity;

import android.app.Activity;

/**
 * 页面基类
 */
public class CoreActivity extends Activity {
}
