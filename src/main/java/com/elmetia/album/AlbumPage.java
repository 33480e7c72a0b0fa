/*
 * Shows the device's images in a grid, lets the user pick up to maxImageCount of them (or one to
 * crop when crop options are given), and hands the result to a Handler supplied by the caller.
 * onViewCreated starts loadImages, which queries MediaStore on the bitmap pool, fills allPhotos,
 * groups paths by directory in buildFolders, then posts message 0 so handleMessage fills the grid
 * through updateGrid. The static selectedPhotos list is shared by the title button validator, the
 * grid items and the preview page, which reports back through notifications handled in
 * handleNotification. Results reach photoRequestHandler as message what 0 carrying a list of
 * ImageItemModel, after which the page leaves via onEnter.
 */
package com.elmetia.album;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.SysUtils;
import com.lanvotec.util.bitmap.BitmapUtil;
import com.elmetia.adapter.AlbumItemAdapter;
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
import com.elmetia.model.ImageItemModel;
import com.elmetia.page.BasePage;
import com.elmetia.sdk.R;
import com.elmetia.support.ToastUtil;
import com.elmetia.validation.ViewEnabler;
import com.elmetia.validation.Validator;
import com.elmetia.widget.menu.MenuBuilder;
import com.elmetia.widget.menu.MenuPopupWindow;
import com.elmetia.widget.menu.MenuStyle;
import com.elmetia.widget.menu.MenuItemImpl;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 相册
 */
public class AlbumPage  extends BasePage implements ItemActionListener{
    
    public GridView gridView;
    
    /**
     * Display names of directories in order of first appearance; index i matches key i of
     * folderPhotos and menu item id i+1.
     */
    public ArrayList<String> folderNames = new ArrayList<String>();
       
    /**
     * Every image from the query, in reverse cursor order; menu item 0 shows this list.
     */
    public ArrayList<ImageItemModel> allPhotos;
    
    /**
     * Images per directory, keyed by the directory's position in folderNames; each list is created
     * holding one image, so none is empty.
     */
    public HashMap<Integer, ArrayList<ImageItemModel>> folderPhotos;
    
    /**
     * The list bound to the grid; the preview page receives it and the tapped position is looked
     * up in it.
     */
    public ArrayList<ImageItemModel> currentList;
     
    public ArrayList<ImageItemModel> pendingPhotos = new ArrayList<ImageItemModel>();
    
    /**
     * Maps each file path to its MediaStore _ID string; rebuilt on each query.
     */
    public HashMap<String, String> pathToId; 
    
    public ItemAdapter photoAdapter;
    
    /**
     * 0 means all photos, n means folderPhotos key n-1, matching the menu item ids.
     */
    public int selectedFolderIndex;
    
    /**
     * Caller's handler from the data key photoRequestListener; results are sent to it as message
     * what 0 with the list in obj.
     */
    public Handler photoRequestHandler;
    
    /**
     * When false the confirm button's validator always passes; the value is also handed to each
     * grid item.
     */
    public boolean showSelectView = true;
    
    public Validator selectionChecker;
    
    /**
     * Set by the loader only after allPhotos and folderPhotos are built; the title click ignores
     * taps until then so the menu is never built from missing lists.
     */
    public boolean photosLoaded;
    
    /**
     * When non-null the page crops a single image instead of selecting several.
     */
    public ImageCropPage.CropOptions cropOptions;
    
    /**
     * Static, so a value set from one page's data stays for pages built later without the
     * imageMaxCount key.
     */
    public static int maxImageCount = 9;
    
    public Context context;
    
    /**
     * Static; recreated in each constructor, emptied and set to null in onDestroy.
     */
    public static ArrayList<ImageItemModel> selectedPhotos;
    
    public boolean disableBack;
    
    /**是否只返回所选图片的数据，不加载位图。*/
    public boolean onlyUri; 
    
