/*
 * Entry screen for the friends feature that loads no data and shows its content at once. Tapping
 * the add-friend text pushes AddFriendsPanel, but only when PageUtils.requireLogin returns true.
 * The left title-bar view pushes AllPlayersPage for a logged-in user and calls onEnter otherwise.
 */
package com.elmetia.friends2;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.elmetia.core.AppContext;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PageContainer;

import java.util.HashMap;

public class FriendsWelcomePage extends BasePage
{
    public FriendsWelcomePage(Context context, Intent intent, HashMap<String, Object> dataModel)
    {
        super(context, intent, dataModel);
    }

    @Override
    public void configurePage(PageOptions options)
    {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_friends_splashscreen_layout;
        options.name = "friends_welcome";
        int[] ids = { R.id.lanvotec_friend_splashscreen_addfriend_text };
        // Registering this id routes its clicks to onViewClicked.
        options.clickableIds = ids;
    }

    @Override
    public View createTitleBar(Context context)
    {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.title = context.getString(R.string.kt_friends);
        params.showBack = true;
        return PageBuilder.createTitleBar(context, this, params);
    }

    @Override
    public void onViewClicked(View view)
    {
        if (view.getId() == R.id.lanvotec_friend_splashscreen_addfriend_text)
        {
            // The panel opens only when requireLogin returns true.
            if (PageUtils.requireLogin(this, null))
            {
                AddFriendsPanel panel = new AddFriendsPanel(AppContext.getContext(), new Intent(), null);
                pushPage(AppContext.getContext(), panel);
            }
        }
    }

    @Override
    public void onViewCreated(Context context, View rootView)
    {
        super.onViewCreated(context, rootView);
        // Set after super.onViewCreated, so this handler is attached to the left title-bar view
        // found under rootView.
        rootView.findViewById(R.id.lanvotec_simpletitlebar_left).setOnClickListener(new ClickListener()
        {
            @Override
            public void onSingleClick(View v)
            {
                if (LoginManager.isLoggedIn())
                {
                    AllPlayersPage allUsersPage = new AllPlayersPage(AppContext.getContext(), new Intent(), null);
                    PageContainer container = getContainer();
                    container.pushPage(getAppContext(), allUsersPage, null, null);
                    // The source is set after the push, using this page's configured name
                    // "friends_welcome".
                    allUsersPage.setPageSource(getPageConfig().name);
                }
                else
                {
                    onEnter(getAppContext());
                }
            }
        });

        // Nothing is fetched, so the content is shown immediately.
        this.showContent();
    }
}
