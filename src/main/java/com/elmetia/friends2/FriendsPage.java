/*
 * Shows the logged-in user's friend list and a friend-request entry, feeding network results
 * through the page handler. onReload either replays a first page passed in dataModel or fetches
 * friends through FriendApi. Both paths post handler message 0, which stores the items in
 * friendsCache and then fetches friend requests. Their message 2 rebuilds the list adapter from
 * the cache and sets the request entry's visibility, and message 4 hides the loading indicator.
 * Notifications for a deleted friend or cleared requests edit the cache or the request views.
 * While NotificationManager2 has a pending intent, the preloaded page and the request fetch are
 * skipped, and onResume presents AddFriendsPanel instead.
 */
package com.elmetia.friends2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.KTPreferences;
import com.elmetia.adapter.FriendAdapter;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.friends.NotificationManager2;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.JsonModel;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FriendsPage extends PagedListPanel implements TextWatcher, ItemActionListener
{
	/**
	 * Keyed by friendListKey, plus searchKey when building search items. It is replaced by a new
	 * empty map on every onReload and nulled in onDestroy, so removeFriend and the handler paths
	 * only work between those two calls.
	 */
	public HashMap<String, ArrayList<JsonModel>> friendsCache;
	public final String friendListKey = "friendlist";
	public final String searchKey = "search";
	public ArrayList<JsonModel> friendRequests;

	public ItemAdapter adapter;
	public LinearLayout newMsgLayout;// 好友请求按钮
	public RelativeLayout requestLayout;// 好友请求layout
	public TextView newMsgText;// 好友请求提示数量
	public int pageSize;
	/**
	 * Total of pending friend requests from the last request list. updateFriendRequests sets it,
	 * and a value of 0 or less hides the request entry.
	 */
	public int requestCount;
	/**
	 * First page handed in through dataModel under "pagination". onReload replays it once instead
	 * of calling the network, then clears it.
	 */
	public ListResponseSpec pagination;

	public FriendsPage(Context context, Intent intent, HashMap<String, Object> dataModel){
		super(context, intent, dataModel);
		Configuration cfg = AppContext.getContext().getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			pageSize = 5;
		}
		else
		{
			pageSize = 5;
		}
		
		// Preloaded data is ignored while a notification intent is pending; in that case onResume
		// presents AddFriendsPanel instead.
		if (!NotificationManager2.hasPendingIntent())
		{
			if (dataModel!=null){
				this.pagination = (ListResponseSpec)(dataModel.get("pagination"));
			}
		}
		
		setContainer(PanelController.getCurrentContainer());
	}
	
	@Override
	public void configurePage(BasePage.PageOptions options){
		super.configurePage(options);
		options.layoutId = R.layout.lanvotec_friendslist_layout;
		options.name = "friends";
		// Clicks on these two views are delivered to onViewClicked.
		options.clickableIds = new int[]{R.id.lanvotec_friendrequest_mask, R.id.lanvotec_friendspage_updates};
	}
	
	@Override
	public String[] getEventNames()
	{
		String []names = {"kt.friend.delete", "kt.friend.requests.clear",
				"kt.newmsgstatus.changed"};
		return names;
	}
	
	@Override
	public View createTitleBar(Context context)
	{
		Activity activity = (Activity) context;
		PageBuilder.PageParams params = new PageBuilder.PageParams();
		params.title = context.getString(R.string.kt_my_friends);
		params.showBack = true;
		// The add button opens AddFriendsPanel with the app context rather than the context passed
		// in.
		params.addButton(R.drawable.lanvotec_button_addfriend_icon, new ClickListener()
				{
					@Override
					public void onSingleClick(View v)
					{
						Context context = getAppContext();
						AddFriendsPanel panel = new AddFriendsPanel(context, null, null);
						pushPage(context, panel);
					}
				});
		
		return PageBuilder.createTitleBar(context, this, params);
	}
	
	@Override
	public void onViewCreated(Context context, View rootView)
	{
		super.onViewCreated(context, rootView);
		// listView has to be bound before setupViews, because setupViews triggers the reload whose
		// results are rendered into it.
		this.listView = (ListView) getRootView().findViewById(R.id.lanvotec_friends_listview);
		this.bindListView(this.listView);
		setupViews();
	}
	
	public boolean redirectToLoginIfNeeded()
	{
		boolean result = false;
		// A pending intent is marked handled before AddFriendsPanel is presented, so the redirect
		// fires once. Returning true tells onResume to stop.
		if (NotificationManager2.hasPendingIntent())
		{
			NotificationManager2.markHandled();
			AddFriendsPanel panel = new AddFriendsPanel(AppContext.getContext(), new Intent(), null);
			presentPage(panel);
			result = true;
		}
		return result;
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// Once destroyed, onDestroy has nulled the views and the cache the cases below use.
		// Delayed messages from the request callbacks can still arrive then, so they are dropped
		// with false.
		if (isDestroyed())
		{
			return false;
		}
		ListResponseSpec spec;
		switch (msg.what)
		{
		// Message 0 carries the friend list. Storing it is followed by the friend-request fetch,
		// and it is that fetch's message 2 that finally renders the list.
		case 0: // list friend
			spec = (ListResponseSpec) msg.obj;
			updateFriendList(spec);
			if (!NotificationManager2.hasPendingIntent())
			{
				loadFriendRequests();
			}
			break;
		case 2: // list friendrequest
			spec = (ListResponseSpec) msg.obj;
			updateFriendRequests(spec);
			break;
		// Message 4 is posted by the friend-request callback 2 ms after the request completes.
		case 4: // request complete
			hideLoading();
			break;
		default:
			break;
		}
		return super.handleMessage(msg);
	}
	
	public void setupViews()
	{
		// findViews has to run first, because bindRequestClicks dereferences requestLayout, which
		// is null until then.
		this.findViews();
		this.refreshData();
		bindRequestClicks();
	}
	
	@Override
	public void onResume(Context context)
	{
		super.onResume(context);
		if (redirectToLoginIfNeeded()) return;
		
		if (requestCount == 0){
		}
	}
	
	@Override
	public void onDestroy(Context context)
	{
		this.pagination = null;
		this.adapter = null;
		this.friendRequests = null;
		this.friendsCache = null;
		this.listView = null;
		this.newMsgLayout = null;
		this.requestLayout = null;
		this.newMsgText = null;
		// Clears the pending notification flag so it is not acted on after this page is gone.
		NotificationManager2.markHandled();
		super.onDestroy(context);
	}
	
	public void findViews()
	{
		this.listView = (ListView) getRootView().findViewById(R.id.lanvotec_friends_listview);
		PageUtils.attachScrollClearFocus(this.listView);
		this.newMsgLayout = (LinearLayout) getRootView().findViewById(R.id.lanvotec_tabindicator_new_msg_layout);
		this.requestLayout = (RelativeLayout) getRootView().findViewById(R.id.lanvotec_friendspage_friends_request_layout);
		this.newMsgText = (TextView) getRootView().findViewById(R.id.lanvotec_tabindicator_new_msg);
	}

	public void refreshData()
	{
		this.onReload();
	}

	public void openFriendRequests()
	{
		pushPage(AppContext.getContext(), new FriendRequestsPage(AppContext.getContext(), new Intent(), null));
	}

	public void bindRequestClicks()
	{
		Activity activity = (Activity) getAppContext();
		ClickListener listener = new ClickListener()
		{
			@Override
			public void onSingleClick(View v)
			{
				openFriendRequests();
			}
		};
		this.getRootView().findViewById(R.id.lanvotec_friendspage_friends_request_view).setOnClickListener(listener);
		this.requestLayout.setOnClickListener(listener);
		this.requestLayout.setOnTouchListener(new PressFeedbackTouchListener());
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void afterTextChanged(Editable s)
	{
	}

	public void removeFriend(String userId)
	{
		// Copies the cached list, drops every entry whose userId matches (so duplicates all go),
		// stores the copy back and re-renders. For example, cached [A, B, A] with A removed
		// becomes [B]. Every cached item is cast to User.
		ArrayList<JsonModel> friendList = new ArrayList<JsonModel>();
		if (friendsCache.get(friendListKey) != null)
		{
			for (JsonModel user : friendsCache.get(friendListKey))
			{
				friendList.add(user);
			}
		}
		Iterator<JsonModel> sListIterator = friendList.iterator();
	    while(sListIterator.hasNext()){
	        User user = (User)sListIterator.next();
	        if(userId.equals(user.userId)){
	        	sListIterator.remove();
	        }
	    }
		friendsCache.put(friendListKey, friendList);
		this.refreshAdapter(friendsCache, false);
	}

	public void updateFriendList(ListResponseSpec spec)
	{
		KTLog.v("YpMyFirendsPage", "updateView4FriendList");
		// Only stores the items; nothing is drawn until updateFriendRequests rebuilds the adapter
		// from this cache.
		friendsCache.put(friendListKey, spec.getItems());

	}

	public void updateFriendRequests(ListResponseSpec spec)
	{
		KTLog.v("YpMyFirendsPage", "updateView4FriendRequests");
		// The cached friend list is rendered here, once the request result arrives, so the list
		// and the request entry update together.
		this.refreshAdapter(friendsCache, false);
		this.requestCount = spec.total;
		// A positive count leaves the request views as they are; zero or a negative count hides
		// both the request layout and the request view.
		if (requestCount <= 0)
		{
			requestLayout.setVisibility(View.GONE);
			
			if (getRootView() != null)
				getRootView().findViewById(R.id.lanvotec_friendspage_friends_request_view).setVisibility(View.GONE);
    	}
	}

	@Override
	public void onReload(){
		// Every reload starts from an empty cache, discarding the entries stored earlier.
		friendsCache = new HashMap<String, ArrayList<JsonModel>>();
		
		// Preloaded data is posted as message 0 and then cleared, so only the first reload skips
		// the network. Footer state 2 is set only on this path.
		if (pagination != null)
		{
			Handler handler = getHandler();
			handler.obtainMessage(0, pagination).sendToTarget();
			pagination = null;
			this.setFooterState(2);
		}
		else
		{
			// Without a login the network fetch is skipped entirely.
			if (PageUtils.requireLogin(this, null))
			{
				KTLog.v("YpMyFirendsPage", "getListData");
				this.showLoading();
				int tag = FriendApi.listFriends(new KTNetRequestAdapter()
				{
					@Override
					public void onNetRequestComplete(KTNetRequest netRequest, boolean isOK, Object data, Object state)
					{
						// The callback can run after the page is destroyed; returning early keeps
						// it away from the nulled fields.
						if (isDestroyed())
							return;
						
						hideLoading();
						Handler handler = getHandler();
						if (isOK)
						{
							ListResponseSpec spec = (ListResponseSpec) data;
							// The spec goes through the handler as message 0 and also to
							// onDataLoaded. Here isOK is true, so onDataLoaded receives false as
							// its second argument.
							handler.sendMessage(handler.obtainMessage(0, spec));

							onDataLoaded(spec, !isOK, 20);

						}
						else
						{
							PageUtils.showErrorToast(state);
						}
					}
				});

				addRequestTag(tag);
			}
		}
	}

	public void loadFriendRequests()
	{
		int tag = FriendApi.listFriendRequests(0, 20, 0,
				new KTNetRequestAdapter()
				{
					@Override
					public void onNetRequestComplete(KTNetRequest netRequest, boolean isOK, Object data, Object state)
					{
						Handler handler = getHandler();
						// Message 4 is posted whether the call succeeded or not and even after
						// destruction; handleMessage discards it once the page is destroyed.
						handler.sendEmptyMessageDelayed(4, 2);
						KTLog.v("YpMyFirendsPage", "get friendrequest complete");

						if (!isDestroyed())
						{
							if (isOK)
							{
								KTLog.v("YpMyFirendsPage", "get friendrequest success");
								// Posted with a 10 ms delay, so it is handled after the message 4
								// posted above at 2 ms.
								handler.sendMessageDelayed(handler.obtainMessage(2, (ListResponseSpec) data), 10);
								showContent();
							}
							else
							{
								PageUtils.showErrorToast(state);
								hideContent();
							}
						}
					}
				});
		addRequestTag(tag);
	}

	public ArrayList<ListItem> buildItems(HashMap<String, ArrayList<JsonModel>> items, boolean isSearch)
	{
		// Returns null when the root view is gone, and refreshAdapter then hands that null to
		// ItemAdapter.
		if (this.getRootView() == null)
		{
			return null;
		}
		ArrayList<ListItem> adaptedItems = new ArrayList<ListItem>();
		// In search mode only the searchKey list is used; a missing or empty list yields an empty
		// item list.
		if (isSearch == true)
		{
			ArrayList<JsonModel> searchFriends = items.get(searchKey);
			if (searchFriends != null && searchFriends.size() != 0)
			{
				for (JsonModel f : searchFriends)
				{
					User user = (User)f;
					adaptedItems.add(new FriendAdapter(this,user));
				}
			}
		}
		else
		{
			ArrayList<JsonModel> friends = items.get(friendListKey);
			// An empty friend list produces no rows and stores "0" in preferences under a key
			// ending with the logged-in user's id, so a login user must exist at this point.
			if (friends == null || friends.size() == 0)
			{
				KTPreferences.putString(getAppContext(), "rms_community_datacache_type",
						"rms_community_datacache_name_friendship_request_count" + LoginManager.getLoginUser().userId, "0");
			}
			else
			{
				if (friends != null && friends.size() != 0)
				{
					for (JsonModel f : friends)
					{
						User user = (User)f;		
						adaptedItems.add(new FriendAdapter(this,user));
					}
				}
			}
		}
		return adaptedItems;
	}
	
	public void refreshAdapter(HashMap<String, ArrayList<JsonModel>> items, boolean isSearch)
	{
		// Each call builds a new ItemAdapter from buildItems and sets it on listView, replacing
		// the previous adapter.
		ItemAdapter adapter = new ItemAdapter(getAppContext(), this.listView, buildItems(items, isSearch));
		this.listView.setAdapter(adapter);
	}

	public void setRequestsCleared(boolean cleared)
	{
		// The request layout is hidden in both cases; only the separate request view follows the
		// flag.
		requestLayout.setVisibility(View.GONE);
		this.getRootView().findViewById(R.id.lanvotec_friendspage_friends_request_view).setVisibility(cleared ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onViewClicked(View v)
	{
		int id = v.getId();
		if (R.id.lanvotec_friendrequest_mask == id)
		{
			openFriendRequests();
		}
		else if (R.id.lanvotec_friendspage_updates == id)
		{
			pushPage(getAppContext(), new FriendUpdatesPage());
		}
	}

	@Override
	public void handleNotification(Notification event)
	{
		super.handleNotification(event);
		if (event.matchesName("kt.friend.requests.clear"))
		{
			// An arg1 greater than 0 is passed on as "cleared".
			this.setRequestsCleared(event.arg1 > 0);
		}else if(event.matchesName("kt.friend.delete"))
		{
			// The event's obj must be a User; that user's id is removed from the cached list.
			removeFriend(((User)event.obj).userId);
		}
		else if (event.matchesName("kt.newmsgstatus.changed"))
		{
			if (event.arg1 == 4 && event.arg2 > 0)
			{
			}
		}
	}

	@Override
	public int[] getAdapterViewIds()
	{
		return new int[]{R.id.lanvotec_friends_listview};
	}

	@Override
	public void onItemAction(ListItem item, int action, Object data)
	{
		switch (action)
		{
		// Action 1 from a row opens the topic model carried in data.
		case 1:
			PageUtils.openTopicModel(this, data);
			break;
		default:
			break;
		}
	}
	
	@Override
	public int[] getFooterCounts() {
		return new int[]{0,R.string.kt_tip_addfriends_now} ;
	}
}
