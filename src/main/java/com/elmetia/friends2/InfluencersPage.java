/*
 * Shows a ranking of up to 50 users by influence, either all-time (influenceType 1) or today (0),
 * chosen by the "influence_type" intent extra. onViewCreated picks the column count from the
 * orientation and then calls onReload, which queries TopicApi. On success the callback writes the
 * logged-in user's own score and rank onto the matching Influence object. showHeader then places
 * the first columnCount users in a grid inside a list header with a rank description, and
 * bindListAdapter lists the rest as rows. An empty result gets a no-record footer instead of a
 * header. When embedded, the page has no title bar and is not marked transparent in configurePage.
 */
package com.elmetia.friends2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;
import com.lanvotec.notification.Notification;
import com.elmetia.adapter.InfluencerItem;
import com.elmetia.adapter.Top3InfluencerItem;
import com.elmetia.core.AppContext;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PagedListPanel;
import com.elmetia.core.page.PanelController;
import com.elmetia.login.LoginManager;
import com.elmetia.model.InfluenceList;
import com.elmetia.model.User;
import com.elmetia.network.request.RequestManager.RequestOptions;
import com.elmetia.page.BasePage;
import com.elmetia.profile.settings.InfluencePointsController;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.topic.TopicApi;

import java.util.ArrayList;
import java.util.HashMap;

public class InfluencersPage extends PagedListPanel implements ItemActionListener
{
	public View headerView;
	/**
	 * The initial 3 is replaced in onViewCreated: 3 in landscape, 2 in portrait. It is both the
	 * grid's column count and the number of top users in the header grid, so the list rows start
	 * after that many users.
	 */
	public int										columnCount	= 3;
	public GridView gridView;
	
	// 1: all time, 0: today
	public int influenceType = 0;
	/**
	 * Set to 50 on each reload, matching the count passed to both TopicApi calls.
	 */
	public int limit;

	public InfluencersPage(Context context, Intent intent, HashMap<String, Object> dataModel){
		super(context, intent, dataModel);
		setContainer(PanelController.getCurrentContainer());
		
		if (intent!=null){
			// A missing extra yields 1 (all time); with a null intent the field keeps its initial
			// 0 (today).
			influenceType = intent.getIntExtra("influence_type", 1);
		}
	}
	
	@Override
	public void configurePage(BasePage.PageOptions options){
		super.configurePage(options);
		
		options.layoutId = R.layout.kt_influencers_layout;
		
		if (influenceType == 1)
			options.name = "top_influencers";
		else
			options.name = "top_influencers_today";
		
		// Transparent when standalone; an embedded page is switched back to opaque.
		options.transparent =true;
		if(this.getPageConfig().embedded)
			options.transparent =false;
		
	}
	
	@Override
	public View createTitleBar(Context context)
	{
		View result = null;
		// Embedded pages get no title bar, and null is returned.
		if (!this.getPageConfig().embedded){
			PageBuilder.PageParams params = new PageBuilder.PageParams();
			if (influenceType == 1){
				params.title = context.getString(R.string.kt_all_time);
			}else{
				params.title = context.getString(R.string.kt_today);
			}
			params.showBack = true;
			result = PageBuilder.createTitleBar(context, this, params);
		}
		
		return result;
	}

	@Override
	public String[] getEventNames()
	{
		return null;
	}

	@Override
	public void onViewCreated(Context context, View rootView)
	{
		super.onViewCreated(context, rootView);
		
		this.listView = (ListView) rootView.findViewById(R.id.kt_influencers_listview);
		// Orientation is read here, before onReload, because showHeader and both binders depend on
		// columnCount.
		if (AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			this.columnCount = 3;
		}else{
			this.columnCount = 2;
		}
		onReload();
	}
	
	@Override
	public void onResume(Context context){
		super.onResume(context);
	}
	