    /**
     * data is read without a null check, so callers must pass a map; crop options force the
     * selection view off, since cropping takes one image.
     */
    public AlbumPage(Context context, Intent extras, HashMap<String, Object> data) {
        super(context, extras, data);
        photoRequestHandler = (Handler) data.get("photoRequestListener");
        if (data.containsKey("isShowSelectView")) {
            showSelectView = (Boolean) data.get("isShowSelectView");
        }
        if (data.containsKey("imageMaxCount")) {           
            maxImageCount = (Integer) data.get("imageMaxCount");               
        }
        cropOptions = (ImageCropPage.CropOptions) data.get("options");
        if (cropOptions != null) {
            showSelectView = false;
        }
        if (extras != null) {
            disableBack = extras.getBooleanExtra("disable_back", false);
            onlyUri = extras.getBooleanExtra("only_uri", false);
        }
        this.context = context;
        setContainer(PanelController.getCurrentContainer());
        selectedPhotos = new ArrayList<ImageItemModel>();
    }
    
    @Override
    public void configurePage(PageOptions options) {
        super.configurePage(options);
        options.layoutId = R.layout.lanvotec_album_layout;
        options.name = "image_selector";
    }
    
    /**
     * The back button is hidden when disable_back was passed. Tapping the title opens the folder
     * menu once loading is done; in select mode a confirm button with id 1000000 is added, the
     * same id onViewCreated looks up to enable and disable it.
     */
    @Override
    public View createTitleBar(Context context) {
        PageBuilder.PageParams params = new PageBuilder.PageParams();
        params.showBack = !disableBack;
        params.title = context.getResources().getString(R.string.kt_photo_select);
        params.hideButtons = false;       
        
        params.titleClickListener = new ClickListener() {
            
            @Override
            public void onSingleClick(View arg) {
                if (photosLoaded) {
                    showFolderMenu();
                }               
            }
        };
        
        if (cropOptions == null) {
            params.addButton(R.drawable.lanvotec_btn_title_selecter, new ClickListener() {
                @Override
                public void onSingleClick(View arg) {
                    sendSelectedImages();
                }
            }, 1000000, false);
        }
        
        return PageBuilder.createTitleBar(context, this, params);
    }     

    /**
     * With only_uri the selected models go to the caller at once without decoding. Otherwise each
     * path is decoded on the bitmap pool within CoreDefaults.maxImageSize on both sides into the
     * model's bitmap field, and the list is posted as message 3 so handleMessage delivers it and
     * leaves the page.
     */
    public void sendSelectedImages() {
        final int count = selectedPhotos.size();
        if (onlyUri) {
            ArrayList<Object> selectedImages = new ArrayList<Object>(count);
            selectedImages.addAll(selectedPhotos);
            photoRequestHandler.obtainMessage(0, 0, 0, selectedImages).sendToTarget();
            this.onEnter(this.getAppContext());
        } else {
            final ArrayList<ImageItemModel> selectedCopy = new ArrayList<ImageItemModel>(selectedPhotos);
            BitmapUtil.getThreadPool().execute(new Runnable() {    
                @Override
                public void run() {
                    // Works on a copy taken at the click, so later changes to the selection do
                    // not affect this task.
                    int countInside = selectedCopy.size();
                    ImageItemModel imageInside;
                    for (int i = 0; i < countInside; i++) {
                        imageInside = selectedCopy.get(i);
                        imageInside.bitmap = BitmapUtil.optimizeBitmap(imageInside.path, CoreDefaults.maxImageSize, CoreDefaults.maxImageSize);
                    }
                    ArrayList<Object> selectedImages = new ArrayList<Object>(count);
                    selectedImages.addAll(selectedCopy);
                    getHandler().obtainMessage(3, selectedImages).sendToTarget();
                }
            });  
        }
    }
    
