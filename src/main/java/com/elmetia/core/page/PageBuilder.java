/*
 * Builds the simple title bar view for a page from a PageParams bundle. The caller fills
 * PageParams with flags, a title, listeners and extra buttons, then calls createTitleBar, which
 * inflates the layout, fills the optional ViewStubs for logo, left button and search box, and
 * appends one inflated view per TitleBarButton. A button with id 516 switches the bar into search
 * mode through setSearchMode, which swaps the search box with the title and that button and shows
 * or hides the keyboard. createTitleBar writes back into the params it is given (showHome,
 * leftHidden, buttons), so passing the same PageParams again can append another search button.
 */
package com.elmetia.core.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.LevelListDrawable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lanvotec.util.DisplayUtil;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.widget.KTClearableEditText;
import com.elmetia.widget.PressFeedbackTouchListener;

import java.util.ArrayList;

public class PageBuilder {
	/**
	 * Mutable option holder whose public fields createTitleBar reads directly.
	 */
	public static class PageParams {
		/**
		 * One extra title-bar button; a level of -1 leaves the icon alone, while 0 or more is
		 * applied to the icon as a LevelListDrawable level.
		 */
		public static class TitleBarButton{
			public int iconRes;
			public OnClickListener onClickListener;
			public int buttonId;
			public boolean enabled;
			public int level=-1;
		}
		
		public boolean showBack;
		public boolean showLogo;
		public boolean leftHidden;
		/**
		 * Defaults to true, so the extra-button row starts GONE unless the caller clears this
		 * flag.
		 */
		public boolean hideButtons=true;
		public boolean showHome;
		public String title;
		
		public OnClickListener titleClickListener;
		public ArrayList<TitleBarButton> buttons;
		
		/**
		 * Creates the list lazily, so buttons stays null until the first add, and while it is null
		 * createTitleBar skips the button row entirely.
		 */
		public void addButton(int iconRes,OnClickListener listener,int id,boolean enabled){
			if(buttons==null){
				buttons=new ArrayList<PageBuilder.PageParams.TitleBarButton>();
			}
			TitleBarButton button=new TitleBarButton();
			button.iconRes=iconRes;
			button.onClickListener=listener;
			button.buttonId=id;
			button.enabled=enabled;
			buttons.add(button);
		}
		
		public void addButton(int iconRes,OnClickListener listener){
			// Id 0 and disabled; a disabled button is also drawn unselected, since createTitleBar
			// copies enabled into both setEnabled and setSelected.
			addButton(iconRes, listener, 0, false);
		}
		
		public void addButton(PageParams.TitleBarButton button){
			if(buttons==null){
				buttons=new ArrayList<PageBuilder.PageParams.TitleBarButton>();
			}
			buttons.add(button);
		}
		
		// 516 is the id of the title bar's search toggle button
		public void addSearchButton(){
			// No listener is given because createTitleBar replaces the click handler of any id-516
			// button with the search-mode toggle.
			addButton(R.drawable.lanvotec_icon_search, null,516,false);
		}
		
		public OnClickListener searchClickListener;
		public TextWatcher searchWatcher;
		public OnEditorActionListener searchActionListener;
		public KTClearableEditText.OnClearListener clearListener;
		public String searchText;
	}
	
	/**
	 * Returns null when any argument is null; the context is cast to Activity to reach its
	 * inflater, so any other Context throws ClassCastException.
	 */
	public static View createTitleBar(final Context context,final BasePage page,PageParams params){
		if(context==null||page==null||params==null){
			return null;
		}
		final View titleBar=((Activity)context).getLayoutInflater().inflate(R.layout.lanvotec_simple_titlebar, null);
		// showHome is always overwritten from the page, so a value set by the caller has no
		// effect.
		params.showHome=page.standaloneMode;
		// leftHidden becomes true when a back or home button is requested; a caller-set true is
		// kept as is.
		if(!params.leftHidden){
			params.leftHidden=params.showBack||params.showHome;
		}
		ViewStub leftStub=(ViewStub)titleBar.findViewById(R.id.lanvotec_simpletitlebar_left);
		ViewStub logoStub=(ViewStub)titleBar.findViewById(R.id.lanvotec_simpletitlebar_logo);
		// The logo takes priority over both left buttons, and home takes priority over back, so at
		// most one of the three is inflated.
		if(params.showLogo){
			logoStub.setLayoutResource(R.layout.lanvotec_simple_titlebar_logo);
			logoStub.inflate();
		}else if(params.showHome){
			leftStub.setLayoutResource(R.layout.lanvotec_simple_titlebar_back);
			View view=leftStub.inflate();
			// Inflating a ViewStub replaces it with the inflated root, so giving that root the
			// stub's id keeps later lookups by that id working.
			view.setId(R.id.lanvotec_simpletitlebar_left);
			if(page!=null){
				page.getPageConfig().hasLeftButton=true;
			}
			view.setOnTouchListener(new PressFeedbackTouchListener());
			view.setOnClickListener(new ClickListener() {
				@Override
				public void onSingleClick(View v) {
					PanelController.dispatchActionSimple(1000, "quick_home");
				}
			});
		}else if(params.showBack){
			leftStub.setLayoutResource(R.layout.lanvotec_simple_titlebar_back);
			View view=leftStub.inflate();
			view.setId(R.id.lanvotec_simpletitlebar_left);
			view.setOnTouchListener(new PressFeedbackTouchListener());
			view.setOnClickListener(new ClickListener() {
				@Override
				public void onSingleClick(View v) {
					// Back detaches the page itself instead of dispatching an action like the home
					// button does.
					page.onDetach(context);
				}
			});
			if(page!=null){
				page.getPageConfig().hasLeftButton=true;
			}
		}
		if(!TextUtils.isEmpty(params.title)){
			TextView tvTitle=(TextView)titleBar.findViewById(R.id.lanvotec_simpletitlebar_title);
			tvTitle.setVisibility(View.VISIBLE);
			tvTitle.setText(params.title);
		}
		if(params.titleClickListener!=null){
			titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_container).setOnClickListener(params.titleClickListener);
			titleBar.findViewById(R.id.lanvotec_simpletitlebar_title_indicator).setVisibility(View.VISIBLE);
		}
		// The search box is inflated only when at least one search listener is supplied; otherwise
		// the search stub stays uninflated.
		if(params.searchActionListener!=null||params.searchWatcher!=null||params.searchClickListener!=null){
			ViewStub searchStub=(ViewStub)titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
			searchStub.setLayoutResource(R.layout.lanvotec_search);
			final EditText etSearch=(EditText)searchStub.inflate();
			// TextView.setText also runs through the filters, so a preset searchText longer than
			// 128 characters is cut to 128.
			etSearch.setFilters(new InputFilter[] { new InputFilter.LengthFilter(128)});
			etSearch.setText(params.searchText);
			// Re-applies the stub's id to the inflated EditText so that setSearchMode and the
			// id-516 handling below can find it.
			etSearch.setId(R.id.lanvotec_simpletitlebar_search);
			etSearch.addTextChangedListener(params.searchWatcher);
			etSearch.setOnEditorActionListener(params.searchActionListener);
			etSearch.setOnClickListener(params.searchClickListener);
		}

