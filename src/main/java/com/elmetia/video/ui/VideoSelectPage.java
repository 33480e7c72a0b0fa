/*
 * Lets the user browse the device's videos, grouped by folder, and pick one to send back to a
 * caller through a Handler. When the view is created, a pool thread queries MediaStore into the
 * static allVideos list and pathToIdMap and groups the results by parent directory. It then posts
 * what 0, 1 or 2 to the page handler, and handleMessage fills the grid or shows a toast. The title
 * opens a folder menu in which entry 0 is every video and entry n is folder n-1. Tapping an item
 * either previews it with VideoSelectLayer or toggles it as the single selection, and both the
 * title button and the preview's confirm notification post what 3, which forwards a copy of the
 * selection to videoRequestListener.
 */
package com.elmetia.video.ui;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.login.LoginManager;
import com.elmetia.page.BasePage;
import com.elmetia.imagecache.BitmapCacheManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.CoreDefaults;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.ItemActionListener;
import com.elmetia.core.page.PageBuilder;
import com.elmetia.core.page.PageUtils;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.image.ImageLoader;
import com.elmetia.adapter.VideoItem;
import com.elmetia.model.Video;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.Validator;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuItemImpl;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuStyle;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoSelectPage extends BasePage implements ItemActionListener {
    public GridView gridView;
    /**
     * 0 means all videos; a value n above 0 means folder n-1 in folderNames and videosByFolder,
     * matching the menu item ids built in showFolderMenu.
     */
    public int folderIndex;
    /**
     * Directory names in first-seen order; index i labels the list stored under key i in
     * videosByFolder.
     */
    public ArrayList<String> folderNames = new ArrayList<String>();
    // key : folder index, value : video list
    public HashMap<Integer, ArrayList<Video>> videosByFolder;

    /**
     * Taken from the videoRequestListener extra and sent the selected list as obj of a what-0
     * message. When it is null, what 3 only runs onEnter.
     */
    public Handler videoRequestHandler;
    /**
     * Static, so it is shared by all instances; the constructor replaces it and onDestroy clears
     * it and sets it to null. onItemAction and handleNotification keep it to at most one video.
     */
    public static ArrayList<Video> selectedVideos;
    /**
     * Static list filled by queryVideos when no callback is given, with playable videos first.
     * groupByFolder reads it by the same index as the path list.
     */
    public static ArrayList<Video> allVideos;
    public ViewEnabler emptyView;
    public Validator emptyCondition;

    public ItemAdapter videoAdapter;
    // maps a video path to its media id
    public static HashMap<String, String> pathToIdMap;

    public static interface VideoQueryCallback {
        public void onResult(Video video);
    }

    /**
     * Passed to every VideoItem; when false, the confirm button's validator always passes.
     */
    public boolean showSelectView = true;

    // max number to select
    public static int maxCount = 9;

    /**
     * Set on the pool thread once grouping finishes. Until then title clicks do not open the
     * folder menu, because videosByFolder may not exist yet.
     */
    public boolean loaded;

    public boolean noTitle;

    /**
     * extras must not be null. maxCount is static, so a videoMaxCount value stays in effect for
     * later pages that do not pass one. Each new page starts with an empty selection.
     */
    @SuppressWarnings("unchecked")
    public VideoSelectPage(Context context, Intent intent, HashMap<String, Object> extras) {
        super(context, intent, extras);
        videoRequestHandler = (Handler) extras.get("videoRequestListener");
        if (extras.containsKey("isShowSelectView")) {
            showSelectView = (Boolean) extras.get("isShowSelectView");
        }
        if (extras.containsKey("videoMaxCount")) {
            maxCount = (Integer) extras.get("videoMaxCount");
        }
        setContainer(PanelController.getCurrentContainer());
        selectedVideos = new ArrayList<Video>();
    }

    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.hideButtons = noTitle;
        params.title = context.getResources().getString(R.string.kt_all);
        params.titleClickListener = new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (loaded) {
                    showFolderMenu();
                }
            }
        };
        params.addButton(R.drawable.lanvotec_btn_title_selecter, new ClickListener() {
            @Override
            public void onSingleClick(View v) {
                sendSelectedVideos();
            }
        }, 1000000, false);
        return PageBuilder.createTitleBar(context, this, params);
    }

    public void sendSelectedVideos() {
        // Copies the static selection before posting what 3, so the list handed on is not emptied
        // when onDestroy clears selectedVideos.
        ArrayList<Video> videos = new ArrayList<Video>();
        videos.addAll(selectedVideos);
        getHandler().obtainMessage(3, videos).sendToTarget();
    }

    public void showFolderMenu() {
        Context context = this.getAppContext();
        MenuBuilder specifiedBuilder = new MenuBuilder(context);
        MenuItemImpl tempEntry = new MenuItemImpl(context);
        tempEntry.setItemId(0);
        // Entry 0 reads like "All (N)" and uses the first video's thumbnail when there is one.
        tempEntry.setTitle(context.getResources().getString(R.string.kt_all) + " (" + allVideos.size() + ")");
        if (allVideos.size() > 0) {
            tempEntry.setTag(allVideos.get(0).getThumbnail());
        }
        specifiedBuilder.addItem(tempEntry);
        int count = videosByFolder.size();
        for (int i = 0; i < count; i++) {
            tempEntry = new MenuItemImpl(context);
            tempEntry.setItemId(i + 1);
            tempEntry.setTitle(folderNames.get(i) + " (" + videosByFolder.get(i).size() + ")");
            // groupByFolder only creates folder lists with a first video already added, so get(0)
            // finds a thumbnail for every folder.
            tempEntry.setTag(videosByFolder.get(i).get(0).getThumbnail());
            specifiedBuilder.addItem(tempEntry);
        }

        final PopupMenuHelper.PopupMenuParams params = new PopupMenuHelper.PopupMenuParams();
        MenuStyle pageStyle = new MenuStyle();
        pageStyle.iconSize = getAppContext().getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
        // Each icon loads the thumbnail path kept in the entry's tag, sized to
        // CoreDefaults.imageSize on both sides.
        pageStyle.iconBinder = new MenuStyle.IconBinder() {
            @Override
            public void bind(ImageView icon, MenuItem item) {
                MenuItemImpl menuEntry = (MenuItemImpl) item;
                ImageLoader loader = new ImageLoader(icon, BitmapCacheManager.getNormalCache());
                loader.loadSized((String) menuEntry.getTag(), CoreDefaults.imageSize, CoreDefaults.imageSize, icon, true);
            }
        };
        params.style = pageStyle;
        params.menu = specifiedBuilder;
        params.anchor = this.getTitleBar();
        // Item ids are 0 for all videos and i+1 for folder i, so folderIndex marks the checked
        // entry directly.
        params.checkedIndex = folderIndex;
        params.callback = new MenuPopupWindow.MenuItemListener() {
            @Override
            public void onItemClick(MenuPopupWindow win, MenuItem item) {
                // Picking the folder already shown does nothing.
                if (folderIndex != item.getItemId()) {
                    folderIndex = item.getItemId();
                    params.checkedIndex = folderIndex;
                    TextView titleTv = (TextView) getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_title);
                    String titleContent = (String) item.getTitle();
                    // Titles look like "Movies (12)", so cutting at the first " (" leaves "Movies"
                    // for the title bar.
                    titleTv.setText(titleContent.subSequence(0, titleContent.indexOf(" (")));
                    loadFolder(folderIndex, (String) item.getTitle());
                }
            }

            @Override
            public void onCancel(MenuPopupWindow popupMenu) {
            }
        };
        showPopupMenu(params);
    }

    /**
     * Index 0 shows allVideos and index n shows the list under key n-1. Nothing happens while a
     * load is scheduled or when that list is empty.
     */
    void loadFolder(int folderIndex, String folderName) {
        if (loadingScheduled) {
            return;
        }

        if (folderIndex == 0) {
            showVideos(allVideos);
        } else {
            ArrayList<Video> currentVideos = videosByFolder.get(folderIndex - 1);
            if (currentVideos.size() > 0) {
                showVideos(currentVideos);
            }
        }
    }

    /**
     * Builds a fresh adapter on each call, and a null or empty list gives it a null item list.
     * Selected videos are then looked up by origId and sent event 3, the same event onItemAction
     * sends on selection, so the selection mark carries across folder switches. Selected videos
     * outside this folder are simply not found.
     */
    public void showVideos(ArrayList<Video> folderVideos) {
        int videosSize = folderVideos == null ? 0 : folderVideos.size();
        ArrayList<ListItem> items = null;

        if (videosSize > 0) {
            items = new ArrayList<ListItem>();
            for (int i = 0; i < videosSize; i++) {
                Video video = folderVideos.get(i);
                VideoItem item = new VideoItem(this, video, this.showSelectView);
                items.add(item);
            }
        }
        gridView.setTag("ScrollListener");
        videoAdapter = new ItemAdapter(getAppContext(), gridView, items);

        int selectedVideoSize = selectedVideos.size();
        for (int i = 0; i < selectedVideoSize; i++) {
            ListItem item = videoAdapter.findItem(selectedVideos.get(i).origId);
            if (item != null) {
                item.handleEvent(3, 0, null);
            }
        }
        gridView.setAdapter(videoAdapter);
    }

    @Override
    public void onViewCreated(Context context, View view) {
        super.onViewCreated(context, view);
        initGridView(view);
        // loadVideos returns at once; the grid is filled later, when the pool thread posts what 0.
        showLoading();
        loadVideos(context);
        // The view is looked up by id 1000000, the same id passed to addButton in
        // createTitleBar. The confirm button therefore only becomes valid once a video is
        // selected, or always when showSelectView is false.
        emptyView = new ViewEnabler(view.findViewById(1000000));
        emptyCondition = new Validator() {
            @Override
            public boolean isValid() {
                if (showSelectView) {
                    return selectedVideos.size() > 0;
                }
                return true;
            }
        };
        emptyView.addValidator(emptyCondition);
        emptyView.refresh();
    }

    /**
     * Runs on BitmapUtil's pool. It posts what 1 when external storage is not mounted and what 2
     * when no videos are found; otherwise it groups the videos, sets loaded and posts what 0.
     */
    public void loadVideos(final Context context) {
        BitmapUtil.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // find all video from SDCard
                String sdStatus = Environment.getExternalStorageState();
                if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                    getHandler().sendEmptyMessage(1);
                } else {
                    ArrayList<String> list = queryVideos(context, null);
                    if (list.size() == 0) {
                        getHandler().sendEmptyMessage(2);
                    } else {
                        // Must follow queryVideos, which sets allVideos, because groupByFolder
                        // pairs each path with the video at the same index in allVideos.
                        groupByFolder(list);
                        loaded = true;
                        getHandler().sendEmptyMessage(0);
                    }
                }
            }
        });
    }

    /**
     * With a non-null callback this reports only the first row, or null when there are no rows.
     * When external storage is unavailable the callback is not called at all.
     */
    public static void loadAllVideos(Context context, VideoQueryCallback callback) {
        queryVideos(context, callback);
    }

    /**
     * Has two modes. Without a callback it rebuilds pathToIdMap and allVideos from every
     * MediaStore video, newest id first, and returns their paths in the same order as allVideos.
     * With a callback it builds the first video, passes it on and returns null. It returns null
     * without querying when external storage is unavailable. An empty result without a callback
     * returns an empty list and leaves allVideos as it was.
     */
    @SuppressWarnings("unused")
    public static ArrayList<String> queryVideos(Context context, VideoQueryCallback callback) {

        if (!SysUtils.isExternalStorageAvailabe(context)) {
            return null;
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Video.Media._ID + " DESC");
        ArrayList<String> videoPaths = new ArrayList<String>();
        if ((cursor != null) && (cursor.getCount() > 0)) {
            ArrayList<Video> videos = new ArrayList<Video>();
            if (callback == null) {
                pathToIdMap = new HashMap<String, String>();
                // allVideos is the same list object as videos, so the later sort reorders
                // allVideos too.
                allVideos = videos;
            }

            // init variables
            String title = null;
            String mimetype = null;
            String path = null;
            long duration = 0;
            long size = 0;
            Video video = null;

            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                mimetype = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

                video = new Video();
                video.title = title;
                video.mimeType = mimetype;
                video.path = path;
                // A zero duration from MediaStore falls back to the file's metadata, which also
                // gives 0 when that read fails.
                if (duration == 0) {
                    if (!TextUtils.isEmpty(path)) {
                        duration = getVideoDuration(path);
                    }
                }
                video.duration = (int) duration;
                video.size = size;
                video.origId = id;
                video.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                // A video is playable only when both its size and its duration are strictly under
                // the limits; for example, a video of exactly maxVideoBytes is disabled.
                video.enabled = (size < CoreDefaults.maxVideoBytes && duration < CoreDefaults.maxVideoDurationMillis);
                // The callback mode stops after the first row, so only the video with the highest
                // id is reported.
                if (callback != null) {
                    callback.onResult(video);
                    cursor.close();
                    return null;
                }

                videos.add(video);
                videoPaths.add(path);
                pathToIdMap.put(path, id);
            }
            cursor.close();

            // The sort happens after videoPaths is built, so videoPaths is rebuilt from the sorted
            // list to keep it in line with allVideos.
            sortPlayableFirst(videos);
            videoPaths.clear();
            for (Video sorted : videos) {
                videoPaths.add(sorted.path);
            }
        } else {
            if (callback != null) {
                callback.onResult(null);
                if (cursor != null) {
                    cursor.close();
                }
                return null;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        return videoPaths;
    }

    /**
     * Returns the duration in milliseconds from the file's metadata, or 0 when the source cannot
     * be opened or the key is empty.
     */
    @TargetApi(10)
    public static long getVideoDuration(String path) {
        android.media.MediaMetadataRetriever mmr = new android.media.MediaMetadataRetriever();
        try {
            mmr.setDataSource(path);
        } catch (RuntimeException e) {
            return 0;
        }
        String duration = mmr.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
        if (!TextUtils.isEmpty(duration)) {
            return Long.parseLong(duration);
        }
        return 0;
    }

    /**
     * Finds the row whose DATA column equals video.path and writes its fields into the given video
     * before passing it to the callback. path is left as given, and the zero-duration fallback of
     * queryVideos is not applied. The callback gets null when no row matches or the query returns
     * no cursor.
     */
    public static void queryVideoInfo(Context context, Video video, VideoQueryCallback callback) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DATA + "=?", new String[] { video.path }, null);
        if (cursor != null) {
            if ((cursor != null) && (cursor.getCount() > 0)) {
                if (cursor.moveToNext()) {
                    String id = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                    String mimetype = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                    long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

                    video.title = title;
                    video.mimeType = mimetype;
                    video.duration = (int) duration;
                    video.size = size;
                    video.origId = id;
                    video.uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
                    video.enabled = (size < CoreDefaults.maxVideoBytes && duration < CoreDefaults.maxVideoDurationMillis);

                    if (callback != null) {
                        callback.onResult(video);
                    }
                    cursor.close();
                    return;
                }

            }
            if (callback != null) {
                callback.onResult(null);
            }
            cursor.close();
        } else {
            if (callback != null) {
                callback.onResult(null);
            }
        }
    }

    /**
     * Uses three columns in portrait and four in landscape, going by the orientation at the time
     * the view is created.
     */
    public void initGridView(View parent) {
        gridView = (GridView) parent.findViewById(R.id.kt_video_gv);
        int mode = AppContext.getContext().getResources().getConfiguration().orientation;
        int spec = 3;
        if (mode == Configuration.ORIENTATION_LANDSCAPE) {
            spec = spec + 1;
        }
        gridView.setNumColumns(spec);
    }

    @Override
    public void configurePage(BasePage.PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.kt_video_layout;
        options.name = "video_selector";
    }

    /**
     * Relies on fullpaths being in the same order as allVideos, which queryVideos keeps by
     * rebuilding the path list after sorting. Folders get indexes in first-seen order. For
     * example, /s/DCIM/a.mp4, /s/Movies/b.mp4 and /s/DCIM/c.mp4 give folder 0, DCIM, holding a and
     * c, and folder 1, Movies, holding b. When allVideos is null it returns with an empty map.
     */
    public void groupByFolder(ArrayList<String> fullpaths) {
        ArrayList<String> tempDirs = new ArrayList<String>();
        videosByFolder = new HashMap<Integer, ArrayList<Video>>();
        ArrayList<Video> all = allVideos;
        if (all == null) {
            return;
        }
        for (int index = 0; index < fullpaths.size(); index++) {
            String currentPath = fullpaths.get(index);
            String folderPath = currentPath.substring(0, currentPath.lastIndexOf("/"));

            String dirName = folderPath.substring(folderPath.lastIndexOf("/") + 1);

            // Folders are matched by full path, so two directories with the same name in different
            // places stay separate entries with the same label.
            if (!tempDirs.contains(folderPath)) {
                folderNames.add(dirName);
                tempDirs.add(folderPath);
            }
            int folderIndex = tempDirs.indexOf(folderPath);
            if (videosByFolder.containsKey(folderIndex)) {
                videosByFolder.get(folderIndex).add(all.get(index));
            } else {
                ArrayList<Video> videos = new ArrayList<Video>();
                videos.add(all.get(index));
                videosByFolder.put(folderIndex, videos);
            }
        }

        // Sorting each folder again keeps disabled videos last within the folder.
        int videosFolder = folderNames.size();
        for (int index = 0; index < videosFolder; index++) {
            sortPlayableFirst(videosByFolder.get(index));
        }
    }

    /**
     * Partitions the list in place: disabled videos move to the end, and each group keeps its
     * relative order. For example, [A on, B off, C on, D off] becomes [A, C, B, D].
     */
    public static void sortPlayableFirst(ArrayList<Video> videos) {
        ArrayList<Video> secondaryVideos = new ArrayList<Video>();
        for (int index = 0; index < videos.size(); index++) {
            Video currentVideo = videos.get(index);
            if (!currentVideo.enabled) {
                secondaryVideos.add(videos.remove(index));
                // Steps back after the remove, because the next element has shifted into this
                // index.
                index--;
            }
        }

        videos.addAll(secondaryVideos);
        secondaryVideos.clear();
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);

        // The lists are static, so they are emptied and set to null here; handleMessage checks
        // isDestroyed and a null allVideos before showing anything.
        if (selectedVideos != null) {
            selectedVideos.clear();
            selectedVideos = null;
        }

        if (allVideos != null) {
            allVideos.clear();
            allVideos = null;
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
    }

    /**
     * itemId 0 previews the video and itemId 1 toggles it as the single selection; userData is
     * cast to the item's Video.
     */
    @Override
    public void onItemAction(ListItem item, int itemId, Object userData) {
        Video video = (Video) userData;
        ArrayList<VideoPlayerPage.VideoLayer> layers;
        switch (itemId) {
            case 0: {
                // preview
                if (video.enabled) {
                    // Observers are registered before the preview opens, so this page hears the
                    // confirm notification from VideoSelectLayer.
                    NotificationCenter.addObserver(this, "kt_video_selected_ok");
                    NotificationCenter.addObserver(this, "kt_more_image_selected_back");
                    HashMap<String, Object> extras = new HashMap<String, Object>();
                    extras.put("KTVideo", video);
                    layers = new ArrayList<VideoPlayerPage.VideoLayer>();
                    layers.add(new VideoSelectLayer());
                    extras.put("layers", layers);
                    extras.put("creator", LoginManager.getLoginUser());
                    PageUtils.showVideoPreview(new Intent(), extras, this);
                } else {
                    // Disabled videos only show the limits, converted to megabytes (bytes / 1024 /
                    // 1024) and minutes (milliseconds / 1000 / 60).
                    String format = AppContext.getContext().getString(R.string.kt_video_exceed);
                    ToastUtil.showToast(ToastUtil.format(format, new Object[] { CoreDefaults.maxVideoBytes / 1024 / 1024, CoreDefaults.maxVideoDurationMillis / 1000 / 60 }));
                }
                break;
            }
            case 1: {
                // select
                int count = 0;
                // Whether the tapped video was already selected is read before the list is
                // emptied, so tapping it again only deselects it.
                boolean selected = selectedVideos.contains(video);
                if (!selectedVideos.isEmpty()) {
                    // count stays 0 and remove(0) shrinks the list, so the loop drains every entry
                    // and sends event 2 to each item still present in the adapter.
                    while (count < selectedVideos.size()) {
                        Video cancel = selectedVideos.remove(count);
                        ListItem oldItem = videoAdapter.findItem(cancel.origId);
                        if (oldItem != null) {
                            oldItem.handleEvent(2, 0, null);
                        }
                    }
                }
                // Only a video that was not already selected is added and sent event 3, so tapping
                // a different video switches the selection.
                if (!selected) {
                    selectedVideos.add(video);
                    ListItem newItem = videoAdapter.findItem(video.origId);
                    if (newItem != null) {
                        newItem.handleEvent(3, 0, null);
                    }
                }
                videoAdapter.refresh();
                // The validator installed in onViewCreated depends on selectedVideos, so it is
                // updated after every change.
                emptyCondition.update();
                break;
            }
        }
    }

    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        // The preview's confirm button replaces the selection with the previewed video and sends
        // it at once.
        if (notification.matchesName("kt_video_selected_ok")) {
            Video video = (Video) notification.obj;
            selectedVideos.clear();
            selectedVideos.add(video);
            sendSelectedVideos();
        }
    }

    @Override
    public void onDetach(Context context) {
        if (!noTitle) {
            super.onDetach(context);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 0: {
                // Load video info completed, we can show it now.
                hideLoading();
                showContent();
                // The pool thread can finish after the page is destroyed, by which time allVideos
                // may be null, so both are checked.
                if (!isDestroyed() && allVideos != null && allVideos.size() > 0) {
                    showVideos(allVideos);
                }
                break;
            }
            case 1: {
                // SD Card Unavailable
                hideLoading();
                ToastUtil.showToast(R.string.kt_sdcard_unavailable);
                break;
            }
            case 2: {
                // not any video
                hideLoading();
                ToastUtil.showToast(R.string.kt_no_video);
                break;
            }
            // Forwards the copied list as obj of a what-0 message with both args 0, then runs
            // onEnter on this page.
            case 3: {
                if (videoRequestHandler != null) {
                    videoRequestHandler.obtainMessage(0, 0, 0, msg.obj).sendToTarget();
                }
                onEnter(getAppContext());
                break;
            }
        }
        return false;
    }
}