    /**
     * Builds a menu whose item 0 is all photos and item i+1 is directory i, each titled with its
     * image count in parentheses and tagged with its first image's path, which the icon binder
     * loads as a thumbnail. Since buildFolders creates every directory list with one image, get(0)
     * always finds an item.
     */
    public void showFolderMenu() {
        Context context = getAppContext();
        MenuBuilder menuBuilder = new MenuBuilder(context);
        MenuItemImpl item;
        
        item = new MenuItemImpl(context);
        item.setItemId(0);
        item.setTitle(context.getResources().getString(R.string.kt_photo_select) + " (" + allPhotos.size() + ")");
        
        if (allPhotos.size() > 0)
            item.setTag(allPhotos.get(0).path);        
        menuBuilder.addItem(item);
        
        int count = folderPhotos.size();
        for (int i = 0; i < count; i++) {
            item = new MenuItemImpl(context);
            item.setItemId(i+1);
            item.setTitle(folderNames.get(i) + " (" + folderPhotos.get(i).size() + ")");         
            item.setTag(folderPhotos.get(i).get(0).path);
            menuBuilder.addItem(item);
        }
        
        final PopupMenuHelper.PopupMenuParams popupMenuParams = new PopupMenuHelper.PopupMenuParams();   
        MenuStyle menuStyle = new MenuStyle();
        menuStyle.iconSize = this.getAppContext().getResources().getDimensionPixelSize(R.dimen.kt_menuitem_size_large);
        menuStyle.iconBinder = new MenuStyle.IconBinder() {
            
            @Override
            public void bind(ImageView view, MenuItem item) {
                MenuItemImpl origin = (MenuItemImpl) item;
                ImageLoader imageLoader = new ImageLoader(view, BitmapCacheManager.getNormalCache()); 
                imageLoader.loadSized((String) origin.getTag(), CoreDefaults.thumbSize, CoreDefaults.thumbSize, view, true);                
            }
        };        
        popupMenuParams.style = menuStyle;     
        
        popupMenuParams.menu = menuBuilder;        
        popupMenuParams.anchor = getTitleBar();
        popupMenuParams.checkedIndex = selectedFolderIndex;
        popupMenuParams.callback = new MenuPopupWindow.MenuItemListener() {
            
            @Override
            public void onItemClick(MenuPopupWindow menuWindow, MenuItem item) {
                
                // Choosing the current entry again does nothing. Otherwise the title shows the
                // entry name with the count suffix cut at " (", e.g. "Camera (12)" becomes
                // "Camera", and the grid switches to that entry.
                if (selectedFolderIndex != item.getItemId()) {
                    selectedFolderIndex = item.getItemId();
                    popupMenuParams.checkedIndex = selectedFolderIndex;
                    TextView textView = (TextView) getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_title);
                    String folderName = (String) item.getTitle();
                    textView.setText((String) folderName.subSequence(0, folderName.indexOf(" (")));              
                    
                    showFolder(selectedFolderIndex, (String) item.getTitle());
                }
            }
            
            @Override
            public void onCancel(MenuPopupWindow menuWindow) {
            
            }
        };
        