	@Override
	public void onReload()
	{
		limit = 50;
		showLoading();
		RequestOptions options = RequestOptions.obtain();
		options.retryEnabled = consumeRefreshFlag();
		int tag = -1;
		if (influenceType == 1){
			tag = TopicApi.getInfluenceAll(null, 50, new KTNetRequestAdapter(){

				@Override
				public void onNetRequestComplete(KTNetRequest netRequest, boolean isOK, Object data, Object state)
				{
					if (isDestroyed())
						return;
					
					if (isOK){
						InfluenceList list = (InfluenceList)data;
					     
						ArrayList<User> users = null;
						if (list!=null){
							users = list.users;
							// Own score and rank go onto the login user's all-time Influence,
							// which is created if missing, so that showRankDescription can read
							// them.
							if (LoginManager.isLoggedIn()){
								User loginUser = LoginManager.getLoginUser();
								if (loginUser.influence == null)
									loginUser.influence = new User.Influence();
								loginUser.influence.score = list.selfScore;
								loginUser.influence.rank = list.selfRank;
							}
							
							// showHeader runs first so the header exists when bindListAdapter may
							// hide part of it, and so the header or footer is added before the
							// adapter is set.
							showHeader(users, list.total);
							bindListAdapter(users);
						}
						// A null list still ends with loading hidden and content shown, with
						// nothing bound.
						hideLoading();
						showContent();
					}else{
						PageUtils.showErrorToast(state);
						hideContent();
					}
				}
			});
		}else if (influenceType == 0){
			tag = TopicApi.getInfluenceToday(null, 50, new KTNetRequestAdapter(){

				@Override
				public void onNetRequestComplete(KTNetRequest netRequest, boolean isOK, Object data, Object state)
				{
					if (isDestroyed())
						return;
					
					if (isOK){
						InfluenceList list = (InfluenceList)data;
					     
						ArrayList<User> users = null;
						if (list!=null){
							users = list.users;
							// Same as the all-time branch, but it writes influenceToday, which
							// showRankDescription reads for type 0.
							if (LoginManager.isLoggedIn()){
								User loginUser = LoginManager.getLoginUser();
								if (loginUser.influenceToday == null)
									loginUser.influenceToday = new User.Influence();
								loginUser.influenceToday.score = list.selfScore;
								loginUser.influenceToday.rank = list.selfRank;
							}
							
							showHeader(users, list.total);
							bindListAdapter(users);
						}
						hideLoading();
						showContent();
					}else{
						PageUtils.showErrorToast(state);
						hideContent();
					}
				}
			});
		}
		
		addRequestTag(tag);
	}
	
	public void showHeader(ArrayList<User> users, int total)
	{
		// Any previous header and footer are removed first, so repeated reloads do not stack them.
		if (this.listView.getHeaderViewsCount() > 0)
		{
			if (headerView != null)
			{
				this.listView.removeHeaderView(headerView);
			}
		}
		
		if (this.listView.getFooterViewsCount() > 0)
		{
			if (footerView !=null)
				this.listView.removeFooterView(footerView);
		}
		
		// A non-empty result gets a header with the grid and rank text. An empty one gets only a
		// footer with the no-record message, stored in the inherited footerView.
		if (users.size() > 0){
			LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
			headerView = inflater.inflate(R.layout.kt_influencers_header_layout, null);
			gridView = (GridView)headerView.findViewById(R.id.kt_influencers_grieview);
			gridView.setNumColumns(columnCount);
			bindGrid(users);
			showRankDescription(total);
			this.listView.addHeaderView(headerView);
		}else{
			LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
			footerView = inflater.inflate(R.layout.lanvotec_adapterview_footer, null);
			TextView footerText = (TextView) footerView.findViewById(R.id.lanvotec_footerview_text);
			footerText.setText(R.string.kt_no_record_yet);
			this.listView.addFooterView(footerView);
		}
	}
	
	public void bindGrid(ArrayList<User> users)
	{
		int sz = users == null ? 0 : users.size();
        ArrayList<ListItem> adaptedItems = null;
        
        if (sz > 0)
        {
            adaptedItems = new ArrayList<ListItem>();
            // Takes at most columnCount users, ranked from 1. For example, 5 users with
            // columnCount 2 give grid entries ranked 1 and 2, and no users gives a null item list.
            for (int i = 0; i < sz && i < columnCount; i++)
            {
            	User user = users.get(i);
                adaptedItems.add(new Top3InfluencerItem(this, user, i+1));
            }
        }
        
        ItemAdapter adapter = new ItemAdapter(getAppContext(), this.gridView, adaptedItems);
        gridView.setAdapter(adapter);
	}

