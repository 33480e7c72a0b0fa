/*
 * Helpers the tests use to play both the game's part and the user's. startGame builds the activity
 * and waits for the configuration, and open shows the window through BMGWrapper. click, showTab,
 * clickText and pressBack act on the window's views and then run the main looper, so that posted
 * work follows. waitFor and awaitPage poll while running the main looper, through which the SDK's
 * answers arrive. reset puts the static state of the login, chat, badges, configuration and pages
 * back after each test, and Photos serves the album a media store of generated JPEG files.
 */
package com.elmetia.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.chat.KTChat;
import com.elmetia.account.FollowingCache;
import com.elmetia.core.AppConfig2;
import com.elmetia.core.Badges;
import com.elmetia.core.RuntimeSettings;
import com.elmetia.core.page.ClickListener;
import com.elmetia.core.page.PanelController;
import com.elmetia.core.page.PopupDialog;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.login.LocalUserStore;
import com.elmetia.login.LoginManager;
import com.elmetia.model.GameConfig;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.publish.DraftHelper;
import com.elmetia.publish.TopicPublishTask;
import com.elmetia.support.DateUtils;
import com.elmetia.sdk.R;
import com.elmetia.social.action.TopicActions;
import com.elmetia.widget.OriginController;
import com.lanvotec.util.TaskExecutor;

import org.cocos2dx.lua.AppActivity;
import org.cocos2dx.lua.BMGWrapper;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * The tests' user of the community window: starts the game as the README's start does, opens the
 * window from the game's call and clicks its views, waiting for the stand-in's answers.
 */
public final class GameWindow {
	private GameWindow() {
	}

