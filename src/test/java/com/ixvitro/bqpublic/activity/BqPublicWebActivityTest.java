/*
 * Each test opens a page, either on its own with an article_url extra or as MainActivity's tab,
 * and stores the controller, the page and the WebView shadow in fields. It then fires the page's
 * callbacks and checks the visible views, loaded URLs, started intents and parent activity. Every
 * open or openTab replaces these fields, so asserts after a second open refer to the new page. The
 * helpers use reflection to reach the JavaScript bridge and the key listener.
 */
package com.ixvitro.bqpublic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.ixvitro.bqpublic.custom.RoundProgressBar;
import com.ixvitro.bqpublic.util.ActivityStackControlUtil;
import com.zzy613.bqpublic.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the page does. Robolectric's WebView loads nothing, so each test plays the engine: it calls the page's
 * WebViewClient, WebChromeClient and error_handler as a loaded page would.
 */
@RunWith(RobolectricTestRunner.class)
public class BqPublicWebActivityTest {

    private static final String A = "http://localhost:8080/a";
    private static final String B = "http://localhost:8080/b";
    /**
     * The asset page the tests expect after a load error or an empty URL.
     */
    private static final String ERROR_PAGE = "file:///android_asset/webview_load_error.html";

    private ActivityController<BqPublicWebActivity> controller;
    private BqPublicWebActivity page;
    private ShadowWebView web;
    private MainActivity main;

    /** Does what the TabHost does on a device: starts the tab's content intent with MainActivity as parent. */
    static ActivityController<BqPublicWebActivity> startTab(MainActivity main) {
        // The shadow returns the current tab spec's content as the intent MainActivity built.
        Intent tab = shadowOf(shadowOf(main.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        ActivityController<BqPublicWebActivity> controller = Robolectric.buildActivity(BqPublicWebActivity.class, tab);
        // The parent is set before setup, so it is already in place when the page's lifecycle
        // starts.
        shadowOf(controller.get()).setParent(main);
        return controller.setup();
    }

    private void open(String url) {
        // A page with no tab flag and no parent; a null url runs the empty-URL path.
        bind(Robolectric.buildActivity(BqPublicWebActivity.class, new Intent().putExtra("article_url", url)).setup());
    }

    private void openTab() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bind(startTab(main));
    }

    /**
     * All three fields are replaced together, so shadows taken earlier still point at the old
     * page.
     */
    private void bind(ActivityController<BqPublicWebActivity> controller) {
        this.controller = controller;
        page = controller.get();
        web = shadowOf(page.webView);
    }

    private WebViewClient client() {
        return web.getWebViewClient();
    }

    private WebChromeClient chrome() {
        return web.getWebChromeClient();
    }

    private View view(int id) {
        return page.findViewById(id);
    }

    /**
     * Calls every public method with this name on the object registered as error_handler;
     * setAccessible lets the call through even when the handler's class is not public, and a wrong
     * argument count throws IllegalArgumentException.
     */
    private void js(String name, Object... args) throws Exception {
        Object handler = web.getJavascriptInterface("error_handler");
        for (Method method : handler.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                method.invoke(handler, args);
            }
        }
    }

    /** The engine hands a key to the WebView's OnKeyListener; Robolectric's does not, so this does. */
    private boolean pressBackKey() throws Exception {
        // mListenerInfo and mOnKeyListener are View's private fields that hold the listener given
        // to setOnKeyListener.
        Field info = View.class.getDeclaredField("mListenerInfo");
        info.setAccessible(true);
        Object listeners = info.get(page.webView);
        Field key = listeners.getClass().getDeclaredField("mOnKeyListener");
        key.setAccessible(true);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The result is the listener's own: true means the page used the key.
        return ((View.OnKeyListener) key.get(listeners)).onKey(page.webView, KeyEvent.KEYCODE_BACK, back);
    }

    @Test
    public void startOpensHomePageInTabUnderTabTitle() {
        // In a tab, the title bar keeps the app title even after the page reports its own title
        // and finishes loading.
        openTab();
        assertEquals("BqPublic", page.titleTv.getText().toString());
        assertEquals(page.getString(R.string.home_url), web.getLastLoadedUrl());
        chrome().onReceivedTitle(page.webView, "Home page");
        chrome().onProgressChanged(page.webView, 100);
        assertEquals("BqPublic", page.titleTv.getText().toString());
    }

