/*
 * Binds one report reason into a row with a title and a checkbox. Only one box in the list stays
 * checked, because every row shares the static ReportSelectionHolder.lastCheckBox. A tap unchecks
 * the previously recorded box, checks and enables this row's box, records it, and then dispatches
 * code 2000 with the option model. bindData sets both the checked and enabled states from the
 * model's selected flag.
 */
package com.elmetia.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.model.GameConfig;
import com.elmetia.sdk.R;
import com.elmetia.social.action.ReportSelectionHolder;

public class ReportClassifyAdapter extends ListItem {


    public ReportClassifyAdapter(GameConfig.ReportOptionModel model, ItemActionListener actionListener) {
        layoutId = R.layout.lanvotec_adapter_item_topic_report_classify_select;
        setActionListener(actionListener);
        data = model;
    }

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    static class ReportClassifyViewHolder {

        CheckBox checkBox;
        TextView titleView;
        View itemView;

    }

    public ReportClassifyViewHolder createHolder(View view) {

        ReportClassifyViewHolder holder = new ReportClassifyViewHolder();
        holder.checkBox = (CheckBox) view.findViewById(R.id.lanvotec_topic_report_check);
        holder.titleView = (TextView) view.findViewById(R.id.kt_item_title);
        holder.itemView = view;
        return holder;
    }

    @Override
    public void bindData(Object view, boolean fling) {
        ReportClassifyViewHolder holder = (ReportClassifyViewHolder) view;
        GameConfig.ReportOptionModel model = (GameConfig.ReportOptionModel) data;
        holder.titleView.setText(model.name);
        holder.checkBox.setChecked(model.selected);
        // A box is enabled only while its option is selected, so unselected rows show a disabled,
        // unchecked box.
        holder.checkBox.setEnabled(model.selected);
    }

    @Override
    public void bindListeners(Object viewholder) {
        final ReportClassifyViewHolder weekView = (ReportClassifyViewHolder) viewholder;

        weekView.itemView.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The recorded box is the last one tapped in any row, and it is null before the
                // first tap.
                if (ReportSelectionHolder.lastCheckBox != null) {
                    // Only the previous view is unchecked; its model's selected flag is not
                    // written here.
                    ReportSelectionHolder.lastCheckBox.setChecked(false);
                }
                weekView.checkBox.setChecked(true);
                weekView.checkBox.setEnabled(true);
                // The static holder keeps a reference to this view until another row is tapped.
                ReportSelectionHolder.lastCheckBox = weekView.checkBox;
                // The model is not updated in this method, so a later rebind reflects whatever the
                // action listener stores in selected.
                dispatchAction(2000, data);

            }
        });

    }

}