	/** Starts the game's activity, which starts the SDK, and waits for the game's configuration. */
	public static Activity startGame() throws Exception {
		Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
		// Granted after setup, so the storage permissions are in place for what the tests do
		// later, not during the start itself.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return GameConfig.isInitialized();
			}
		});
		return activity;
	}

	/** Opens the community window as the game does. */
	public static Dialog open() {
		BMGWrapper.showElmeTia();
		idle();
		assertTrue(ElmeTia.isShowing());
		// The latest dialog Robolectric saw must be the window's PopupDialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof PopupDialog);
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Closes the window and forgets the login, the chat and the configuration of a test. */
	public static void reset() {
		// A publish still under way ends first: its answer comes through the main looper, which
		// the next test starts empty, and its task would stay in the next test's status bar.
		TopicPublishTask.lastRequestTime = 0;
		// waitFor throws only the checked exceptions of its condition and its sleep, which are
		// wrapped here so reset needs no throws clause, and it does not fail on timeout.
		try {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return TopicActions.getExecutor().getTasks().isEmpty();
				}
			});
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		// The chat database is closed and set to null after logout, so a later test starts with no
		// database held.
		PanelController.dismissPanel();
		KTChat.logout(false);
		if (KTChat.database != null) {
			KTChat.database.close();
		}
		KTChat.database = null;
		// a chat login the test left in flight when it ended
		ReflectionHelpers.setStaticField(KTChat.class, "connecting", false);
		LoginManager.loginUser = null;
		forgetSavedAccounts();
		Badges.setBadge(1 | 4 | 512 | 1024 | 2048, false);
		GameConfig.initialized = false;
		GameConfig.appName = null;
		// Emptying the list also makes the next Photos.add register the provider and mount the
		// storage again.
		Photos.paths.clear();
		// what the window's pages keep for the next opening
		AppConfig2.recentMessages.clear();
		AppConfig2.recentTopics.clear();
		AppConfig2.recentUsers.clear();
		AppConfig2.recentTopicSearches.clear();
		PopupMenuHelper.dismissPopupMenu();
		RuntimeSettings.topicListDisplayMode = 0;
		FollowingCache.followings = null;
		DraftHelper.drafts.clear();
		TopicPublishTask.lastRequestTime = 0;
		ReflectionHelpers.setStaticField(DateUtils.class, "lastUnthrottledTime", 0L);
		ClickListener.globalLastClickTime = 0;
	}

	/**
	 * Waits until the saved accounts' store has done the work queued so far, then forgets the
	 * accounts it holds in memory: a write still queued would add to them.
	 */
	public static void forgetSavedAccounts() {
		// Relies on TaskExecutor running its work in order on one thread, as awaitQueued requires.
		awaitQueued(TaskExecutor.getInstance()::execute);
		LocalUserStore.accounts = null;
	}

	/**
	 * Waits until an executor that runs its work in order, on one thread, has done the work queued
	 * so far.
	 */
	public static void awaitQueued(Executor executor) {
		final CountDownLatch done = new CountDownLatch(1);
		// Queued behind all earlier work, so its countdown means that work has run. With several
		// threads it could run first, and the wait would prove nothing.
		executor.execute(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		try {
			// Fails the test after 10 s rather than hanging.
			assertTrue("the queued work is not done", done.await(10, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for at most 10 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		// The condition is checked before each idle, and on timeout the loop just ends, so callers
		// assert the condition themselves.
		while (!condition.call() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(10);
		}
		// A last idle runs what was posted after the condition became true, so callers see that
		// work done.
		idle();
	}

	/**
	 * Clicks the view as a user does, a second after the last click: the clock moves on first, and
	 * what fell due meanwhile runs after the click, so the view clicked is the one just seen.
	 */
	public static void click(View view) {
		// Zeroing the last click time and moving the clock a second lets a click come right after
		// another. Because the clock moves first, work that fell due meanwhile runs only after the
		// click.
		ClickListener.globalLastClickTime = 0;
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// performClick returns true only when a click listener ran, so clicking a view with no
		// listener fails the test.
		assertTrue(view.performClick());
		idle();
	}

	/** Scrolls the list to the row at the position and lays it out, as the next frame does. */
	public static void scroll(ListView list, int position) {
		list.setSelection(position);
		// Runs the looper 20 ms forward, so the layout that setSelection posts takes place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	/** The shown view under root whose text is the given one, or null. */
	public static TextView findText(View root, String text) {
		// Only a shown TextView with exactly this text matches. The search goes depth-first in
		// child order and returns the first match.
		if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				TextView found = findText(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the text where it shows under root: the click goes to the view that takes it. */
	public static void clickText(View root, String text) {
		View view = findText(root, text);
		assertTrue("no " + text, view != null);
		// Climbs to the first ancestor with a click listener, as a tap on the text would reach it.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		click(view);
	}

	/** Presses the device's back key in the dialog. */
	public static void pressBack(Dialog dialog) {
		// Down, then up: a Dialog handles back on the key's release, after it has seen the press.
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** The page on top of the window. */
	public static OriginController currentPage() {
		return PanelController.getCurrentContainer().getCurrentPage();
	}

	/** Waits until the window shows a page of the class, and returns it. */
	@SuppressWarnings("unchecked")
	public static <T> T awaitPage(final Class<T> pageClass) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return pageClass.isInstance(currentPage());
			}
		});
		// The message shows the page that was on top when the wait ran out.
		assertTrue(String.valueOf(currentPage()), pageClass.isInstance(currentPage()));
		return (T) currentPage();
	}

	/** Clicks the tab's indicator, a second after the last click, and returns the page shown then. */
	public static <T> T showTab(Dialog dialog, int index, Class<T> firstPage) throws Exception {
		ViewGroup tabs = (ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
		click(tabs.getChildAt(index));
		T page = awaitPage(firstPage);
		// Only the clicked tab's indicator is selected.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			assertEquals(i == index, tabs.getChildAt(i).isSelected());
		}
		return page;
	}

	/** The "new" dot of the window's tab at the index. */
	public static View tabDot(Dialog dialog, int index) {
		ViewGroup tabs = (ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview);
		return tabs.getChildAt(index).findViewById(R.id.kt_newmsg);
	}

	/** Registers a player on the stand-in through the SDK's account API. */
	public static User register(String name) {
		Outcome registered = new Outcome();
		// The completion comes through Outcome, and ok fails the test if registration fails, or
		// returns the User the answer holds.
		AccountApi.registerByNickname(name, "secret1", registered);
		return (User) registered.ok();
	}

	/** A photo of one colour, as a JPEG file holds it. */
	public static byte[] jpeg(int color, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 is lossy, which is why shows allows for some colour error.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The device's media store of photos (MediaStore.Images), as the album reads it: each photo a
	 * JPEG file on the external storage.
	 */
	public static class Photos extends ContentProvider {
		/**
		 * The photo files' paths, in the order they were added. query hands them out with ids 1, 2
		 * and so on, and reset empties the list.
		 */
		static final List<String> paths = new ArrayList<String>();

		/** Puts a photo of one colour on the device and in its media store. */
		public static void add(String name, int color) throws Exception {
			// The first photo of a test registers the provider under the media store's authority
			// and mounts the external storage.
			if (paths.isEmpty()) {
				Robolectric.setupContentProvider(Photos.class, MediaStore.AUTHORITY);
				ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			}
			File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(jpeg(color, 400, 300));
			}
			paths.add(file.getPath());
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Ignores the uri, projection, selection and order: every query gets all photos, with
			// their _ID and DATA columns.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA });
			for (int i = 0; i < paths.size(); i++) {
				cursor.addRow(new Object[] { String.valueOf(i + 1), paths.get(i) });
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Only reading is served, and every write throws.
			throw new UnsupportedOperationException();
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			throw new UnsupportedOperationException();
		}
	}

	/** Whether the image view shows a bitmap whose centre has the colour (JPEG's error allowed). */
	public static boolean shows(ImageView view, int color) {
		Drawable drawable = view.getDrawable();
		if (!(drawable instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		if (bitmap == null) {
			return false;
		}
		// Checks the centre pixel only, with each channel within 15 of the colour: for a red of
		// 255, a pixel red of 241 passes and 239 fails.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		return Math.abs(Color.red(pixel) - Color.red(color)) < 16 && Math.abs(Color.green(pixel) - Color.green(color)) < 16
				&& Math.abs(Color.blue(pixel) - Color.blue(color)) < 16;
	}

	/** Draws the window into target/NAME.png, to be looked at. */
	public static void save(Dialog dialog, String name) throws Exception {
		View screen = dialog.getWindow().getDecorView();
		// Uses the decor view's laid-out size, so the window must have been laid out, since a zero
		// size makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws when the
		// target directory is missing.
		try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
