/*
 * Shows one web page in a WebView under a title bar. It tracks a navigation depth counter that
 * drives the title text and the right button, and it swaps in a local error page when loading
 * fails. onCreate reads the intent, inflates the layout, configures the WebView and its clients,
 * then loads url; any saved state is restored after that load starts. The chrome client, the web
 * client, the JavaScript bridge and the Handler all share step, the full-screen video fields and
 * errorCacheUrl, and JavaScript callbacks are posted back to the UI thread. When the page is
 * hosted in a tab (isInTab), back presses at the root go to the parent activity instead of closing
 * this one.
 */
package com.ixvitro.bqpublic.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvitro.bqpublic.custom.RoundProgressBar;
import com.ixvitro.bqpublic.util.ActivityStackControlUtil;
import com.ixvitro.bqpublic.util.AndroidUtil;
import com.zzy613.bqpublic.R;

public class BqPublicWebActivity extends CoreActivity {

    public static final String INTENT_IS_FROM_TAB = "is_from_tab";
    public static final String INTENT_TITLE = "";

    private RelativeLayout titleLayout;
    protected TextView titleTv;
    protected Button leftBtn;
    private Button rightBtn;
    private RoundProgressBar loadProgress;
    protected WebView webView;
    private WebSettings webSettings;
    private FrameLayout chatContentLayout;
    private LinearLayout chatTitleLayout;
    private FrameLayout videoFullFry;
    /**
     * Navigation depth: shouldOverrideUrlLoading raises it, goBack resets it from the back list's
     * current index minus one, and clearing history sets it to 0; at 0 the right button is hidden
     * and a tab-hosted page keeps the intent title.
     */
    private int step = 0;
    private WebChromeClient chromeClient;
    protected String url;
    protected boolean isInTab;//是否在tab中
    private String intentTitle;//intent传过来的title
    private BQWebViewClient webViewClent;//webView的client
    private final static int MSG_ERROR_NET_ERROR = 0;//网络异常消息
    private final static String URL_ERROR = "file:///android_asset/webview_load_error.html";//网络异常的错误页面
    /**
     * Consumed once in doUpdateVisitedHistory: the next history update wipes the back list, resets
     * step and then sets this flag back to false.
     */
    protected boolean shouldClearHistory;//是否应该清除历史记录


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is registered here and removed again in onDestroy.
        ActivityStackControlUtil.add(this);
        //开启硬件加速
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // handleIntent must run before findView, which writes intentTitle into the title view, and
        // before reloadUrl, which loads url.
        handleIntent();
        setContentView(R.layout.bq_article_web);
        findView();
        initSetting();
        initListener();
        reloadUrl();
        // The saved back-forward state is restored only after reloadUrl has already started
        // loading url.
        if(savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    protected void handleIntent() {
        url = getIntent().getStringExtra("article_url");
        // A missing extra becomes an empty string, which the delayed check in initSetting treats
        // as a load error after five seconds.
        if(url == null) {
            url = "";
        }
        isInTab = getIntent().getBooleanExtra(INTENT_IS_FROM_TAB, false);
        intentTitle = this.getIntent().getStringExtra(INTENT_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //remove掉
        ActivityStackControlUtil.remove(this);
        // destory destroys the WebView and nulls it, so the null checks in onPause, onResume and
        // the delayed runnable depend on this.
        destory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    /**
     * 当前页面退出
     */
    private void destory() {
        // A full-screen video is hidden first, so the WebView is put back into chatContentLayout
        // before it is destroyed.
        if (myView != null) {
            chromeClient.onHideCustomView();
        }
        if (webView != null) {
            // Pending error messages are dropped because handleMessage dereferences webView, which
            // is nulled below.
            handler.removeMessages(MSG_ERROR_NET_ERROR);
            videoFullFry.removeAllViews();
            webView.clearCache(true);
            webView.destroy();
            webView = null;
        }
        // destory is reached from the back key, both title buttons and onDestroy, and it closes
        // the screen in every case.
        finish();
    }

    /**
     * 查找页面控件
     */
    private void findView() {
        chatTitleLayout = findViewById(R.id.chatTitleLayout);
        titleLayout = findViewById(R.id.iphoneTitlebarLayout);
        titleTv = findViewById(R.id.iphoneCenterTv);
        leftBtn = findViewById(R.id.iphoneLeftBtn);
        rightBtn = findViewById(R.id.iphoneRightBtn);
        loadProgress = findViewById(R.id.loadProgress);
        chatContentLayout = findViewById(R.id.chatContentLayout);
        videoFullFry = findViewById(R.id.videoFullFry);
        webView = findViewById(R.id.webView);

        leftBtn.setVisibility(View.VISIBLE);
        titleTv.setVisibility(View.VISIBLE);
        loadProgress.setVisibility(View.VISIBLE);
        // The intent title shows until a page title replaces it through the chrome client.
        titleTv.setText(intentTitle);
    }

    /**
     * 初始化页面配置
     */
    private void initSetting() {
        chromeClient = new MyChromeClient();
        webSettings = webView.getSettings();
        webSettings.setBlockNetworkImage(true);	 //先屏蔽网络图片 ,并在page加载完成后重新设置，防止网页多图情况下初始加载过慢情况
        webSettings.setJavaScriptEnabled(true);// 启用JS脚本

        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);// 支持自定义打开新窗口策略--不让新打开窗口--从而支持安卓返回键
        //支持放大缩小
        webSettings.setBuiltInZoomControls(true);

        webSettings.setSavePassword(false);// 不保存系统密码
        webSettings.setSaveFormData(false);// 不保存系统表单数据
        webSettings.setPluginState(WebSettings.PluginState.ON);// 支持URL加载插件
        webSettings.setLoadWithOverviewMode(true);	//不超出屏幕

        // 数据库
        webSettings.setDatabaseEnabled(true);
        // The path of the app-private "database" directory is reused as the geolocation database
        // path.
        String dir = getApplicationContext().getDir("database",
                Context.MODE_PRIVATE).getPath();
        // 地理定位，注意权限
        webSettings.setGeolocationEnabled(true);
        webSettings.setGeolocationDatabasePath(dir);
        // 启用DOM缓存
        webSettings.setDomStorageEnabled(true);
        webSettings.setPluginsEnabled(true);
        //设置webview请求发起之时，优先加载正文
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        //允许JS自动打开新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Only ACTION_DOWN of the back key is handled. With history it steps back; at the root
        // outside a tab it closes the screen. At the root in a tab it returns false so the key
        // reaches the tab host.
        webView.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        goBack();
                        return true;
                    } else if (keyCode == KeyEvent.KEYCODE_BACK && !webView.canGoBack()) {
                        if(!isInTab) {
                            destory();
                            return true;
                        } else {
                            return false;
                        }
                    }
                    return false;
                }else {
                    return false;
                }
            }
        });
        webView.setWebChromeClient(chromeClient);
        //网络连接异常JS接口
        webView.addJavascriptInterface(new ConnectErrorJSHandler(), "error_handler");
        webViewClent = new BQWebViewClient();
        webView.setWebViewClient(webViewClent);

        // Five seconds after setup, if url is still empty and the WebView still exists, the
        // client's error path runs. Only its posting of MSG_ERROR_NET_ERROR matters, since
        // onReceivedError reads none of the other arguments.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if((url == null || url.length() < 1) && webView != null) {
                    webViewClent.onReceivedError(webView, 1, "url is empty", "http://www.baidu.com");
                }
            }
        }, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always exits full-screen video; onHideCustomView does nothing when no
        // custom view is shown.
        chromeClient.onHideCustomView();
        if (webView != null) webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) webView.onResume();
    }

    @Override
    public void onBackPressed() {
        // With no full-screen video, a tab-hosted page hands the back press to the parent
        // activity. While video is full screen, the press only exits full screen.
        if (myView == null) {
            if(!isInTab) {
                super.onBackPressed();
            } else {
                getParent().onBackPressed();
            }
        } else {
            chromeClient.onHideCustomView();
        }
    }






    private void initListener() {
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The left button steps back through web history while it can and closes the
                // screen at the root, whatever isInTab is.
                if(webView.canGoBack()) {
                    goBack();
                } else {
                    destory();
                }
            }
        });
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destory();
            }
        });
    }

    /**
     * 打印历史记录
     */
    public void sysoHistory() {
        // Logs each back-forward entry with its index; any exception, such as from a null webView
        // after destory, is swallowed.
        try {
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            for(int i = 0; i < mWebBackForwardList.getSize(); i++){
                Log.e("webView", "history " + i + ":" + mWebBackForwardList.getItemAtIndex(i).getUrl());
            }
        } catch (Exception e) {}
    }

    /**
     * 返回
     */
    private void goBack() {
        // step comes from the current index before going back, minus one. For example, at entry
        // index 3 step becomes 2, so the buttons reflect the page being returned to.
        WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
        step = mWebBackForwardList.getCurrentIndex();
        step--;
        webView.goBack();
        showRightBtn(step);
        showLeftBtn(step);
        // At the root of a tab-hosted page the intent title is restored instead of the page title.
        if(step <= 0 && isInTab) {
            titleTv.setText(intentTitle);
        } else {
            titleTv.setText(webView.getTitle());
        }
    }

    /**
     * 让webView重新加载url页面
     */
    protected void reloadUrl() {
        // clearCache(false) clears the cache but keeps disk files before url is loaded.
        webView.clearCache(false);
        webView.loadUrl(url);
    }

    /**
     * 显示右侧按钮
     * @param step
     */
    protected void showRightBtn(int step) {
        // Only step 0 hides the right button; any other value, negatives included, shows it.
        if(step == 0) {
            rightBtn.setVisibility(View.INVISIBLE);
        } else {
            rightBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示左侧按钮
     * @param step
     */
    protected void showLeftBtn(int step) {
    }

    /**
     * 处理重新加载
     */
    protected void handleReconnect() {
        AndroidUtil.showShortToast(BqPublicWebActivity.this, "重新加载中。。。");
        // A non-file page is simply reloaded. On a file page such as the error page, the WebView
        // goes back and then loads errorCacheUrl, the URL saved when the error occurred. With no
        // history, only the toast appears.
        if(!webView.getUrl().startsWith("file")) {
            webView.loadUrl(webView.getUrl());
        } else {
            if(webView.canGoBack()) {
                showRightBtn(step);
                showLeftBtn(step);
                webView.goBack();
                webView.loadUrl(errorCacheUrl);
            }
        }
    }

    /**
     * The full-screen video view and its callback are set in onShowCustomView and cleared in
     * onHideCustomView; a non-null myView means video is full screen, which destory and
     * onBackPressed check.
     */
    private View myView = null;
    private WebChromeClient.CustomViewCallback myCallBack = null;


    public class MyChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Below 100 the progress ring shows the value. At 100 it is hidden and the title is
            // set, except on a tab's root page, where the intent title stays.
            if (newProgress < 100) {
                loadProgress.setVisibility(View.VISIBLE);
                loadProgress.setProgress(newProgress);
            } else {
                loadProgress.setVisibility(View.GONE);
                if(step > 0 || !isInTab) {//处理非主页面
                    String title = view.getTitle();
                    titleTv.setText(title);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            if(step > 0 || !isInTab) {//处理非主页面
                titleTv.setText(title);
            }
        }

        // 播放网络视频时全屏会被调用的方法
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // If a callback is already held, the old callback is told its view is hidden and
            // cleared, and the new view is not shown.
            if (myCallBack != null) {
                myCallBack.onCustomViewHidden();
                myCallBack = null;
                return;
            }
            // The WebView is detached and the title bar hidden so the video view alone fills
            // videoFullFry.
            chatContentLayout.removeView(webView);
            chatTitleLayout.setVisibility(View.GONE);
            videoFullFry.addView(view);
            myView = view;
            myCallBack = callback;
            chromeClient = this;

        }

        // 视频播放退出全屏会被调用的
        @Override
        public void onHideCustomView() {
            if (myView != null) {
                videoFullFry.removeView(myView);
                myView = null;
                // This reverses onShowCustomView: the WebView is re-added and the title bar shown
                // before the callback learns that the view is gone.
                chatContentLayout.addView(webView);
                chatTitleLayout.setVisibility(View.VISIBLE);
                if (myCallBack != null) {
                    myCallBack.onCustomViewHidden();
                    myCallBack = null;
                }
            }

        }

        // 视频加载时显示的空白视图
        @Override
        public View getVideoLoadingProgressView() {
            // An empty full-size FrameLayout is returned, so a blank area shows while the video
            // loads.
            FrameLayout frameLayout = new FrameLayout(BqPublicWebActivity.this);
            frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return frameLayout;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            return super.onConsoleMessage(consoleMessage);
        }
    }

    /**
     * 错误页面连接异常JS接口
     */
    private class ConnectErrorJSHandler {
        @JavascriptInterface
        public void reconnect() {
            // JavaScript interface methods are not called on the UI thread, so work that touches
            // views is posted with runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleReconnect();
                }
            });
        }


        @JavascriptInterface
        public void show(final String data) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getParent() != null) {
                        // A pageType of "3" hides the parent's tabs and any other value shows
                        // them; the parent is cast to MainActivity.
                        if (data.equals("3")) {
                            ((MainActivity) getParent()).hideTab();
                        } else {
                            ((MainActivity) getParent()).showTab();
                        }
                    }
                }
            });
        }
    }

    //页面显示连接遇到错误时显示
    private String errorCacheUrl = "";

    private class BQWebViewClient extends WebViewClient {
        @Override
        public void doUpdateVisitedHistory(WebView view, String url,
                                           boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            // Runs only when shouldClearHistory is set: history is cleared, step is reset to 0,
            // and the buttons and title are updated as for a root page.
            if(shouldClearHistory) {
                webView.clearHistory();
                shouldClearHistory = false;
                step = 0;
                showRightBtn(step);
                showLeftBtn(step);
                if(step <= 0 && isInTab) {
                    titleTv.setText(intentTitle);
                } else {
                    titleTv.setText(webView.getTitle());
                }
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel URLs go to an ACTION_VIEW intent, and a missing handler is ignored. All other
            // URLs load in this WebView and increment step. Returning true keeps the WebView from
            // navigating on its own, so step counts every link followed here.
            if (url.startsWith("tel")) {// 判断URL是否为电话
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    BqPublicWebActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException e) {}
            } else {// 如果不为电话，则加载处理该URL
                view.loadUrl(url);
                step++;
                showRightBtn(step);
                showLeftBtn(step);

            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Images blocked in initSetting are unblocked once the page finishes; the page's
            // window.pageType is then sent to error_handler.show to toggle the parent's tabs.
            webSettings.setBlockNetworkImage(false);	//设置网页加载的时候显示图片
            webSettings.setBlockNetworkLoads(false);
            view.loadUrl("javascript:window.error_handler.show(window.pageType);");//页面加载完成后，通过JS回传页面类型
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }


        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The failing load is stopped and the view cleared; the error page itself is loaded
            // later, from the handler message.
            view.stopLoading();
            view.clearView();
            Message msg = handler.obtainMessage();
            msg.what = MSG_ERROR_NET_ERROR;
            msg.sendToTarget();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ERROR_NET_ERROR:
                    // The failing URL is saved for handleReconnect, the WebView steps back, and
                    // then the local error page loads. With no history goBack does nothing, but
                    // the error page still loads.
                    errorCacheUrl = webView.getUrl();
                    webView.goBack();
                    webView.loadUrl(URL_ERROR);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * 设置是否应该清除原博聊历史记录
     * @param shouldClearHistory
     */
    public void setShouldClearHistory(boolean shouldClearHistory) {
        // Set before a navigation so that the navigation's history update wipes the back list,
        // making the new page the root.
        this.shouldClearHistory = shouldClearHistory;
    }
}
