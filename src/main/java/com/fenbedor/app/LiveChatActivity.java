/*
 * Shows a hosted live-chat page in a WebView and maps the action-bar menu onto that page's own
 * script functions. The page name taken from the current URL by getAspx decides whether the
 * hide-chat item shows and what end-chat does. On the chat page end-chat either closes the
 * activity or calls the page's session_ended(); on the survey page it submits or closes; on any
 * other page it finishes. Hiding parks this activity in the static liveChatView, and initChat
 * later finishes that instance and clears cookies.
 */
package com.fenbedor.app;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class LiveChatActivity extends AppCompatActivity {

    WebView webview;
    /**
     * Chat instance hidden through the hide-chat item and still alive behind the main screen; null
     * when none is parked.
     */
    public static  LiveChatActivity liveChatView;
    public static void initChat() {
        if (liveChatView != null)
            liveChatView.finish();
        liveChatView = null;
        // Clears cookies for every site loaded in the app's WebViews, not only the chat page.
        CookieManager.getInstance().removeAllCookie();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.titlebackground)));
        webview = new WebView(this);
        setContentView(webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setSupportMultipleWindows(true);
        // Registers this activity under the script name AndroidShare, so page script, including
        // the javascript: URLs below, can call its @JavascriptInterface methods.
        webview.addJavascriptInterface(this,"AndroidShare");
        webview.loadUrl("https://www.livehelpnow.net/lhn/livechatvisitor.aspx?lhnid=LHN_ACCOUNT_ID&zzwindow=LHN_WINDOW_ID&d=LHN_DEPARTMENT_ID&custom1=&custom2=&custom3=");
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // menu stays null until onCreateOptionsMenu has run, so loads before that skip the
                // update.
                if(menu!=null) {
                    MenuItem hideChat = menu.findItem(R.id.hidechat);
                    if (hideChat != null) {
                        String aspx = getAspx(webview.getUrl());
                        if (aspx.equals("lc.aspx")) {
                            hideChat.setVisible(true);
                        }else{
                            hideChat.setVisible(false);
                        }
                        // While a page loads, hide chat is visible on the chat page but disabled;
                        // onPageFinished enables it once loading ends.
                        hideChat.setEnabled(false);
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if(menu!=null) {
                    MenuItem hideChat = menu.findItem(R.id.hidechat);
                    if (hideChat != null) {
                        String aspx = getAspx(webview.getUrl());
                        if (aspx.equals("lc.aspx")) {
                            hideChat.setVisible(true);
                            hideChat.setEnabled(true);
                        }else{
                            hideChat.setVisible(false);
                            hideChat.setEnabled(false);
                        }
                    }
                }
            }
        });
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Kept for end chat, which compares it with "Offline message sent".
                webTitle = title;
            }
        });
    }

    String webTitle = "";
    Menu menu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        menu = menu1;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu1);
        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.endchat){
            String aspx = getAspx(webview.getUrl());
            switch (aspx){
                case "lc.aspx":
                    if (webTitle.equals("Offline message sent")){
                        finish();
                    }else {
                        Log.d("LiveChatActivity",  "title is ===="+webTitle);
                        // evaluateJavascript exists only from KitKat on; before that the check
                        // runs as a javascript: URL and reports back through
                        // AndroidShare.closeChat.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                            webview.loadUrl("javascript:if ($(\"#message\").attr(\"disabled\") == \"disabled\") { AndroidShare.closeChat(); } else { session_ended(); }");
                        }else{
                            webview.evaluateJavascript("$(\"#message\").attr(\"disabled\")",new ValueCallback<String>(){
                                @Override
                                public void onReceiveValue(String value) {
                                    Log.d("LiveChatActivity","+++++++"+value);
                                    // evaluateJavascript returns the value JSON-encoded, so the
                                    // attribute arrives wrapped in quotes; a disabled message box
                                    // closes the activity, otherwise the page's session_ended() is
                                    // called.
                                    if (value.equals("\"disabled\"")) {
                                        finish();
                                    }else{
                                        webview.loadUrl("javascript:session_ended()");
                                    }
                                }
                            });
                        }
                    }
                    break;
                case "survey.aspx":
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                        // Pre-KitKat path for the survey check; the answer comes back through the
                        // onReceiveValue bridge method below.
                        webview.loadUrl("javascript:if (document.getElementById('btnSubmit') == null) { AndroidShare.onReceiveValue('null'); } else { AndroidShare.onReceiveValue(document.getElementById('btnSubmit').toString()); }");
                    }else{
                        webview.evaluateJavascript("document.getElementById('btnSubmit').toString()",new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                // A missing submit button yields the text null, which closes the
                                // activity; otherwise the page's submitting() sends the survey.
                                if (!s.equals("null")){
                                    webview.loadUrl("javascript:submitting()");
                                } else {
                                    finish();
                                }
                            }
                        });
                    }
                    break;
                default:
                    finish();
                    break;
            }
        }else if (id == R.id.hidechat){
            Log.d("LiveChatActivity", "hide chat");
            // Parks this instance so initChat can finish it later, then reopens the main screen
            // with the intent MobileActivity.me was started with.
            liveChatView = this;
            startActivity(MobileActivity.me.getIntent());
        }

        // Every menu item is reported as handled.
        return true;
    }

    private String getAspx(String url){
        // Keeps the last path segment before any query, e.g. "a/b/lc.aspx?x=1" gives "lc.aspx".
        String aspx = url.split("\\?")[0];
        aspx = aspx.split("/")[aspx.split("/").length -1];
        return aspx;
    }

    /**
     * Called by page script on pre-KitKat devices with the stringified submit button or "null",
     * and acts like the survey callback above.
     */
    @JavascriptInterface
    public void onReceiveValue(String s) {
        if (!s.equals("null")){
            webview.loadUrl("javascript:submitting()");
        } else {
            finish();
        }
    }

    @JavascriptInterface
    public void closeChat() {
        finish();
    }

}