	public void showRankDescription(int totalCount)
	{
		TextView description = (TextView) headerView.findViewById(R.id.kt_user_influence_description);
		if (LoginManager.isLoggedIn())
		{
			User user = LoginManager.getLoginUser();
			long rank = 0;
			if (influenceType == 0){
				// Reads the rank stored by the onReload callback for the same influence type.
				rank = user.influenceToday.rank;
			}else{
				rank = user.influence.rank;
			}
			
			if (totalCount != 0 && rank != 0)
			{
				// The rank becomes a percentage of the total, truncated by int division. Rank 30
				// of 200 gives 15, shown with the top text. Rank 180 of 200 gives 90, which is
				// above 50, so the lower text gets 100 - 90 = 10.
				int position = (int) rank * 100 / totalCount;
				if (position > 50)
				{
					int bottomRank = 100 - position;
					// A rank equal to the total gives position 100 and bottomRank 0, which is
					// raised to 1.
					if (bottomRank == 0)
					{
						bottomRank = 1;
					}

					description.setText(ToastUtil.format(AppContext.getContext().getString(R.string.kt_you_rank_lower), new Object[]{ToastUtil.formatNumber(rank + "", 3), bottomRank}));
				}
				else
				{
					description.setText(ToastUtil.format(
							AppContext.getContext().getString(R.string.kt_you_rank_top), new Object[]{ToastUtil.formatNumber(rank + "", 3), position}));
				}

				// With a known rank, the text opens InfluencePointsController with is_myprofile
				// true and intent_type 0.
				description.setOnClickListener(new ClickListener()
				{
					@Override
					public void onSingleClick(View v)
					{
						Intent i = new Intent();
						i.putExtra("is_myprofile", true);
						i.putExtra("intent_type", 0);
						
						InfluencePointsController page = new InfluencePointsController(getAppContext(), i, null);
						
						InfluencersPage.this.pushPage(getAppContext(), page);
					}
				});
			}
			else
			{
				// With no rank or no total, the general influence text is shown, and a tap opens
				// the controller with intent_type 1.
				description.setText(AppContext.getContext().getResources().getString(R.string.kt_about_Influence));
				description.setOnClickListener(new ClickListener()
				{
					@Override
					public void onSingleClick(View v)
					{
						Intent i = new Intent();
						i.putExtra("intent_type", 1);
						
						InfluencePointsController page = new InfluencePointsController(getAppContext(), i, null);
						
						InfluencersPage.this.pushPage(getAppContext(), page);
					}
				});
			}
		}
		else
		{
			// Logged-out users get the same general text and intent_type 1.
			description.setText(AppContext.getContext().getResources().getString(R.string.kt_about_Influence));
			description.setOnClickListener(new ClickListener()
			{
				@Override
				public void onSingleClick(View v)
				{
					Intent i = new Intent();
					i.putExtra("intent_type", 1);
					
					InfluencePointsController page = new InfluencePointsController(getAppContext(), i, null);
					
					InfluencersPage.this.pushPage(getAppContext(), page);
				}
			});
		}
	}

	public void bindListAdapter(ArrayList<User> users)
	{
		int sz = users == null ? 0 : users.size();
		ArrayList<ListItem> adaptedItems = new ArrayList<ListItem>();

		// Rows start at index columnCount, so header users are not repeated and each row keeps its
		// overall rank. For example, 50 users with columnCount 3 give rows ranked 4 to 50.
		if (sz > columnCount)
		{
			for (int i = columnCount; i < sz; i++)
			{
				User user = users.get(i);
				adaptedItems.add(new InfluencerItem(this, user, i+1));
			}
		}
		else
		{
			// With no more users than columnCount, the list stays empty and the header's
			// kt_influencer_layout is hidden.
			if (headerView != null)
			{
				headerView.findViewById(R.id.kt_influencer_layout).setVisibility(View.GONE);
			}
		}

		ItemAdapter adapter = new ItemAdapter(getAppContext(), this.listView, adaptedItems);
		this.listView.setAdapter(adapter);
	}

	@Override
	public int[] getAdapterViewIds()
	{
        return new int[]{R.id.lanvotec_users_grieview_id, R.id.lanvotec_hot_player_top5};
	}

	@Override
	public void handleNotification(Notification event)
	{
		super.handleNotification(event);
	}
	
	@Override
	public void onDestroy(Context context)
	{
		// Detaches the grid adapter before the base teardown.
		if (gridView != null)
		{
			gridView.setAdapter(null);
			gridView = null;
		}
		super.onDestroy(context);
	}
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// After the base back handling, the load state is reset and the page is resumed.
		resetLoadState();
		resume(getAppContext());
	}

	@Override
	public boolean isTransparent()
	{
		return getPageConfig().embedded;
	}
	
	@Override
	public void onItemAction(ListItem item, int action, Object data)
	{
		switch (action)
		{
        // Actions 0 and 1 both open the topic model carried in data.
        case 0:
        case 1:
        	PageUtils.openTopicModel(this, data);
        	break;
        default:
            break;
		}
	}
}
