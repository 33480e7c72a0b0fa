/*
 * Links a TaskExecutor to a list view. Subclasses give the executor, build ListItems for a given
 * list view, bring them up to date with refresh(), and stop updating them on release().
 */
package com.elmetia.core;

import android.widget.AbsListView;

import com.lanvotec.util.TaskExecutor;

import java.util.List;

/**
 * A list whose rows are the tasks of a task executor (e.g. the posts being published): the rows
 * are made for a list view and kept up to date until released.
 */
public abstract class TaskListSource {

	public abstract TaskExecutor getTaskExecutor();

	/**
	 * The rows of the executor's tasks, for this list view.
	 */
	public abstract List<ListItem> createItems(AbsListView listView);

	/**
	 * Brings the rows up to date with the executor's tasks.
	 */
	public abstract void refresh();

	/**
	 * The rows are no longer shown: stop updating them.
	 */
	public abstract void release();
}
