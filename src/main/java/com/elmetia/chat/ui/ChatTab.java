/*
 * Hosts the chat tab and shows the conversation list. onStart initializes KTChat only when chat is
 * enabled, then builds a ConversationListPage whose intent carries the page source and shows it.
 * onPause drops cached emoji bitmaps before normal pausing. Registered as an Observer, the tab
 * calls start again when a chat login succeeds or fails.
 */
package com.elmetia.chat.ui;

import android.content.Intent;

import com.lanvotec.notification.Notification;
import com.elmetia.chat.KTChat;
import com.elmetia.core.AppConfig;
import com.elmetia.core.AppContext;
import com.elmetia.core.page.PageLifecycle;
import com.elmetia.support.EmojiUtil;
import com.elmetia.widget.PageContainer;

import java.util.Observable;
import java.util.Observer;

public class ChatTab extends PageLifecycle implements Observer {
    public ChatTab(PageContainer container) {
        super(container);
    }

    @Override
    public void onStart(String pageSource) {
        if (AppConfig.chatEnabled) {
            KTChat.init();
        }
        Intent i = new Intent();
        i.putExtra("pageSource", pageSource);
        ConversationListPage chatTabPage = new ConversationListPage(AppContext.getContext(), i, null);
        show(chatTabPage, null, null);
    }

    @Override
    public void onPause() {
        EmojiUtil.clearBitmapCache();
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Non-Notification payloads are ignored, and only the two login-result names trigger a
        // restart, with a null page source.
        if (data != null && data instanceof Notification) {
            Notification n = (Notification) data;
            boolean match = n.matchesName("kt.chat.user.login.success") || n.matchesName("kt.chat.user.login.failed");
            if (match) {
                start(null);
            }
        }
    }
}
