/*
 * Fills a line-wrapping layout with the names in GameConfig.topicCategories, highlights the one
 * matching the draft's current category, and updates draft.category when the user taps a name. The
 * list comes from a static field in GameConfig rather than a request, so content is shown right
 * after binding.
 */
package com.elmetia.social.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.elmetia.model.GameConfig;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.publish.DraftTopic;
import com.elmetia.widget.KTLineWrapLayout;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lets the user pick a category for a topic draft. The choice is written straight into
 * draft.category.
 */
public class TopicCategoryPage extends BasePage {

    KTLineWrapLayout categoryLayout;
    public View categoryRoot;
    public DraftTopic draft;

    public TopicCategoryPage(Context context, Intent data, HashMap<String, Object> extras) {
        super(context, data, extras);
        // extras must hold a DraftTopic under "draft" whenever any category exists, because
        // bindCategories reads draft.category inside its loop and in the click listener.
        if (extras != null) {
            draft = (DraftTopic) extras.get("draft");
        }
    }

    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.kt_topic_category;
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        bindCategories(view, true);
        showContent();
    }

    public void bindCategories(View categoryRoot, boolean isPublish) {
        // Only the first root passed in is kept; later calls look up the layout under that stored
        // root.
        if (this.categoryRoot == null) {
            this.categoryRoot = categoryRoot;
        }
        categoryLayout = (KTLineWrapLayout) this.categoryRoot.findViewById(R.id.lanvotec_topic_category_layout);
        final ArrayList<GameConfig.Category> categories = GameConfig.topicCategories;
        ArrayList<String> itemsList = new ArrayList<String>();
        if (categories.size() > 0) {
            int i = 0;
            for (final GameConfig.Category category : categories) {
                itemsList.add(category.categoryName);
                // On a match the layout selects that position, so a draft that already has a
                // category shows it highlighted.
                if (category.categoryId == draft.category) {
                    draft.category = categories.get(i).categoryId;
                    categoryLayout.setSelectIndex(i);
                }
                i++;
            }
            // A draft with category 0 gets the first category's id; for example, ids 5 and 8 with
            // a draft at 0 leave draft.category at 5.
            if (draft.category == 0) {
                draft.category = categories.get(0).categoryId;
            }
        }

        categoryLayout.setData(itemsList);
        categoryLayout.setOnItemClickListener(new KTLineWrapLayout.OnItemClickListener() {
            @Override
            public void onItemClick(View view, String str) {
                TextView v = (TextView) view;
                String text = v.getText().toString();
                for (int i = 0; i < categories.size(); i++) {
                    // Matching uses endsWith on the tapped text and the loop never stops early, so
                    // when several names are suffixes the last one wins; for example, with "Game
                    // Help" before "Help", tapping "Game Help" selects "Help".
                    if (text.endsWith(categories.get(i).categoryName)) {
                        categoryLayout.setSelectIndex(i);
                        draft.category = categories.get(i).categoryId;
                    }
                }
            }
        });
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
    }
}