        showPopupMenu(popupMenuParams);               
    }
    
    /**
     * Index 0 binds allPhotos; any other index binds folderPhotos key index-1. The type argument
     * is not read here.
     */
    void showFolder(int selectedFolderIndex, String type) {
        
        if (isDestroyed()) {
            return;
        }
        
        if (selectedFolderIndex == 0) {
            currentList = allPhotos;
            updateGrid(allPhotos);
        } else {
            ArrayList<ImageItemModel> folderItems = folderPhotos.get(selectedFolderIndex-1);
            if (folderItems.size() > 0) {
                currentList = folderItems;
                updateGrid(folderItems);
            }            
        }
    }
    
    /**
     * Builds a new adapter on each call, wrapping every model in an AlbumItemAdapter; an empty or
     * null list gives the adapter a null item list. Photos already in selectedPhotos are re-marked
     * with event 3, the same event the selection toggle sends on add, so marks survive switching
     * directories; selected photos not found in this list are skipped.
     */
    public void updateGrid(ArrayList<ImageItemModel> items) {        
        int count = (items == null) ? 0 : items.size();
        
        ArrayList<ListItem> listItems = null;
        if (count > 0) {
            listItems = new ArrayList<ListItem>();
            for(ImageItemModel data: items) {
               listItems.add(new AlbumItemAdapter(this, data, showSelectView));
            }
        }
     
        this.gridView.setTag("ScrollListener");        
        photoAdapter = new ItemAdapter(getAppContext(), gridView, listItems);
        
        ListItem item;
        ImageItemModel selectedImage;
        count = selectedPhotos.size();
        for (int i=0; i<count; i++) {
            selectedImage = selectedPhotos.get(i);
            item = photoAdapter.findItem(selectedImage .origId);
            if (item != null) {
                item.handleEvent(3, 0, null);
            }
        }
        
        gridView.setAdapter(photoAdapter);
    }
    
    /**
     * Shows the loading state and starts the background query. In select mode the confirm button
     * is enabled only while the validator passes; e.g. with the select view shown and nothing
     * chosen it stays disabled. onItemAction and handleNotification call update after each change.
     */
    @Override
    public void onViewCreated(final Context context, View layout) {
        super.onViewCreated(context, layout);
        bindViews(layout);
        showLoading();
        this.loadImages(context);
        
        //如果是选择图片
        if (cropOptions == null) {
            ViewEnabler enabler = new ViewEnabler(layout.findViewById(1000000));
            selectionChecker = new Validator() {
                
                @Override
                public boolean isValid() {
                    return !showSelectView ||(selectedPhotos.size() > 0);
                }
            };  
            enabler.addValidator(selectionChecker);
            enabler.refresh();
        }
    }
    
    /**
     * Runs on the bitmap pool. Posts message 1 when external storage is unavailable or the query
     * yields no rows; otherwise builds allPhotos and the directory groups, sets photosLoaded, and
     * posts message 0 unless the page has been destroyed meanwhile.
     */
    public void loadImages(final Context context) {
        BitmapUtil.getThreadPool().execute(new Runnable() {    
            @Override
            public void run() {
                if (!SysUtils.isExternalStorageAvailabe(context)) {
                    getHandler().sendEmptyMessage(1);
                    return;
                }
                
                //query data
                String[] IMAGE_PROJECTION = {
                        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA
                };
                Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION, null, null, null);
                final ArrayList<String> dataIds = new ArrayList<String>();
                final ArrayList<String> dataPaths = new ArrayList<String>();
                final ArrayList<Uri> dataUris = new ArrayList<Uri>();
                if (cursor != null) {
                    // Each model's uri is this base with the row id appended.
                    Uri commonImageUri = Uri.parse("content://media/external/images/media");
                    int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    int pathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    pathToId = new HashMap<String, String>();
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(idIndex);
                        String filePath = cursor.getString(pathIndex);
                        // Inserting at index 0 reverses the cursor order, so the last returned row
                        // comes first; all three lists are filled the same way, so index i refers
                        // to the same row in each.
                        dataIds.add(0, id);
                        dataPaths.add(0, filePath);
                        pathToId.put(filePath, id);
                        dataUris.add(0, Uri.withAppendedPath(commonImageUri, id));
                    }
                    
                    cursor.close();
                }
                
                if ((dataIds.size() == 0) || (dataPaths.size() == 0)) {
                    getHandler().sendEmptyMessage(1);
                    return;
                }
                
                //arrange data              
                allPhotos = new ArrayList<ImageItemModel>();
                ImageItemModel data;
                int count = dataIds.size();
                for (int i=0; i<count; i++) {
                    data = new ImageItemModel();
                    data.origId = dataIds.get(i);
                    data.path = dataPaths.get(i);
                    data.uri = dataUris.get(i);
                    allPhotos.add(data);
                }        
                
                buildFolders(dataPaths);               
                
                photosLoaded = true;
                if (!isDestroyed()) {
                    getHandler().sendEmptyMessage(0);
                }
            }
        });  
    }
    
    /**
     * Four columns in landscape and three otherwise, read once when the views are bound.
     */
    public void bindViews(View layout) {
        this.gridView = (GridView) layout.findViewById(R.id.lanvotec_album_gv); 
        int numCol = AppContext.getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3;              
        this.gridView.setNumColumns(numCol);
    }  
    
    /**
     * Groups images by the directory part of their path. type is the path up to its last slash and
     * icon is the slice from the first slash to the last; they are equal only when the path starts
     * with "/", so only such paths are grouped. Example: "/sdcard/DCIM/Camera/a.jpg" gives type
     * and icon "/sdcard/DCIM/Camera" and name "Camera". A new directory gets the next index, and
     * folderNames and folderPaths grow together, so the index from indexOf matches folderNames.
     */
    public void buildFolders(ArrayList<String> dataPaths) {
        int count;
        String path;
        String folder;
        String icon;
        String type;
        int index;
        int folderIndex;
        final ArrayList<String> folderPaths = new ArrayList<String>();
        folderPhotos = new HashMap<Integer, ArrayList<ImageItemModel>>();
        
        count = dataPaths.size();
        for (int i=0; i < count; i++) {
            path = dataPaths.get(i);
            index = path.lastIndexOf("/");
            type = path.substring(0, index);
            
            int index1 = type.lastIndexOf("/");            
            int index2 = type.indexOf("/");
            
            folder = type.substring(index1+1);            
            icon = path.substring(index2, index);
            
            if (type.equals(icon)) {                
                if (!folderPaths.contains(icon)) {
                    folderNames.add(folder);
                    folderPaths.add(icon);
                }
                
                folderIndex = folderPaths.indexOf(icon);
                if (folderPhotos.containsKey(folderIndex)) {                    
                    folderPhotos.get(folderIndex).add(allPhotos.get(i));
                } else {
                    ArrayList<ImageItemModel> models = new ArrayList<ImageItemModel>();
                    models.add(allPhotos.get(i));
                    folderPhotos.put(folderIndex, models);
                }                
            }            
        }       
    }
    
    /**
     * Empties and drops the static selection and the full image list.
     */
    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        if (selectedPhotos != null) {
            selectedPhotos.clear();
            selectedPhotos = null;
        }
        if (allPhotos != null) {
            allPhotos.clear();
            allPhotos = null;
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
     * Action 0 opens the tapped image: in crop mode a crop page is pushed and this page observes
     * kt_image_cropped; otherwise the preview page gets currentList, the tapped position and the
     * live selection, and this page observes the preview's ok and back notifications. Action 1
     * toggles the tapped image's selection.
     */
    @Override
    public void onItemAction(ListItem listItem, int actionId, Object message) {
       ImageItemModel item = (ImageItemModel) message;
       ListItem temp = null;
        switch (actionId) {
        case 0:
            if (cropOptions != null) {
                NotificationCenter.addObserver(this, "kt_image_cropped");
                HashMap<String, Object> data = new HashMap<String, Object>(1);
                cropOptions.path = item.path;
                data.put("options", cropOptions);
                ImageCropPage page = new ImageCropPage(getAppContext(), null, data);
                this.pushPage(context, page);
            } else {
                NotificationCenter.addObserver(this, "kt_more_image_selected_ok");
                NotificationCenter.addObserver(this, "kt_more_image_selected_back");
                Intent extras = new Intent();
                HashMap<String, Object> data = new HashMap<String, Object>();
                extras.putExtra("image_isPreview", false);
                extras.putExtra("is_show_download", false);
                extras.putExtra("image_postion", currentList.indexOf(item));
                extras.putExtra("image_select_max_count", maxImageCount);     
                data.put("image_urls", currentList);
                data.put("selected_image_urls", selectedPhotos);
                PageUtils.showImagePreview(extras, data, this);
            }            
            
            break;
        case 1:
            // At the limit only new picks are refused; e.g. with a maximum of 9 and 9 selected,
            // tapping a tenth image shows the toast while tapping a selected one still removes it.
            if (selectedPhotos.size() == maxImageCount && !selectedPhotos.contains(message)) {
                ToastUtil.showToast(ToastUtil.format(AppContext.getContext().getString(
                        R.string.kt_max_of_photos), maxImageCount));               
            } else {
                // Removal sends event 2 and adding sends event 3 to the matching grid item, then
                // the adapter and the confirm button refresh.
                if (selectedPhotos.contains(item)) {
                    selectedPhotos.remove(item);
                    temp = photoAdapter.findItem(item.origId);
                    if (temp != null) {
                        temp.handleEvent(2, 0, null);
                    }    
                } else {
                    selectedPhotos.add(item);
                    temp = photoAdapter.findItem(item.origId);
                    if (temp != null) {
                        temp.handleEvent(3, 0, null);
                    }               
                }
                photoAdapter.refresh();
                selectionChecker.update();
            }
            break;
        }        
    }

    /**
     * kt_image_cropped carries the cropped bitmap, which is wrapped in a new model and sent to the
     * caller before leaving. kt_more_image_selected_ok replaces the selection with the preview's
     * list and sends it through sendSelectedImages. kt_more_image_selected_back unmarks each old
     * selection in the grid, marks the preview's list, then adopts it, so grid marks match what
     * the preview returned.
     */
    @Override
    public void handleNotification(Notification notification) {
        super.handleNotification(notification);
        if (notification.matchesName("kt_image_cropped")) {
            Bitmap bitmap = (Bitmap) notification.obj;
            if (photoRequestHandler != null) {
                ArrayList<Object> temp = new ArrayList<Object>();
                ImageItemModel item = new ImageItemModel();
                item.bitmap = bitmap;
                temp.add(item);
                photoRequestHandler.obtainMessage(0, 0, 0, temp).sendToTarget();
            }
            this.onEnter(this.getAppContext());
        } else if (notification.matchesName("kt_more_image_selected_ok")) {
            ArrayList<ImageItemModel> selectedList = (ArrayList<ImageItemModel>) notification.obj;
            selectedPhotos.clear();
            selectedPhotos.addAll(selectedList);
            sendSelectedImages();
        } else if (notification.matchesName("kt_more_image_selected_back")){
            ArrayList<ImageItemModel> selectedList = (ArrayList<ImageItemModel>) notification.obj;
            ListItem temp;
            for (ImageItemModel item : selectedPhotos) {
                temp = photoAdapter.findItem(item.origId);
                if (temp != null) {
                    temp.handleEvent(2, 0, null);
                }    
            }
            selectedPhotos.clear();
            for (ImageItemModel item : selectedList) {
                temp = photoAdapter.findItem(item.origId);
                if (temp != null) {
                    temp.handleEvent(3, 0, null);
                }    
            }
            selectedPhotos.addAll(selectedList);
            photoAdapter.refresh();
            selectionChecker.update();
        }
       
    }

    /**
     * The base detach runs only when back is allowed; with disable_back it is skipped.
     */
    @Override
    public void onDetach(Context context) {
        if (!disableBack) {
            super.onDetach(context);
        }
    }

    /**
     * 0: loading finished, show all photos if any. 1: hide loading and show the
     * storage-unavailable toast, used for both failure cases in loadImages. 3: forward the decoded
     * list from sendSelectedImages to the caller and leave. Returns false in every case.
     */
    @Override
    public boolean handleMessage(Message msg) {
        super.handleMessage(msg);
        
        switch (msg.what) {
            case 0:
            hideLoading();
            showContent();
            if (allPhotos.size() > 0) {
                currentList = allPhotos;
                updateGrid(allPhotos);
            }
            break;
            
        case 1:
            hideLoading();
            ToastUtil.showToast(R.string.kt_sdcard_unavailable);
            break;
        case 3:
            if (photoRequestHandler != null) {
                photoRequestHandler.obtainMessage(0, 0, 0, msg.obj).sendToTarget();
            }
            this.onEnter(this.getAppContext());
            break;
        default:
            break;
        }
        
        return false;
    }
}
