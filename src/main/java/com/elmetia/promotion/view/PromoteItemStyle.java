/*
 * Aliases two KTPromoteUIProvider layout codes as list item style keys, so item options and layout
 * codes compare as the same strings.
 */
package com.elmetia.promotion.view;

import com.elmetia.promotion.KTPromoteUIProvider;

/**
 * Option keys of a promoted list item: the list style (banner rows or cards) the item is shown in.
 */
public class PromoteItemStyle {
    public static final String BANNER_STYLE = KTPromoteUIProvider.LAYOUT_CODE_BANNER;
    public static final String CARD_STYLE = KTPromoteUIProvider.LAYOUT_CODE_CARD;
}
