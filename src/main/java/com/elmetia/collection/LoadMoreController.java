/*
 * Drives paging for a list or gallery: it watches scrolling, asks the listener for the next page
 * near the end, and records each server reply in a PageState. loadMore calls onLoadMore only when
 * canLoadMore holds: enabled, not already loading, not marked loaded, no null reply in the last
 * second, and the first page marked done. The host must call setFirstPageLoaded(true) after the
 * first page and onDataLoaded after each request, since that is what clears loading. For an
 * AbsListView it also tracks scroll direction and posts a "kt.scrolltop" notification whenever the
 * at-top state flips.
 */
package com.elmetia.collection;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PageUtils;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.sdk.R;
import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

/**
 * 
 * 列表加载更多的控制类
 */
public class LoadMoreController {

	public AdapterView view;
	public LoadMoreListener listener;
	/**
	 * Set true by loadMore and false by onDataLoaded; while true, further loads are refused.
	 */
	public boolean loading;
	public boolean enabled = true;
	/**
	 * Previous first visible position and its on-screen y, used to infer scroll direction between
	 * onScroll calls.
	 */
	public int firstVisible = 0;
	public int lastTop = 0;
	/**
	 * Last direction passed to onScrollingChanged, so the hook fires only on changes.
	 */
	public boolean notifiedScrollingUp = false;
	boolean scrollingUp = false;
	/**
	 * Last at-top value posted as a notification.
	 */
	public boolean scrollTopSent = false;
	boolean atTop = false;
	public PageState pageState;

	/**
	 * After init this is the same object as pageState, and getPageState returns it.
	 */
	public PageState loadState;

	public LoadMoreController(AdapterView view, LoadMoreListener listener) {
		this.view = view;
		this.listener = listener;
		init();
	}

	public void release() {
		this.view = null;
		this.pageState = null;
		this.listener = null;
		this.loadState = null;
	}

	public void init() {
		pageState = new PageState();
		loadState = pageState;
		attachScrollListener();
	}

