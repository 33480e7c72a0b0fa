/*
 * Shows one shared popup menu at a time, anchored to a view and shaped by a PopupMenuParams.
 * showPopupMenu fills a MenuStyle from the params, inflates the menu when none is given, and picks
 * a width from the bounds or from measured item titles. It then either resizes the popup already
 * showing or dismisses it and creates a new one. Offsets are shifted for gravity and clamped into
 * the bounds. The static popup field holds the live window, and showListItemMenu derives the
 * anchor offsets from a list row before delegating.
 */
package com.elmetia.core.page;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanvotec.util.SysUtils;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.sdk.R;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuStyle;

/**
 * Helper class for showing popup menus.
 */
@TargetApi(5)
public class PopupMenuHelper {
	/**
	 * Parameters used to display a menu popup
	 */
	public static class PopupMenuParams {
		public int menuResId;
		public View anchor;
		public int offsetX;
		public int offsetY;
		public int gravity;
		public Menu menu;
		public MenuPopupWindow.MenuItemListener callback;
		/**
		 * -1 means no checked item; any other value becomes the selected position, adds the check
		 * icon and widens the menu by 32dip.
		 */
		public int checkedIndex = -1;
		/**
		 * When null, showPopupMenu fills it in from LayoutMetrics.listRect, so the caller's params
		 * object is changed.
		 */
		public Rect bounds;
		public boolean useBoundsWidth;
		/**
		 * 1 selects the dropdown layout; any other value selects the popup layout.
		 */
		public int menuType = 0;
		public MenuStyle style;
		public boolean showChecks = true;
		/**
		 * Only honoured while a popup is showing; the window is then resized in place and not
		 * moved.
		 */
		public boolean reuseExisting;
		public Object passportData;
		public boolean focusable = true;
		public boolean autoDismiss = true;
	}
	
	public static void showPopupMenu(final Activity context, final PopupMenuParams params) {
		final Resources res = context.getResources();
		float menuWidth = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width);
		
		// A caller-supplied style is edited in place, so its layout and view ids are overwritten
		// here.
		MenuStyle style = params.style;
		if (style == null) {
			style = new MenuStyle();
		}
		
		style.layoutRes = params.menuType == 1 ? R.layout.lanvotec_dropdown_menu : R.layout.lanvotec_popup_menu;
		style.listId = R.id.kt_menu_items;
		
		style.itemStyle.layoutRes = R.layout.lanvotec_menuitem;
		style.itemStyle.textId = R.id.lanvotec_menuitem_title;
		style.itemStyle.iconId = R.id.lanvotec_menuitem_icon;
		style.itemStyle.checkId = R.id.lanvotec_menuitem_check;
		style.itemStyle.itemHeight = context.getResources().getDimensionPixelSize(R.dimen.lanvotec_menu_item_height);
		
		style.selectedPosition = -1;
		style.titleId = R.id.kt_menu_title;
		style.showChecks = params.showChecks;
		style.focusable = params.focusable;
		style.outsideTouchable = params.autoDismiss;
		
		Menu menu = params.menu;
		if (menu == null) {
			menu = new MenuBuilder(context);
			context.getMenuInflater().inflate(params.menuResId, menu);
		}
		style.menu = menu;
		
		if (params.checkedIndex != -1) {
			style.selectedPosition = params.checkedIndex;
			style.checkedIcon = context.getResources().getDrawable(R.drawable.lanvotec_icon_checked);
		}
		
		// The default bounds drop the bottom twelfth of the list area; for a 1200px-tall listRect
		// that removes 100px.
		if (params.bounds == null) {
			Rect r = LayoutMetrics.listRect;
			int height = r.height() / 12;
			params.bounds = new Rect(r.left, r.top, r.right, r.bottom - height);
		}
		
