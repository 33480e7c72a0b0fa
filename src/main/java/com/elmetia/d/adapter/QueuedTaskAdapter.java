/*
 * Shows one queued publish task as a list row: the draft's title (or its content when the title is
 * empty), an image tag in front when the draft has images, a close button that cancels the task,
 * and a progress bar while the task's state is 1. The list framework builds a QueuedTaskHolder
 * through createViewHolder, then calls bindData and bindListeners with it. Later, handleEvent code
 * 1 pushes new progress into both the task and the bar, finding the holder through the row view's
 * tag. Binding stops early for finished tasks, so their row is left as it was.
 */
package com.elmetia.d.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.publish.TopicPublishTask;
import com.elmetia.sdk.R;
import com.elmetia.support.EmojiUtil;
import com.elmetia.support.ToastUtil;

@SuppressLint("ResourceAsColor")
public class QueuedTaskAdapter extends ListItem {

    @Override
    public Object createViewHolder(View view) {
        return createHolder(view);
    }

    /**
     * Stores the task as the item's data; bindData, bindListeners and handleEvent all cast data
     * back to TopicPublishTask.
     */
    public QueuedTaskAdapter(ItemActionListener listener, TopicPublishTask task) {
        this.layoutId = R.layout.lanvotec_adapter_item_queuedtask;
        this.setActionListener(listener);
        this.data = task;
    }

    @Override
    public View inflateView(View view, boolean reuse) {
        view = super.inflateView(view, reuse);
        // Sets the inherited bound flag once the superclass has inflated or reused the view.
        this.bound = true;
        return view;
    }

    public QueuedTaskHolder createHolder(View view) {
        QueuedTaskHolder holder = new QueuedTaskHolder();
        holder.title = (TextView) view.findViewById(R.id.kt_item_title);
        holder.closeButton = view.findViewById(R.id.kt_close);
        holder.progressBar = (ProgressBar) view.findViewById(R.id.kt_progress);
        return holder;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void bindData(Object h, boolean reload) {

        TopicPublishTask task = (TopicPublishTask) this.data;
        // A finished task returns before any view is touched, so a reused row keeps whatever it
        // last showed.
        if (task == null || task.isFinished()) {
            return;
        }

        QueuedTaskHolder holder = (QueuedTaskHolder) h;
        if (this.data == null || holder == null) {
            return;
        }
        // Empty titles fall back to content: title "" with content "Hello" gives "Hello", or
        // "[<image tip>] Hello" when the draft has images.
        CharSequence displayTitle = TextUtils.isEmpty(task.draft.title) ? task.draft.content : task.draft.title ;
        if(task.draft.hasImages()){
            displayTitle = new StringBuilder()
                    .append('[')
                    .append(AppContext.getContext().getString(R.string.kt_tip_chattype_image))
                    .append(']')
                    .append(' ')
                    .append(displayTitle);
        }
        // Emoji replacement runs after the prefix is added, so the bracketed tag is part of the
        // processed text.
        CharSequence shortenContentTxt = EmojiUtil.replaceEmoji(AppContext.getContext(), displayTitle);

        holder.title.setText(shortenContentTxt);

        // type 1 is the task whose upload progress is shown
        int txtColorId = (task.state == 1) ? R.color.kt_theme_color : R.color.kt_primary_text_default_material_dark;

        holder.closeButton.setVisibility(task.isFinished() ? View.GONE : View.VISIBLE);
        holder.title.setTextColor(AppContext.getContext().getResources().getColor(txtColorId));

        // The bar is seeded from task.progress, which handleEvent keeps current, so a rebound row
        // resumes at the last reported value.
        if(task.state == 1){
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(task.progress);
        }else{
            holder.progressBar.setVisibility(View.GONE);
        }

    }

    @Override
    public void bindListeners(Object h) {
        final TopicPublishTask publishTask = (TopicPublishTask) this.data;
        if (this.data == null || publishTask.isFinished()) {
            return;
        }

        QueuedTaskHolder holder = (QueuedTaskHolder) h;
        holder.closeButton.setOnClickListener(new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Cancels the task and then shows the saved-to-draft message.
                publishTask.cancel();
                ToastUtil.showToast(AppContext.getContext().getString(R.string.kt_save_draft));
            }
        });
    }

    @Override
    public void handleEvent(int what, int arg1, Object obj) {
        switch (what) {
            // progress update: arg1 is the new progress, obj the item's view
            case 1:
                View v = (View) obj;

                if (v == null) {
                    return;
                }

                KTLog.d("", "dbg.handleEvent:arg1=" + arg1 + ",obj=" + obj);
                // Relies on the row view's tag holding the QueuedTaskHolder for this row.
                QueuedTaskHolder holder = (QueuedTaskHolder) v.getTag();
                // Writes only on a change: with the bar at 40, arg1 40 does nothing, while arg1 55
                // sets both task.progress and the bar to 55, so a later bindData also shows 55.
                if (holder.progressBar.getProgress() != arg1) {
                    TopicPublishTask task = (TopicPublishTask) this.data;
                    task.progress = arg1;
                    holder.progressBar.setProgress(arg1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean isViewHolder(Object holderObject) {
        if (holderObject != null && holderObject instanceof QueuedTaskHolder) {
            return true;
        }
        return false;
    }

    static class QueuedTaskHolder {
        TextView title;
        View closeButton;
        ProgressBar progressBar;
    }
}
