/*
 * Tests LiveChatActivity as MobileActivity's lp calls drive it. lpBeginChat makes Main start the
 * chat, the hide item keeps the activity in the static liveChatView so the next begin brings back
 * the same one, lpInitChat finishes a kept chat, and the end item acts on the current page's URL,
 * title and script result. The WebView callbacks are invoked by hand through the shadow because
 * loading a URL in Robolectric does not run them.
 */
package com.fenbedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
    private Main main;

    @Before
    public void launch() {
        // liveChatView is static, so a chat kept by an earlier test would otherwise be reused
        // here.
        LiveChatActivity.liveChatView = null;
        main = Engine.launch(new Intent()).get();
    }

    /**
     * Builds the chat activity from the intent Main started, then idles the main looper so work
     * posted during setup runs before any checks.
     */
    private LiveChatActivity beginChat() {
        MobileActivity.lpBeginChat();
        LiveChatActivity chat = Robolectric.buildActivity(LiveChatActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return chat;
    }

    @Test
    public void chatOpensWithItsMenuAndHideKeepsItForTheNextBegin() {
        MobileActivity.lpInitChat();
        LiveChatActivity chat = beginChat();
        assertTrue(chat.getSupportActionBar().isShowing());
        Menu menu = chat.menu;
        assertTrue(menu.findItem(R.id.endchat).isVisible());

        // The hide item shows only after a page whose URL is the lc.aspx chat page finishes
        // loading, and a later page on any other URL hides it again.
        chat.webview.loadUrl("https://chat.example/lhn/lc.aspx?id=1");
        shadowOf(chat.webview).getWebViewClient().onPageFinished(chat.webview, chat.webview.getUrl());
        assertTrue(menu.findItem(R.id.hidechat).isVisible());
        chat.webview.loadUrl("https://chat.example/lhn/other.aspx");
        shadowOf(chat.webview).getWebViewClient().onPageFinished(chat.webview, chat.webview.getUrl());
        assertFalse(menu.findItem(R.id.hidechat).isVisible());

        // Hiding stores this activity in liveChatView and starts Main; the next lpBeginChat then
        // restarts the chat with the very intent it was first started with.
        shadowOf(chat).clickMenuItem(R.id.hidechat);
        assertSame(chat, LiveChatActivity.liveChatView);
        assertEquals(Main.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        MobileActivity.lpBeginChat();
        assertSame(chat.getIntent(), shadowOf(main).getNextStartedActivity());

        // lpInitChat finishes a kept chat and clears liveChatView.
        MobileActivity.lpInitChat();
        assertTrue(chat.isFinishing());
        assertNull(LiveChatActivity.liveChatView);
    }

    /** Ends the chat on the page at url; answer is what the page's script evaluates to, if asked. */
    private LiveChatActivity endChat(String url, String title, String answer) {
        LiveChatActivity chat = beginChat();
        chat.webview.loadUrl(url);
        shadowOf(chat.webview).getWebChromeClient().onReceivedTitle(chat.webview, title);
        shadowOf(chat).clickMenuItem(R.id.endchat);
        // The answer is the JSON value of the evaluated script, so a string arrives in quotes and
        // "null" stands for no result.
        if (answer != null) {
            shadowOf(chat.webview).getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        return chat;
    }

    @Test
    public void endChatFollowsThePage() {
        // On the lc.aspx page, the title "Offline message sent" finishes the chat without running
        // a script; otherwise a "disabled" answer finishes it, and a null answer keeps it open and
        // loads session_ended().
        String lc = "https://chat.example/lhn/lc.aspx?id=1";
        assertTrue(endChat(lc, "Offline message sent", null).isFinishing());
        assertTrue(endChat(lc, "Chat", "\"disabled\"").isFinishing());
        LiveChatActivity live = endChat(lc, "Chat", "null");
        assertFalse(live.isFinishing());
        assertEquals("javascript:session_ended()", shadowOf(live.webview).getLastLoadedUrl());

        // On the survey page a null answer finishes the chat, while an input element keeps it open
        // and loads submitting().
        String survey = "https://chat.example/lhn/survey.aspx";
        assertTrue(endChat(survey, "Survey", "null").isFinishing());
        LiveChatActivity submit = endChat(survey, "Survey", "\"[object HTMLInputElement]\"");
        assertFalse(submit.isFinishing());
        assertEquals("javascript:submitting()", shadowOf(submit.webview).getLastLoadedUrl());

        // On any other page, ending the chat finishes it straight away, without a script.
        assertTrue(endChat("https://chat.example/lhn/thanks.aspx", "Thanks", null).isFinishing());
    }
}