		// Evaluated after the left-button step above; whenever leftHidden is still false, a search
		// button is appended to params.buttons that replaces the current page with a
		// SearchTabPage.
		if(!params.leftHidden){
			//添加全局搜索的按钮
			params.addButton(R.drawable.lanvotec_icon_search, new ClickListener() {
				
				@Override
				public void onSingleClick(View v) {
					SearchTabPage searchPage=new SearchTabPage(context, null, null);
					page.replacePage(context, searchPage);
				}
			});
		}
		if(params.buttons!=null){
			LinearLayout layoutButtons=(LinearLayout)titleBar.findViewById(R.id.lanvotec_title_addbutton);
			// Row visibility is set before the children are added, so an empty list still leaves
			// an empty row shown or hidden by this flag.
			layoutButtons.setVisibility(params.hideButtons?View.GONE:View.VISIBLE);
			if(!params.buttons.isEmpty()){
				for(PageParams.TitleBarButton buttonInfo:params.buttons){
					View item=((Activity)context).getLayoutInflater().inflate(R.layout.lanvotec_titlebar_button, null);
					int iconRes=buttonInfo.iconRes;
					ImageView ivImage=(ImageView)item.findViewById(R.id.kt_icon);
					ivImage.setImageResource(iconRes);
					ivImage.setEnabled(buttonInfo.enabled);
					// The cast requires iconRes to be a level-list drawable whenever level is 0 or
					// more.
					if(buttonInfo.level>=0){
						LevelListDrawable levelDrawable=(LevelListDrawable)ivImage.getDrawable();
						levelDrawable.setLevel(buttonInfo.level);
					}
					layoutButtons.addView(item);
					if(buttonInfo.onClickListener!=null){
						item.setOnClickListener(buttonInfo.onClickListener);
					}
					// The search toggle expects the search EditText to have been inflated above
					// and to be a KTClearableEditText; the box starts hidden, and clearing it
					// leaves search mode before forwarding to the caller's clearListener.
					if(buttonInfo.buttonId==516){
						item.setOnClickListener(new ClickListener() {
							@Override
							public void onSingleClick(View v) {
								setSearchMode(titleBar, true);
							}
						});
						KTClearableEditText etTotalSearch=(KTClearableEditText)titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
						etTotalSearch.setVisibility(View.GONE);
						etTotalSearch.setOnClearListener(new KTClearableEditText.OnClearListener()
						{
							@Override
							public void onClear(KTClearableEditText editTextView)
							{
								setSearchMode(titleBar, false);
								if (null != params.clearListener)
								{
									params.clearListener.onClear(editTextView);
								}
							}
						});
					}
					// Setting the id here is what lets setSearchMode find the 516 button later
					// through findViewById.
					item.setId(buttonInfo.buttonId);
					item.setSelected(buttonInfo.enabled);
				}
			}
		}
		return titleBar;
	}

	/**
	 * Looks up the search box, the 516 button and the title container under the given root, and
	 * changes nothing when there is no search box. Search mode shows the box, hides the other two
	 * and focuses the box with the keyboard; leaving it hides the keyboard and restores them.
	 */
	public static void setSearchMode(View container,boolean searchMode){
		View searchView=container.findViewById(R.id.lanvotec_simpletitlebar_search);
		// 516 is the id of the search toggle button
		View cancelView=container.findViewById(516);
		View titleContainer=container.findViewById(R.id.lanvotec_simpletitlebar_title_container);
		if(searchView!=null){
			searchView.setVisibility(searchMode?View.VISIBLE:View.GONE);
			if(cancelView!=null){
				cancelView.setVisibility(searchMode?View.GONE:View.VISIBLE);
			}
			if(titleContainer!=null){
				titleContainer.setVisibility(searchMode?View.GONE:View.VISIBLE);
			}
			if(searchMode){
				searchView.requestFocus();
				DisplayUtil.showKeyboard(searchView);
			}else{
				DisplayUtil.hideKeyboard(searchView);
			}
		}
	}
	
	

}