	public void attachScrollListener() {
		// With a null listener no scroll or selection hook is installed, so loadMore is never
		// triggered from scrolling.
		if (listener != null) {
			if (view instanceof Gallery) {
				final Gallery gallery = (Gallery) view;
				// The existing selection listener is kept and called first so earlier behaviour
				// stays intact.
				final AdapterView.OnItemSelectedListener previousListener = gallery.getOnItemSelectedListener();
				gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (previousListener != null) {
							previousListener.onItemSelected(parent, view, position, id);
						}
						// Loads when the selection is within 3 of the end, for example count 20
						// and position 17.
						if (gallery.getCount() - position <= 3) {
							loadMore();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						if (previousListener != null) {
							previousListener.onNothingSelected(parent);
						}
					}
				});
			} else if (view instanceof AbsListView) {
				AbsListView absListView = (AbsListView) view;
				absListView.setOnScrollListener(new ItemAdapter.ScrollListener() {

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
						super.onScrollStateChanged(view, scrollState);

						switch (scrollState) {
						case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
							// A touch scroll clears focus from the list's children.
							PageUtils.clearChildFocus((ViewGroup) view);
							break;
						default:
							break;
						}
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
						// Needs more than 2 items and fewer than 2 beyond the visible window, for
						// example total 30, first 25 and visible 4 gives 1 and loads.
						if (totalItemCount > 2 && totalItemCount - (firstVisibleItem + visibleItemCount) < 2) {
							loadMore();
						}
						// Checks the outer view because release sets it to null while the list may
						// still deliver scroll events.
						if (LoadMoreController.this.view != null && LoadMoreController.this.view.getChildCount() > 0) {
							View firstChild = view.getChildAt(0);
							int[] location = new int[2];
							firstChild.getLocationOnScreen(location);
							// Within the same first item, the first child's on-screen y moving up
							// means scrolling up; when the first item changes, a higher index
							// means scrolling up.
							if (firstVisibleItem == firstVisible) {
								if (lastTop > location[1]) {
									scrollingUp = true;
								} else if (lastTop < location[1]) {
									scrollingUp = false;
								}
								lastTop = location[1];
							} else {
								scrollingUp = firstVisibleItem > firstVisible;
								firstVisible = firstVisibleItem;
								lastTop = location[1];
							}
							// Position 0 sets atTop and clears scrollingUp, position 1 leaves
							// atTop unchanged, and only beyond 1 is it cleared, so small moves
							// near the top do not flip it.
							if (firstVisibleItem == 0) {
								atTop = true;
								scrollingUp = false;
							} else if (firstVisibleItem > 1) {
								atTop = false;
							}
							// The notification carries the new boolean and is sent only when it
							// differs from the last one sent.
							if (atTop != scrollTopSent) {
								scrollTopSent = atTop;
								Notification notification = new Notification("kt.scrolltop");
								notification.obj = atTop;
								NotificationCenter.enqueueNotification(notification);
							}
							if (notifiedScrollingUp != scrollingUp) {
								notifiedScrollingUp = scrollingUp;
								onScrollingChanged(scrollingUp);
							}
						}
					}
				});
				absListView.setTag(R.id.kt_tag_list_tounchcontroller_set, true);
			}
		}
	}

	/**
	 * Empty hook called with the new direction each time it changes; overriding it is how
	 * subclasses react.
	 */
	public void onScrollingChanged(boolean up) {

	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean canLoadMore() {
		return enabled && !loading && !loadState.loaded && !loadState.isRequestPending() &&loadState.firstPageDone;
	}

	public void loadMore() {
		if (canLoadMore()) {
			setLoading(true);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	public void onDataLoaded(ListResponseSpec data, int newPageSize) {
		boolean empty = true;
		// A null reply only stamps the request time, which makes isRequestPending block loads for
		// 1000 ms; page and loaded stay unchanged.
		if (data == null) {
			loadState.markRequestTime();
		} else {
			loadState.nextPage();
			loadState.markStartTime(data.time);
			loadState.paused = false;

			int offset = data.nextCursor;
			int filtered = data.getCount();
			boolean hasLoadMore = false;

			// Since && binds tighter than ||, this is true for endedFlag 1, or for endedFlag -10
			// with a zero cursor, zero count or count at most newPageSize, for example -10 with 15
			// items and size 20. When true the state is marked loaded, which stops further
			// loadMore calls.
			if (data.endedFlag == 1 || data.endedFlag == -10 && (offset == 0 || filtered == 0 || filtered <= newPageSize)) {
				hasLoadMore = true;
			}

			if (hasLoadMore) {
				loadState.markLoaded();
			}
			if (listener != null) {
				// page was already incremented, so the first reply sees page 1; in mode 0 it
				// counts as empty only with no items and a zero cursor.
				if (loadState.mode == 0) {
					if (filtered == 0 && offset == 0 && getPageState().page <= 1) {
						empty = true;
					} else {
						empty = false;
					}
				} else if (loadState.mode == 1) {
					if (data.endedFlag == 1) {
						empty = offset == 0 && getPageState().page <= 1;
					} else {
						empty = filtered == 0 && getPageState().page <= 1;
					}

				} else {
					empty = false;
				}
				listener.onPageResult(hasLoadMore, empty);
			}
		}
		// Loading is cleared on both the null and non-null paths.
		setLoading(false);
	}

	/**
	 * Passing false changes nothing; it never clears firstPageDone.
	 */
	public void setFirstPageLoaded(boolean loaded) {
		if (loaded) {
			loadState.firstPageDone = true;
			loadState.paused = false;
		}
	}

	public synchronized void setLoading(boolean loading) {
		this.loading = loading;
	}

	public PageState getPageState() {
		return loadState;
	}

	public class PageState {
		public int page = 0;
		public int pageSize = 20;
		public int mode = 0;
		public boolean loaded;
		public long lastRequestTime;
		public long firstTime;
		public boolean paused;
		public boolean firstPageDone;

		public void nextPage() {
			page++;
		}

		public void markStartTime(long time) {
			if (firstTime <= 0) {
				firstTime = time;
			}
		}

		/**
		 * Mode 0 returns the page count itself, other modes return items so far, for example page
		 * 3 with size 20 gives 60.
		 */
		public int getOffset() {
			return mode == 0 ? page : page * pageSize;
		}

		public int getLoadedCount() {
			return page * pageSize;
		}

		public long getFirstTime() {
			return firstTime;
		}

		/**
		 * Leaves firstPageDone, paused and lastRequestTime as they are.
		 */
		public void reset() {
			page = 0;
			firstTime = 0;
			loaded = false;
		}

		public void markLoaded() {
			loaded = true;
		}

		public void markRequestTime() {
			lastRequestTime = System.currentTimeMillis();
		}

		/**
		 * True within 1000 ms of markRequestTime; with lastRequestTime still 0 it is false.
		 */
		public boolean isRequestPending() {
			return System.currentTimeMillis() - lastRequestTime < 1000;
		}
	}

	public interface LoadMoreListener {
		void onLoadMore();

		void onPageResult(boolean hasLoadMore, boolean empty);
	}

}
