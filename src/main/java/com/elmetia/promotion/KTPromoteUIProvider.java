/*
 * Declares the contract for building a promotion's views, together with the index constants that
 * name each view slot and the layout codes.
 */
package com.elmetia.promotion;

import android.content.Context;
import android.view.View;

import java.util.Map;

public interface KTPromoteUIProvider {
    /**
     * Values returned by KTPromoteUnit.contentType; they select which set of view indices applies.
     */
    int CONTENT_TYPE_INSTALL = 1;
    int CONTENT_TYPE_CONTENT = 2;
    
    int VIEW_ROOT = 0;
    int VIEW_HEADLINE = 1;
    int VIEW_IMAGE = 2;
    int VIEW_BODY = 3;
    int VIEW_CALLTOACTION = 4;
    
    /**
     * Indices 5 to 7 apply only to install content, giving TOTAL_VIEWS_FOR_INSTALL = 8 slots.
     */
    int VIEW_ICON = 5;//install promoter
    int VIEW_PRICE = 6;
    int VIEW_STORE = 7;
    /**
     * limit is {@code VIEW_STORE}
     */
    int TOTAL_VIEWS_FOR_INSTALL = VIEW_STORE+1;
    
    /**
     * Content promoters reuse indices 5 and 6 for different views, so an index means something
     * only together with the content type; TOTAL_VIEWS_FOR_CONTENT is 7.
     */
    int VIEW_LOGO = 5;//content promoter
    int VIEW_ADVERTISER = 6;
    
    int TOTAL_VIEWS_FOR_CONTENT = VIEW_ADVERTISER+1;

    /**
     * Layout codes are plain strings that name the layout to build.
     */
    String LAYOUT_CODE_BANNER = "banner";
    String LAYOUT_CODE_BANNER_LARGE = "banner-large";
    String LAYOUT_CODE_PAGE = "page";
    String LAYOUT_CODE_POPUP = "popup";
    String LAYOUT_CODE_FULLSCREEN = "fullscreen";
    String LAYOUT_CODE_CARD = "card";
    
    /**
     * 需要对{@link KTPromoteUnit}的{@link KTPromoteUnit#contentType()}内容进行布局，并返回布局后的view
     * @param context
     * @param unit 添加事件和填充数据
     * @param params 额外数据
     * @return 建议返回两个view，首个是root，其余view，则用于判断是否需要添加点击事件，点{@link #VIEW_ROOT}和{@link #VIEW_CALLTOACTION}通常够用
     */
	public View[] createViews(Context context, KTPromoteUnit unit, Map params);

	
}