		if (params.useBoundsWidth) {
			menuWidth = params.bounds.width();
		}
		else {
			// Width estimate is the widest title at 16dip text, plus the icon width when that item
			// has an icon or a binder is set.
			int itemCount = menu.size();
			float textMaxWidth = 0;
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(SysUtils.dip2px(context, 16f));
			final int iconWidth1 = SysUtils.dip2px(context, 28f);
			int iconWidth2 = iconWidth1;
			// Only a caller-supplied style can enlarge the icon allowance beyond 28dip.
			if (params.style != null) {
				iconWidth2 = Math.max(iconWidth1, params.style.iconSize);
			}
			Rect tbound = new Rect();
			
			for (int i = 0; i < itemCount; i++) {
				MenuItem item = menu.getItem(i);
				// A title may be a styled CharSequence or missing; it is measured as plain text,
				// and a missing title as empty.
				CharSequence title = item.getTitle();
				String text = title == null ? "" : title.toString();
				paint.getTextBounds(text, 0, text.length(), tbound);
				float w = tbound.width();
				if (item.getIcon() != null || (params.style != null && params.style.iconBinder != null)) {
					w += iconWidth2;
				}
				if (textMaxWidth < w) {
					textMaxWidth = w;
				}
			}

			// 54dip covers the row padding around the text.
			float newWidth = textMaxWidth + SysUtils.dip2px(context, 54f);
			if (params.checkedIndex != -1) {
				newWidth += SysUtils.dip2px(context, 32f);
			}
			
			// Width steps up from the default to medium, then to large; large is used even if the
			// estimate still exceeds it.
			if (menuWidth < newWidth) {
				menuWidth = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width_medium);
			}
			if (menuWidth < newWidth) {
				menuWidth = res.getDimensionPixelSize(R.dimen.lanvotec_menu_width_large);
			}
		}
		
		style.rect = params.bounds;
		
		boolean reuse = params.reuseExisting && popup != null && popup.isShowing();
		if (reuse) {
			// Height is twice the padding plus one row per item, capped at the bounds height; with
			// 8px padding, 48px rows and 5 items that gives 256px.
			int mh = res.getDimensionPixelSize(R.dimen.kt_menu_padding) * 2 + style.itemStyle.itemHeight * menu.size();
			mh = Math.min(mh, params.bounds.height());
			popup.setMenu(AppContext.getContext(), style);
			popup.update((int) menuWidth, mh);
		}
		else {
			// Clears any earlier window so the static field never refers to two popups.
			dismissPopupMenu();
			popup = MenuPopupWindow.create(context, style, (int) menuWidth, ViewGroup.LayoutParams.WRAP_CONTENT, params.callback);
		}
		
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
            	dismissPopupMenu();
            	params.callback.onCancel(popup);
            }
        });
		
		// Offsets include the content padding so the visible menu edge, not its padding, lines up
		// with the anchor point.
		View contentView = popup.getContentView();
		contentView.measure(android.view.View.MeasureSpec.UNSPECIFIED, android.view.View.MeasureSpec.UNSPECIFIED);
		params.offsetX += contentView.getPaddingLeft();
		params.offsetY -= contentView.getPaddingBottom();
		
		// For right gravity the menu is moved left by its full width so its right edge sits at the
		// offset; centre gravity moves it by half.
		if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
			params.offsetX -= menuWidth;
		}
		if ((params.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL) {
			params.offsetX -= menuWidth / 2;
		}
		
		final int menuItemHeight = style.itemStyle.itemHeight;
		final int menuItemCount = menu.size();
		// use menu height for dropdown gravity calculation
		int menuHeight = Math.min(menuItemHeight * menuItemCount, params.bounds.height());
		if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			params.offsetY -= menuHeight;
		}
		if ((params.gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.CENTER_VERTICAL) {
			params.offsetY -= menuHeight / 2;
		}
		
		// adjust menu position to keep it inside the bounds
		if (params.bounds != null) {
			Rect pos = new Rect();
			params.anchor.getGlobalVisibleRect(pos);
			// The anchor's visible rect is shifted by the title area's origin before it is
			// compared with the bounds.
			pos.offset(LayoutMetrics.titleRect.left, LayoutMetrics.titleRect.top);
			float adjustedX = pos.left + params.offsetX;
			float adjustedXMax = pos.left + params.offsetX + menuWidth;
			float adjustedY = pos.bottom + params.offsetY;
			float adjustedYBottom = pos.bottom + params.offsetY + menuHeight;
			if (adjustedYBottom > params.bounds.bottom) {
				params.offsetY -= adjustedYBottom - params.bounds.bottom;
				adjustedY = pos.bottom + params.offsetY;
			}
			if (adjustedY < params.bounds.top) {
				params.offsetY += params.bounds.top - adjustedY;
			}
			if (adjustedXMax > params.bounds.right) {
				params.offsetX -= adjustedXMax - params.bounds.right;
			}
			if (adjustedX < params.bounds.left) {
				params.offsetX += params.bounds.left - adjustedX;
			}
		}
		
		popup.setClippingEnabled(false);
		// A reused popup is already showing, so only its content and size were updated above.
		if (!reuse) {
			popup.showAsDropDown(params.anchor, params.offsetX, params.offsetY);
		}
	}
	
	/**
	 * Display the menu for the specified list item.
	 * @param context the android context, must be an Activity
	 * @param list the list
	 * @param item the selected item
	 * @param params the menu parameters
	 */
	public static void showListItemMenu(final Context context, ListView list, ListItem item, final PopupMenuParams params) {
		// An offset of zero counts as unset; the defaults put the menu at the row's right edge and
		// vertical middle.
		View v = PageUtils.findViewForItem(list, item);
		
		params.anchor = list;
		if (params.offsetX == 0) {
			params.offsetX = v.getWidth();
		}
		
		Rect pos = new Rect();
		v.getGlobalVisibleRect(pos);
		if (params.offsetY == 0) {
			// Offsets are measured from the list's bottom edge, where the dropdown is placed; for
			// a list 800px high, a row bottom at 300 and a visible height of 60, offsetY is
			// 300-800-30 = -530.
			params.offsetY = v.getBottom() - list.getHeight() - pos.height() / 2;
		}
		// Overrides the caller's gravity; with offsetX set to the row width, the menu's right edge
		// lines up with the row's right edge.
		params.gravity = Gravity.RIGHT;
		showPopupMenu((Activity) context, params);
	}
	
	/**
	 * The listener is removed before dismissing, so closing the popup this way does not call the
	 * cancel callback.
	 */
	public static void dismissPopupMenu() {
		if (popup != null) {
			popup.setOnDismissListener(null);
			if (popup.isShowing()) {
				popup.dismiss();
			}
			popup = null;
		}
	}
	
	/**
	 * The single popup currently owned by this helper, or null when none is open.
	 */
	public static MenuPopupWindow popup;
}
