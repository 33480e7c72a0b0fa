/*
 * Lists the unfinished topic publish tasks as rows for a list view, wrapping each one in a
 * QueuedTaskAdapter. createItems snapshots the executor's tasks and subscribes to
 * "kt.createtopic.progress". update then looks up the row for the reporting task by its draft id
 * and forwards the notification to it. release drops the list view and unsubscribes, so later
 * notifications no longer reach any row.
 */
package com.elmetia.publish;

import android.widget.AbsListView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.BaseTask;
import com.lanvotec.util.TaskExecutor;
import com.elmetia.core.ListItem;
import com.elmetia.core.TaskListSource;
import com.elmetia.core.page.PageUtils;
import com.elmetia.social.action.TopicActions;
import com.elmetia.d.adapter.QueuedTaskAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TopicListAdapter extends TaskListSource implements Observer {

    public static TopicListAdapter instance;

    public AbsListView listView;

    /**
     * Synchronized so that concurrent first calls share one lazily created instance.
     */
    public static synchronized TopicListAdapter getInstance() {
        if (instance == null) {
            instance = new TopicListAdapter();
        }
        return instance;
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        return TopicActions.getExecutor();
    }

    @Override
    public List<ListItem> createItems(AbsListView listView) {
        this.listView = listView;
        // Every unfinished task is cast to TopicPublishTask, so the executor must hold only such
        // tasks.
        List<BaseTask> tasks = getTaskExecutor().getTasks();
        List<ListItem> tasks4Adapter = new ArrayList<ListItem>();
        for (BaseTask task : tasks) {
            if (!task.isFinished())
                tasks4Adapter.add(new QueuedTaskAdapter(null, (TopicPublishTask) task));
        }

        // Subscribes on each createItems call; release removes this observer.
        NotificationCenter.addObserver(this, "kt.createtopic.progress");

        return tasks4Adapter;
    }

    @Override
    public void refresh() {
    }

    @Override
    public void release() {
        listView = null;
        NotificationCenter.removeObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == null || !(data instanceof Notification))
            return;
        Notification notification = (Notification) data;

        if(notification.matchesName("kt.createtopic.progress")){
            if (listView!=null){
                TopicPublishTask task=(TopicPublishTask) notification.obj;
                // Finished tasks are skipped, matching createItems, which leaves them out of the
                // list.
                if(task.isFinished()){
                    return;
                }

                // Rows are keyed by the draft id as a string; when no row is found the
                // notification is dropped.
                QueuedTaskAdapter item=(QueuedTaskAdapter) PageUtils.findVisibleItem(listView, String.valueOf(task.draft.id));
                if(item!=null){
                    KTLog.d("", "dbg.update:arg1="+notification.arg1 + ",obj="+notification.obj);
                    // Forwards event code 1 with arg1 and the row's current view.
                    item.handleEvent(1, notification.arg1, PageUtils.findViewForItem(listView, item));
                }
            }
        }
    }

}
