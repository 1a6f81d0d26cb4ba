/*
 * Launcher activity that builds one tab whose content is BqPublicWebActivity, opened on the
 * home_url string and flagged as coming from a tab; hideTab and showTab toggle the tab strip for
 * code holding this activity.
 */
package com.ixvitro.bqpublic.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;

import com.zzy613.bqpublic.R;

/**
 * 启动页面：一个tab，内容为主页
 */
public class MainActivity extends TabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = getString(R.string.app_name);
        // The same app_name string is the tab label and the title extra, so the page can show it
        // in its title bar.
        Intent intent = new Intent(this, BqPublicWebActivity.class);
        intent.putExtra("article_url", getString(R.string.home_url));
        intent.putExtra(BqPublicWebActivity.INTENT_IS_FROM_TAB, true);
        intent.putExtra(BqPublicWebActivity.INTENT_TITLE, title);
        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("home").setIndicator(title).setContent(intent));
    }

    /**
     * 隐藏tab栏
     */
    public void hideTab() {
        // GONE takes the strip out of layout, so the tab content gets its height.
        getTabWidget().setVisibility(View.GONE);
    }

    /**
     * 显示tab栏
     */
    public void showTab() {
        getTabWidget().setVisibility(View.VISIBLE);
    }
}