    @Test
    public void articleOpensWithTitleBarAndJavaScript() {
        open(A);
        assertEquals(View.VISIBLE, page.leftBtn.getVisibility());
        assertEquals(View.VISIBLE, page.titleTv.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.loadProgress).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.iphoneRightBtn).getVisibility());
        assertEquals(A, web.getLastLoadedUrl());
        assertTrue(page.webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void progressShowsRingThenPageTitle() {
        open(A);
        RoundProgressBar ring = (RoundProgressBar) view(R.id.loadProgress);
        // Below 100 the ring shows the value; at 100 it hides and the title falls back to the
        // WebView's title until onReceivedTitle replaces it.
        chrome().onProgressChanged(page.webView, 40);
        assertEquals(View.VISIBLE, ring.getVisibility());
        assertEquals(40, ring.getProgress());
        chrome().onProgressChanged(page.webView, 100);
        assertEquals(View.GONE, ring.getVisibility());
        assertEquals(page.webView.getTitle(), page.titleTv.getText().toString());
        chrome().onReceivedTitle(page.webView, "Article");
        assertEquals("Article", page.titleTv.getText().toString());
    }

    @Test
    public void httpLinkLoadsInPlaceAndTelLinkOpensDialer() {
        open(A);
        // True means the page loaded the link itself; once it leaves the first URL, the close
        // button appears.
        assertTrue(client().shouldOverrideUrlLoading(page.webView, B));
        assertEquals(B, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view(R.id.iphoneRightBtn).getVisibility());
        assertNull(shadowOf(page).getNextStartedActivity());

        // A tel: link starts an ACTION_VIEW intent with that URI, and the WebView stays on B.
        client().shouldOverrideUrlLoading(page.webView, "tel:10086");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());
        assertEquals(B, web.getLastLoadedUrl());
    }

    @Test
    public void backButtonGoesBackThenClosesAndCloseButtonCloses() {
        open(A);
        client().shouldOverrideUrlLoading(page.webView, B);
        // Robolectric keeps no history unless it is pushed, so two entries are added for back to
        // have somewhere to go.
        web.pushEntryToHistory(A);
        web.pushEntryToHistory(B);
        // With history, the left button goes back one entry and hides close again; on the first
        // entry it finishes the page.
        page.leftBtn.performClick();
        assertEquals(A, page.webView.getUrl());
        assertEquals(View.INVISIBLE, view(R.id.iphoneRightBtn).getVisibility());
        assertFalse(page.isFinishing());
        page.leftBtn.performClick();
        assertTrue(page.isFinishing());

        open(A);
        view(R.id.iphoneRightBtn).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void backKeyInTabGoesBackToTabTitleThenHandsOverToMainActivity() throws Exception {
        openTab();
        client().shouldOverrideUrlLoading(page.webView, B);
        web.pushEntryToHistory(A);
        web.pushEntryToHistory(B);
        chrome().onReceivedTitle(page.webView, "Article");
        assertEquals("Article", page.titleTv.getText().toString());
        // True: the key was used to go back, and the tab title returns.
        assertTrue(pressBackKey());
        assertEquals("BqPublic", page.titleTv.getText().toString());
        // False: there is no entry to go back to, so the key is left to the activity.
        assertFalse(pressBackKey());
        // In a tab, back finishes MainActivity, not the page; the main looper is idled so any
        // posted work runs first.
        page.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertFalse(page.isFinishing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void errorPageReloadGoesBackToFailedUrlAlsoOnFirstPage() throws Exception {
        open(A);
        client().shouldOverrideUrlLoading(page.webView, B);
        web.pushEntryToHistory(A);
        web.pushEntryToHistory(B);
        // The error page is loaded through the main looper, so it appears only after idling.
        client().onReceivedError(page.webView, -2, "net error", B);
        ShadowLooper.idleMainLooper();
        assertEquals(ERROR_PAGE, web.getLastLoadedUrl());
        // With the error page as the current entry, reconnect shows a toast and returns to the URL
        // that failed.
        web.pushEntryToHistory(ERROR_PAGE);
        js("reconnect");
        assertEquals("重新加载中。。。", ShadowToast.getTextOfLatestToast());
        assertEquals(B, web.getLastLoadedUrl());

        // Here the failed URL is the first history entry, and reconnect still returns to it.
        open(A);
        web.pushEntryToHistory(A);
        client().onReceivedError(page.webView, -2, "net error", A);
        ShadowLooper.idleMainLooper();
        web.pushEntryToHistory(ERROR_PAGE);
        js("reconnect");
        assertEquals(A, web.getLastLoadedUrl());
    }

    @Test
    public void emptyUrlShowsErrorPageAfterFiveSecondsAndReconnectReloadsOtherPages() throws Exception {
        open(null);
        // With no URL, the page loads the empty string and switches to the error page only after
        // five seconds of looper time: four are not enough, the fifth is.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals("", web.getLastLoadedUrl());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(ERROR_PAGE, web.getLastLoadedUrl());

        // When the current entry is not the error page, reconnect loads that entry again.
        web.pushEntryToHistory(A);
        js("reconnect");
        assertEquals(A, web.getLastLoadedUrl());
    }

    @Test
    public void pageTypeThreeHidesTabBarOthersShowIt() throws Exception {
        openTab();
        // When a page finishes, the page asks it to pass window.pageType back through
        // error_handler.show.
        client().onPageFinished(page.webView, A);
        assertEquals("javascript:window.error_handler.show(window.pageType);", web.getLastLoadedUrl());
        // The value "3" hides MainActivity's tab strip and "1" shows it again.
        js("show", "3");
        assertEquals(View.GONE, main.getTabWidget().getVisibility());
        js("show", "1");
        assertEquals(View.VISIBLE, main.getTabWidget().getVisibility());

        // Outside a tab there is no parent activity whose strip show could change.
        open(A);
        js("show", "3");
        assertNull(page.getParent());
    }

    @Test
    public void fullScreenVideoTakesOverUntilBackPress() {
        open(A);
        View video = new View(page);
        boolean[] hidden = {false};
        // The callback records that the page ended the full-screen view.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup videoFullFry = (ViewGroup) view(R.id.videoFullFry);
        assertSame(video, videoFullFry.getChildAt(0));
        assertEquals(View.GONE, view(R.id.chatTitleLayout).getVisibility());
        // In full screen the video fills videoFullFry, the title bar is gone and the WebView is
        // detached.
        assertNull(page.webView.getParent());

        // Back first leaves full screen: it calls the callback, empties the container and puts the
        // WebView back into chatContentLayout without finishing.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        assertTrue(hidden[0]);
        assertEquals(0, videoFullFry.getChildCount());
        assertSame(view(R.id.chatContentLayout), page.webView.getParent());
        assertEquals(View.VISIBLE, view(R.id.chatTitleLayout).getVisibility());
    }

    @Test
    public void requestedHistoryClearResetsPage() {
        open(A);
        client().shouldOverrideUrlLoading(page.webView, B);
        // Without the flag, an update to the history leaves it alone.
        client().doUpdateVisitedHistory(page.webView, B, false);
        assertFalse(web.wasClearHistoryCalled());
        page.setShouldClearHistory(true);
        // With the flag, the page clears history, hides close and shows the URL as its title.
        client().doUpdateVisitedHistory(page.webView, B, false);
        assertTrue(web.wasClearHistoryCalled());
        assertEquals(View.INVISIBLE, view(R.id.iphoneRightBtn).getVisibility());
        assertEquals(B, page.titleTv.getText().toString());
    }

    @Test
    public void stateSurvivesRecreateAndWebViewFollowsLifecycle() {
        open(A);
        web.pushEntryToHistory(A);
        web.pushEntryToHistory(B);
        Activity first = page;
        assertTrue(ActivityStackControlUtil.activityList.contains(first));
        // recreate destroys the first instance, which leaves the list, while the new one joins it
        // and restores the two-entry history on B.
        bind(controller.recreate());
        assertFalse(ActivityStackControlUtil.activityList.contains(first));
        assertTrue(ActivityStackControlUtil.activityList.contains(page));
        assertEquals(2, page.webView.copyBackForwardList().getSize());
        assertEquals(B, page.webView.getUrl());

        // The WebView pauses and resumes with the activity; destroy clears its cache, destroys it
        // and takes the page off the list.
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        controller.pause().stop().destroy();
        assertTrue(web.wasClearCacheCalled());
        assertTrue(web.wasDestroyCalled());
        assertFalse(ActivityStackControlUtil.activityList.contains(page));
    }

    @Test
    public void sysoHistoryLogsEachEntry() {
        open(A);
        web.pushEntryToHistory(A);
        web.pushEntryToHistory(B);
        ShadowLog.clear();
        // One log line per history entry under tag webView, in order from index 0.
        page.sysoHistory();
        assertEquals("history 0:" + A, ShadowLog.getLogsForTag("webView").get(0).msg);
        assertEquals("history 1:" + B, ShadowLog.getLogsForTag("webView").get(1).msg);
    }
}
