/*
 * Drives the chat through the community dialog under Robolectric with native graphics, using
 * GameWindow's helpers to click, wait and find text. chatTab starts the game, registers bo and cy
 * as Player objects on their own sockets, registers and logs in ann, opens the dialog and waits
 * for ChatConnection's login. Players send ann raw JSON commands and keep what the server sends
 * them in heard, where await takes each match only once. Helpers that act as another user (blocks,
 * follows, post, sendsPhoto) switch LoginManager.loginUser and set it back to ann afterwards.
 * Images are checked by colour through GameWindow.shows.
 */
package com.elmetia.chat.ui;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.idle;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.save;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.album.AlbumPage;
import com.elmetia.chat.KTChat;
import com.elmetia.chat.KTChatMessage;
import com.elmetia.chat.MediaImage;
import com.elmetia.chat.MessageHelper;
import com.elmetia.chat.net.ChatConnection;
import com.elmetia.chat.websocket.ConnectionListener;
import com.elmetia.chat.websocket.WebSocketClient;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.profile.settings.FollowsTest;
import com.elmetia.profile.settings.ProfileController;
import com.elmetia.profile.settings.ProfileSettingsPage;
import com.elmetia.profile.settings.UserProfilePage;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CommunityTopicListPage;
import com.elmetia.social.action.ReportSelectionHolder;
import com.elmetia.social.action.TopicPage;
import com.elmetia.social.action.TopicReportResultPage;
import com.elmetia.topic.TopicApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Accounts;
import standin.SdkServer;

/**
 * The chat jobs through the community window: the player at the window (ann) chats with two other
 * players (bo and cy), each on its own socket of the stand-in's chat server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatWindowTest {
	/**
	 * Opaque ARGB green and blue, the colours of the seeded photos; green is added first and so is
	 * the older one.
	 */
	private static final int GREEN = 0xff00ff00;
	private static final int BLUE = 0xff0000ff;

	private SdkServer server;
	/**
	 * Each Player adds itself here when built, so tearDown releases every socket it opened.
	 */
	private final List<Player> players = new ArrayList<Player>();
	/**
	 * Set by chatTab; the helpers that find views, rows and tabs read the window through it.
	 */
	private Dialog dialog;
	private User ann;
	private Player bo;
	private Player cy;

	/** Another player on its own chat socket; what the chat server sends it is kept. */
	private final class Player implements ConnectionListener {
		final User user;
		final WebSocketClient socket = new WebSocketClient();
		/**
		 * A copy-on-write list because socket callbacks add to it on another thread while find
		 * iterates it on the test thread.
		 */
		final List<JSONObject> heard = new CopyOnWriteArrayList<JSONObject>();

		Player(String name) throws Exception {
			user = register(name);
			players.add(this);
			// The login command is sent only after waitFor sees the socket open.
			socket.connect(server.chat().address(), this);
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return socket.isOpen();
				}
			});
			socket.send(new JSONObject().put("cmd", "login").put("uid", user.userId).put("token", user.userToken).toString());
			// Waiting for login_ret means the server knows this uid before anything is sent to it.
			await("login_ret", null);
		}

		/** Sends a text to the player at the window and returns the server's answer. */
		JSONObject says(String text) throws Exception {
			socket.send(new JSONObject().put("cmd", "msg").put("to_uid", ann.userId).put("type", 1).put("msg", text)
					.toString());
			// msg_ret is the server's answer to the sender; the tests read code 0 for delivered,
			// and msg_code 805 or 401 for refused.
			return await("msg_ret", null);
		}

		/** Waits for the first message of that command (whose "msg" is the text, unless null). */
		JSONObject await(final String cmd, final String text) throws Exception {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return find(cmd, text) != null;
				}
			});
			JSONObject found = find(cmd, text);
			assertNotNull(cmd + " " + text, found);
			// The match is removed, so a repeated await for the same command and text waits for a
			// new message.
			heard.remove(found);
			return found;
		}

		JSONObject find(String cmd, String text) {
			for (JSONObject json : heard) {
				// A null text matches any message of the command; optString gives an empty string
				// for a missing msg, so such a message matches only a null text.
				if (cmd.equals(json.optString("cmd")) && (text == null || text.equals(json.optString("msg")))) {
					return json;
				}
			}
			return null;
		}

		@Override
		public void onOpen() {
		}

		@Override
		public void onMessage(String text) {
			try {
				heard.add(new JSONObject(text));
			} catch (Exception e) {
				// A frame that is not JSON raises an AssertionError carrying the raw text.
				throw new AssertionError(text);
			}
		}

		@Override
		public void onClose(String reason) {
		}
	}

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		for (Player player : players) {
			player.socket.release();
		}
		// userCache is static; clearing it keeps this test's users out of the next test.
		MessageHelper.userCache.clear();
		GameWindow.reset();
		// what an open chat page sets, should the window's close not have ended it
		KTChat.endChatting();
		KTChat.setPlaySound(true);
		server.stop();
	}

	/** Starts the game with ann logged in and bo and cy online, and opens the window's chat tab. */
	private ConversationListPage chatTab() throws Exception {
		startGame();
		bo = new Player("bo");
		cy = new Player("cy");
		ann = register("ann");
		LoginManager.loginUser = ann;
		dialog = open();
		// Index 3 is the chat tab in this dialog.
		ConversationListPage list = showTab(dialog, 3, ConversationListPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits until the window's own chat connection has logged in, so messages to ann
				// reach it.
				return ChatConnection.loggedIn;
			}
		});
		return list;
	}

	/** The player writes to ann, who opens the chat from the strangers page's reply button. */
	private ChatController chatWith(Player player) throws Exception {
		// Ann has never written to the player, so the greeting lands on the strangers page instead
		// of the conversation list.
		player.says("hello from " + player.user.nickname);
		click(strangersRow());
		StrangerConversationPage page = awaitPage(StrangerConversationPage.class);
		// the player's message, which may come after the strangers that wrote before
		click(rowOf(page.listView2, "hello from " + player.user.nickname).findViewById(R.id.lanvotec_chat_stranger_icon));
		ChatController chat = awaitPage(ChatController.class);
		// Waits until the opened chat shows the greeting before handing the page back.
		row(chat, "hello from " + player.user.nickname);
		return chat;
	}

	/** The chat list's strangers row, once it shows. */
	private View strangersRow() throws Exception {
		final String words = dialog.getContext().getString(R.string.kt_stranger_messages);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(dialog.getWindow().getDecorView(), words) != null;
			}
		});
		View row = findText(dialog.getWindow().getDecorView(), words);
		assertNotNull(words, row);
		return row;
	}

	private View waitForView(final int id) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				View view = dialog.findViewById(id);
				return view != null && view.isShown();
			}
		});
		View view = dialog.findViewById(id);
		assertTrue(view != null && view.isShown());
		return view;
	}

	/** Types the text in the chat's field and presses send, a second after the last send. */
	private void send(ChatController chat, String text) throws Exception {
		// lastClickTime is read once, and the wait runs until more than 1000 ms have passed; for
		// example, a last send at 10000 is followed by one at 11001 or later, which avoids the
		// too-fast toast.
		final long last = chat.lastClickTime;
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return System.currentTimeMillis() - last > 1000;
			}
		});
		((EditText) chat.getRootView().findViewById(R.id.lanvotec_chat_messagetext)).setText(text);
		click(chat.getRootView().findViewById(R.id.kt_send));
	}

	/** Waits until the list, scrolled to its end, shows a row with that text, and returns the row. */
	private static View rowOf(final ListView list, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scrolling to the end on every poll makes the list attach its newest rows, which
				// findText can then reach.
				list.setSelection(list.getCount() - 1);
				return findText(list, text) != null;
			}
		});
		View found = findText(list, text);
		assertNotNull(text, found);
		// Climbs from the matched text view to the list's direct child, the row that holds the
		// avatar, icons and menus the tests click.
		while (found.getParent() != list) {
			found = (View) found.getParent();
		}
		return found;
	}

	/** The chat's row with that text, once it shows. */
	private static View row(ChatController chat, String text) throws Exception {
		return rowOf((ListView) chat.getRootView().findViewById(R.id.lanvotec_chat_listview), text);
	}

	/** The player blocks (or unblocks) the user, through the chat's API with its own token. */
	private void blocks(User player, User user, boolean block) {
		LoginManager.loginUser = player;
		Outcome done = new Outcome();
		if (block) {
			ChatConnection.addToBlockList(user, player.userToken, done);
		} else {
			ChatConnection.removeFromBlockList(user.userId, player.userToken, done);
		}
		// ok() is read while the player is still the login user, before ann is put back.
		done.ok();
		LoginManager.loginUser = ann;
	}

	/** The player follows the other, through the account API. */
	private void follows(User player, User other) {
		LoginManager.loginUser = player;
		Outcome done = new Outcome();
		AccountApi.addFollow(Integer.parseInt(other.userId), done);
		done.ok();
		LoginManager.loginUser = ann;
	}

	/** The player posts a topic through the topic API and returns its id. */
	private long post(User player, String title) throws Exception {
		LoginManager.loginUser = player;
		Outcome created = new Outcome();
		// Empty image and id lists make a text-only topic; its text is Text of plus the title,
		// which the tests wait for on TopicPage.
		TopicApi.createTopic(title, "Text of " + title, 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		// The topic's id comes from the topic_id field of the creation answer.
		long id = ((JSONObject) created.ok()).getLong("topic_id");
		LoginManager.loginUser = ann;
		return id;
	}

	/** Opens the chat's add-media panel (its first toolbar button) and clicks its item. */
	private void addMedia(ChatController chat, int item) throws Exception {
		// The first toolbar tab opens the media grid; the tests use item 0 for the album and item
		// 1 for topics.
		click(chat.toolbarTabs.getItemView(0));
		GridView items = (GridView) waitForView(R.id.kt_container);
		click(items.getChildAt(item));
	}

	/** Shares the topic with that title from the tab of the chat's topic choice. */
	private void shareTopic(ChatController chat, int tab, final String title) throws Exception {
		addMedia(chat, 1);
		final TopicSelectPage select = awaitPage(TopicSelectPage.class);
		// Tab 0 lists recently viewed topics and tab 1 the player's own, as the tests use them.
		click(select.tabView.getItemView(tab));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(select.getRootView(), title) != null;
			}
		});
		clickText(select.getRootView(), title);
		awaitPage(ChatController.class);
	}

	/** Scrolls the chat to its top and pulls its list down, as a user asks for older messages. */
	private static void pullDown(ChatController chat) {
		ListView list = (ListView) chat.getRootView().findViewById(R.id.lanvotec_chat_listview);
		// Position 0 is selected and the looper idled first, so the gesture starts at the top of
		// the list.
		list.setSelection(0);
		idle();
		View pull = chat.getRefreshView();
		long now = SystemClock.uptimeMillis();
		// One gesture with a shared down time: down at y 10, moves to 200 and then 400, and up at
		// 400, a 390-pixel drag over 300 ms.
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 200, MotionEvent.ACTION_MOVE, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, 100, 400, 0));
		idle();
	}

	/** The player uploads a photo of one colour through the chat's API and sends it to ann. */
	private void sendsPhoto(Player player, int color) throws Exception {
		File file = File.createTempFile("photo", ".jpg");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// An 80 by 60 JPEG of one colour.
			out.write(GameWindow.jpeg(color, 80, 60));
		}
		KTChatMessage message = new KTChatMessage();
		MediaImage image = new MediaImage();
		image.path = file.getPath();
		message.media = image;
		LoginManager.loginUser = player.user;
		Outcome uploaded = new Outcome();
		// The upload runs as the player; its JSON answer is sent verbatim as the msg of a type 2
		// message.
		ChatConnection.uploadImage(message, uploaded);
		JSONObject json = (JSONObject) uploaded.ok();
		LoginManager.loginUser = ann;
		player.socket.send(new JSONObject().put("cmd", "msg").put("to_uid", ann.userId).put("type", 2)
				.put("msg", json.toString()).toString());
		player.await("msg_ret", null);
	}

	/** Whether an image view under root shows a bitmap of that colour. */
	private static boolean showsImage(View root, int color) {
		// A depth-first search that returns true at the first image view showing the colour.
		if (root instanceof ImageView && GameWindow.shows((ImageView) root, color)) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (showsImage(((ViewGroup) root).getChildAt(i), color)) {
					return true;
				}
			}
		}
		return false;
	}

	/** The ids the user blocked, as the stand-in's block list answers them. */
	private static String blockedBy(User user) throws Exception {
		Outcome list = new Outcome();
		ChatConnection.fetchBlockList(user.userToken, list);
		// A comma-separated string of ids, empty when nobody is blocked, as the tests assert.
		return ((JSONObject) list.ok()).getString("uids");
	}

	/** Answers the confirmation dialog that shows. */
	private static void confirm(boolean ok) {
		// The latest alert dialog's button is pressed, and the looper is idled so its action runs
		// before the test goes on.
		ShadowAlertDialog.getLatestAlertDialog().getButton(ok ? DialogInterface.BUTTON_POSITIVE
				: DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	/** Opens the chat's menu (its title bar's first button) and clicks the item. */
	private static void chatMenu(ChatController chat, String item) {
		click(((ViewGroup) chat.getTitleBar().findViewById(R.id.lanvotec_title_addbutton)).getChildAt(0));
		menuItem(item);
	}

	/** The title the chat's title bar shows. */
	private static String title(ChatController chat) {
		return ((TextView) chat.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_title)).getText().toString();
	}

	/** Waits until the chat's title bar shows the title. */
	private static void awaitTitle(final ChatController chat, final String title) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return title.equals(title(chat));
			}
		});
		assertEquals(title, title(chat));
	}

	/** Clicks the item of the menu that shows. */
	private static void menuItem(String title) {
		idle();
		// The popup is static, and a menu must be showing before an item is clicked.
		assertNotNull(PopupMenuHelper.popup);
		clickText(PopupMenuHelper.popup.getContentView(), title);
	}

	/** Opens the me tab's settings page. */
	private ProfileSettingsPage settings() throws Exception {
		ProfileController me = showTab(dialog, 4, ProfileController.class);
		final ListView list = (ListView) me.getRootView().findViewById(R.id.kt_list);
		final String title = me.getAppContext().getString(R.string.kt_setting);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Scrolls to the end on every poll, since the settings row may be below the rows
				// on screen.
				list.setSelection(list.getCount() - 1);
				return findText(list, title) != null;
			}
		});
		clickText(list, title);
		return awaitPage(ProfileSettingsPage.class);
	}

	/** Waits until the profile, loaded, says ann follows the player. */
	private static void awaitFollowing(final UserProfilePage profile) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				TextView follow = (TextView) profile.getRootView().findViewById(R.id.kt_follow);
				// Checks the literal text Following, not a string resource.
				return follow != null && "Following".equals(follow.getText().toString());
			}
		});
		assertEquals("Following", ((TextView) profile.getRootView().findViewById(R.id.kt_follow)).getText().toString());
	}

	@Test
	public void theListShowsEachConversationWithItsLastMessageAndDeletesOne() throws Exception {
		ConversationListPage list = chatTab();
		send(chatWith(bo), "hi bo");
		// Two backs close the chat and then the strangers page, returning to the list.
		pressBack(dialog);
		pressBack(dialog);
		send(chatWith(cy), "hi cy");
		pressBack(dialog);
		pressBack(dialog);
		list = awaitPage(ConversationListPage.class);
		bo.says("news from bo");
		View boRow = rowOf(list.conversationList, "news from bo");
		assertEquals("bo", ((TextView) boRow.findViewById(R.id.lanvotec_chat_list_nickname)).getText().toString());
		// One unread, since bo's news came after ann left his chat.
		assertEquals("1", ((TextView) boRow.findViewById(R.id.lanvotec_chat_list_unread_count)).getText().toString());
		View cyRow = rowOf(list.conversationList, "hi cy");
		assertEquals("cy", ((TextView) cyRow.findViewById(R.id.lanvotec_chat_list_nickname)).getText().toString());
		save(dialog, "chat_list");

		// deleting cy's conversation: cancelled first, then confirmed
		assertTrue(cyRow.findViewById(R.id.lanvotec_chat_list_layout).performLongClick());
		menuItem(list.getAppContext().getString(R.string.kt_delete_conversation));
		// A cancelled confirmation leaves the row in place.
		confirm(false);
		assertNotNull(findText(list.conversationList, "hi cy"));
		assertTrue(cyRow.findViewById(R.id.lanvotec_chat_list_layout).performLongClick());
		menuItem(list.getAppContext().getString(R.string.kt_delete_conversation));
		confirm(true);
		assertNull(findText(list.conversationList, "hi cy"));
		assertNotNull(findText(list.conversationList, "news from bo"));

		// choosing a friend to chat with leads to the friends tab
		click(list.getRootView().findViewById(R.id.lanvotec_chat_splashscreen_selectfriend_text));
		// Child 2 of the tab indicator selected means the friends tab.
		assertTrue(((ViewGroup) dialog.findViewById(R.id.lanvotec_tabpage_indicator_parentview)).getChildAt(2).isSelected());
	}

	@Test
	public void theChatPageShowsItsTitleMessagesFieldAndSendButton() throws Exception {
		chatTab();
		ChatController chat = chatWith(bo);
		// the reply button knows bo's id only: his name comes with his profile
		awaitTitle(chat, "bo");
		save(dialog, "chat_open");
		row(chat, "hello from bo");
		EditText field = (EditText) chat.getRootView().findViewById(R.id.lanvotec_chat_messagetext);
		assertTrue(field.isShown());
		field.setText("hi");
		assertTrue(chat.getRootView().findViewById(R.id.kt_send).isShown());
	}

	@Test
	public void textsReachTheOtherPlayerAndAnEmptyOrTooFastOneIsNotSent() throws Exception {
		chatTab();
		ChatController chat = chatWith(bo);
		send(chat, "hi bo");
		assertEquals(ann.userId, bo.await("msg_rec", "hi bo").getString("from_uid"));
		row(chat, "hi bo");
		// a second send within a second is refused
		EditText field = (EditText) chat.getRootView().findViewById(R.id.lanvotec_chat_messagetext);
		field.setText("again");
		// Clicked directly, without send's wait, so it falls within a second of the last send.
		click(chat.getRootView().findViewById(R.id.kt_send));
		assertEquals(chat.getAppContext().getString(R.string.kt_post_quickly), ShadowToast.getTextOfLatestToast());
		assertNull(bo.find("msg_rec", "again"));
		send(chat, "how are you");
		bo.await("msg_rec", "how are you");
		row(chat, "how are you");
		// blanks only: no send button
		field.setText("  ");
		// A blank-only text hides the send button.
		assertFalse(chat.getRootView().findViewById(R.id.kt_send).isShown());
		// nothing went to cy
		assertNull(cy.find("msg_rec", null));
		save(dialog, "chat_text");
	}

	@Test
	public void aPhotoPickedFromTheAlbumReachesTheOtherPlayer() throws Exception {
		chatTab();
		GameWindow.Photos.add("green.jpg", GREEN);
		GameWindow.Photos.add("blue.jpg", BLUE);
		ChatController chat = chatWith(bo);
		addMedia(chat, 0);
		final AlbumPage album = awaitPage(AlbumPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return album.gridView.getChildCount() == 2;
			}
		});
		// nothing chosen yet: the album's send button is off
		View sendButton = album.getTitleBar().findViewById(1000000);
		// The album's send button stays disabled until a photo is checked.
		assertFalse(sendButton.isEnabled());
		// the newest photo first
		album.gridView.getChildAt(0).findViewById(R.id.lanvotec_album_check).performClick();
		idle();
		assertTrue(sendButton.isEnabled());
		click(sendButton);
		awaitPage(ChatController.class);

		// bo gets the photo's address on the stand-in, which serves the blue photo
		JSONObject delivered = bo.await("msg_rec", null);
		assertEquals(2, delivered.getInt("type"));
		JSONObject image = new JSONObject(delivered.getString("msg"));
		// The url from the message is fetched and the image decoded to check its colour.
		Bitmap received = BitmapFactory.decodeStream(new URL(image.getString("url")).openStream());
		int centre = received.getPixel(received.getWidth() / 2, received.getHeight() / 2);
		assertTrue(Color.blue(centre) > 200 && Color.red(centre) < 50 && Color.green(centre) < 50);
		final ListView list = (ListView) chat.getRootView().findViewById(R.id.lanvotec_chat_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.setSelection(list.getCount() - 1);
				View last = list.getChildAt(list.getChildCount() - 1);
				// Ann sent the photo, so her own message image view holds it.
				return last != null && GameWindow.shows((ImageView) last.findViewById(R.id.lanvotec_chat_me_msg_imageview), BLUE);
			}
		});
		save(dialog, "chat_photo");
		View last = list.getChildAt(list.getChildCount() - 1);
		assertTrue(GameWindow.shows((ImageView) last.findViewById(R.id.lanvotec_chat_me_msg_imageview), BLUE));
	}

	@Test
	public void aTopicViewedOrPostedIsSentAsACard() throws Exception {
		chatTab();
		// Both topics are posted through the API before the window lists them.
		long fleet = post(bo.user, "Fleet tactics");
		long harbour = post(ann, "Harbour watch");
		// ann views bo's topic: it is among her recent topics
		showTab(dialog, 1, CommunityTopicListPage.class);
		final View topics = waitForView(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(topics, "Fleet tactics") != null;
			}
		});
		clickText(topics, "Fleet tactics");
		final TopicPage topic = awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(topic.getRootView(), "Text of Fleet tactics") != null;
			}
		});
		// Viewing the topic page puts it among ann's recent topics before the chat tab is opened
		// again.
		showTab(dialog, 3, ConversationListPage.class);
		ChatController chat = chatWith(bo);

		shareTopic(chat, 0, "Fleet tactics");
		JSONObject delivered = bo.await("msg_rec", null);
		// A type 10 card whose target is the topic's id as a string.
		assertEquals(10, delivered.getInt("type"));
		JSONObject card = new JSONObject(delivered.getString("msg"));
		assertEquals("Fleet tactics", card.getString("title"));
		assertEquals(String.valueOf(fleet), card.getString("target"));
		row(chat, "Fleet tactics");

		// ann's own topic, from the my-topics tab
		shareTopic(chat, 1, "Harbour watch");
		card = new JSONObject(bo.await("msg_rec", null).getString("msg"));
		assertEquals("Harbour watch", card.getString("title"));
		assertEquals(String.valueOf(harbour), card.getString("target"));
		row(chat, "Harbour watch");
		save(dialog, "chat_topics");
	}

	@Test
	public void aReopenedChatShowsItsNewestMessagesAndOlderOnesWhenPulled() throws Exception {
		ConversationListPage list = chatTab();
		send(chatWith(bo), "hi bo");
		pressBack(dialog);
		pressBack(dialog);
		list = awaitPage(ConversationListPage.class);
		// Bo's conversation grows to 23: the greeting, ann's answer and 21 news messages.
		for (int i = 1; i <= 21; i++) {
			bo.says("news " + i);
		}
		cy.says("cy here");
		click(rowOf(list.conversationList, "news 21").findViewById(R.id.lanvotec_chat_list_layout));
		final ChatController chat = awaitPage(ChatController.class);
		// the newest page of 20, oldest first: bo's first message and ann's answer are older
		row(chat, "news 21");
		final ListView messages = (ListView) chat.getRootView().findViewById(R.id.lanvotec_chat_listview);
		// The newest 20 are news 2 to news 21; news 1, hi bo and the greeting are older.
		assertEquals(20, messages.getCount());
		messages.setSelection(0);
		idle();
		assertNotNull(findText(messages, "news 2"));
		assertNull(findText(messages, "hi bo"));

		pullDown(chat);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Pulling loads the 3 older messages; cy's message belongs to another conversation
				// and never appears.
				return messages.getCount() == 23;
			}
		});
		// bo's 22 and ann's answer: nothing of cy's
		assertEquals(23, messages.getCount());
		messages.setSelection(0);
		idle();
		assertNotNull(findText(messages, "hello from bo"));
		assertNotNull(findText(messages, "hi bo"));
	}

	@Test
	public void aMessagesImageCardAndAvatarOpenThePreviewTheTopicAndTheProfile() throws Exception {
		chatTab();
		long fleet = post(bo.user, "Fleet tactics");
		ChatController chat = chatWith(bo);
		sendsPhoto(bo, BLUE);
		JSONObject card = new JSONObject().put("title", "Fleet tactics").put("content", "Text of Fleet tactics")
				.put("deeplink", "topic").put("target", String.valueOf(fleet));
		bo.socket.send(new JSONObject().put("cmd", "msg").put("to_uid", ann.userId).put("type", 10)
				.put("msg", card.toString()).toString());
		View cardRow = row(chat, "Fleet tactics");

		click(cardRow.findViewById(R.id.lanvotec_chat_other_deeplink_layout));
		final TopicPage topic = awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(topic.getRootView(), "Text of Fleet tactics") != null;
			}
		});
		pressBack(dialog);
		chat = awaitPage(ChatController.class);

		final ListView list = (ListView) chat.getRootView().findViewById(R.id.lanvotec_chat_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				list.setSelection(list.getCount() - 1);
				return showsImage(list, BLUE);
			}
		});
		View photo = null;
		// Scans the visible rows and keeps the last image view of bo's messages that shows blue.
		for (int i = 0; i < list.getChildCount(); i++) {
			ImageView image = (ImageView) list.getChildAt(i).findViewById(R.id.lanvotec_chat_other_msg_imageview);
			if (image != null && GameWindow.shows(image, BLUE)) {
				photo = image;
			}
		}
		assertNotNull(photo);
		click(photo);
		Dialog preview = ShadowDialog.getLatestDialog();
		// The preview opens as a dialog of its own, on top of the window's.
		assertTrue(preview != dialog && preview.isShowing());
		final View previewScreen = preview.getWindow().getDecorView();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return showsImage(previewScreen, BLUE);
			}
		});
		assertTrue(showsImage(previewScreen, BLUE));
		pressBack(preview);
		assertFalse(preview.isShowing());

		// The avatar in bo's greeting row opens his profile.
		click(row(chat, "hello from bo").findViewById(R.id.kt_item_avatar));
		final UserProfilePage profile = awaitPage(UserProfilePage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(profile.getRootView(), "bo") != null;
			}
		});
		assertNotNull(findText(profile.getRootView(), "bo"));
	}

	@Test
	public void blockingFromTheChatsMenuRefusesThePlayersMessagesUntilUnblocked() throws Exception {
		chatTab();
		final ChatController chat = chatWith(bo);
		String block = chat.getAppContext().getString(R.string.kt_block_chat);
		chatMenu(chat, block);
		confirm(false);
		// An empty list: the cancelled confirmation blocked nobody.
		assertEquals("", blockedBy(ann));
		chatMenu(chat, block);
		confirm(true);
		awaitTitle(chat, "bo (blocked)");
		assertEquals(bo.user.userId, blockedBy(ann));
		// A blocked sender's msg_ret carries msg_code 805, while cy's carries code 0.
		assertEquals(805, bo.says("let me in").getInt("msg_code"));
		// cy is not blocked
		assertEquals(0, cy.says("hi from cy").getInt("code"));

		chatMenu(chat, chat.getAppContext().getString(R.string.kt_unblock));
		confirm(true);
		awaitTitle(chat, "bo");
		assertEquals(0, bo.says("thanks").getInt("code"));
		row(chat, "thanks");
		// The message refused while bo was blocked never shows, even after the unblock.
		assertNull(findText(chat.getRootView(), "let me in"));
	}

	@Test
	public void theBlockedPlayersListUnblocksOne() throws Exception {
		chatTab();
		// Both players are blocked through the API before the page loads, so the list shows both.
		blocks(ann, bo.user, true);
		blocks(ann, cy.user, true);
		ProfileSettingsPage settings = settings();
		click(settings.getRootView().findViewById(R.id.lanvotec_profile_setting_privacy_linearlayout));
		final BlockedUsersPage blocked = awaitPage(BlockedUsersPage.class);
		final ListView list = (ListView) blocked.getRootView().findViewById(R.id.lanvotec_chat_blocked_users_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(list, "bo") != null && findText(list, "cy") != null;
			}
		});
		save(dialog, "chat_blocked");
		View boRow = rowOf(list, "bo");
		click(boRow.findViewById(R.id.lanvotec_chat_blocked_user_unblock));
		confirm(false);
		// Still both ids, in blocking order, after the cancelled unblock.
		assertEquals(bo.user.userId + "," + cy.user.userId, blockedBy(ann));
		click(boRow.findViewById(R.id.lanvotec_chat_blocked_user_unblock));
		confirm(true);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(list, "bo") == null;
			}
		});
		assertNotNull(findText(list, "cy"));
		assertEquals(cy.user.userId, blockedBy(ann));
		assertEquals(0, bo.says("free again").getInt("code"));
		// Cy is still refused with 805.
		assertEquals(805, cy.says("still blocked").getInt("msg_code"));
	}

	@Test
	public void aMessagesMenuCopiesDeletesAndReportsIt() throws Exception {
		chatTab();
		final ChatController chat = chatWith(bo);
		send(chat, "hi bo");
		bo.says("spam spam");
		Context context = chat.getAppContext();
		assertTrue(row(chat, "spam spam").findViewById(R.id.lanvotec_chat_other_msg_box_text).performLongClick());
		menuItem(context.getString(R.string.lanvotec_menuitem_chatitems_copy));
		// The copy item puts the message's text on the clipboard.
		assertEquals("spam spam", ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		// ann's own message: no report, and deleted
		assertTrue(row(chat, "hi bo").findViewById(R.id.lanvotec_chat_me_msg_box_text).performLongClick());
		idle();
		// Ann's own message has no report item in its menu.
		assertNull(findText(PopupMenuHelper.popup.getContentView(), context.getString(R.string.kt_report_content)));
		menuItem(context.getString(R.string.kt_delete));
		assertNull(findText(chat.getRootView(), "hi bo"));

		assertTrue(row(chat, "spam spam").findViewById(R.id.lanvotec_chat_other_msg_box_text).performLongClick());
		menuItem(context.getString(R.string.kt_report_content));
		ReportSelectionHolder report = awaitPage(ReportSelectionHolder.class);
		// no reason chosen: the report button is off
		View reportButton = report.getRootView().findViewById(R.id.lanvotec_topic_reportbutton);
		assertFalse(reportButton.isEnabled());
		clickText(report.getRootView(), "Abuse");
		assertTrue(reportButton.isEnabled());
		click(reportButton);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !server.chat().reports.isEmpty();
			}
		});
		Map<String, String> sent = server.chat().reports.get(0);
		assertEquals("abuse", sent.get("rtype"));
		// The report carries the chosen reason in lower case and the message's text.
		assertTrue(sent.get("contents"), sent.get("contents").contains("spam spam"));
		TopicReportResultPage done = awaitPage(TopicReportResultPage.class);
		click(done.getRootView().findViewById(R.id.lanvotec_report_complete));
		awaitPage(ChatController.class);

		// reported once only
		assertTrue(row(chat, "spam spam").findViewById(R.id.lanvotec_chat_other_msg_box_text).performLongClick());
		menuItem(context.getString(R.string.kt_report_content));
		// A second report is refused with a toast, and the server's count stays at 1.
		assertEquals(context.getString(R.string.kt_have_reported), ShadowToast.getTextOfLatestToast());
		assertEquals(1, server.chat().reports.size());
	}

	@Test
	public void aMessageRefusedAsBlockedSaysSoAndIsSentAgainFromItsMenu() throws Exception {
		chatTab();
		ChatController chat = chatWith(bo);
		// Bo blocks ann, so her next message is refused and shows the resend marker.
		blocks(bo.user, ann, true);
		send(chat, "are you there");
		View row = row(chat, "are you there");
		final View again = row.findViewById(R.id.lanvotec_chat_me_msg_again);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return again.isShown();
			}
		});
		assertEquals(chat.getAppContext().getString(R.string.kt_tip_message_blocked), ShadowToast.getTextOfLatestToast());
		assertNull(bo.find("msg_rec", "are you there"));

		blocks(bo.user, ann, false);
		// After bo unblocks, the resend item of the marker's menu delivers the same text.
		click(again);
		menuItem(chat.getAppContext().getString(R.string.kt_resend));
		assertEquals(ann.userId, bo.await("msg_rec", "are you there").getString("from_uid"));
		row = row(chat, "are you there");
		assertFalse(row.findViewById(R.id.lanvotec_chat_me_msg_again).isShown());
	}

	@Test
	public void theStrangersPageListsWhoWroteOpensTheirProfileDeletesAndAnswers() throws Exception {
		chatTab();
		bo.says("first from bo");
		cy.says("first from cy");
		bo.says("second from bo");
		cy.says("second from cy");
		// the strangers row: the newest message and the unread count
		View strangers = strangersRow();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(dialog.getWindow().getDecorView(), "second from cy") != null;
			}
		});
		// Four unread messages from two strangers.
		assertEquals("4", ((TextView) dialog.findViewById(R.id.lanvotec_chat_stranger_unread_count)).getText().toString());
		click(strangers);
		final StrangerConversationPage page = awaitPage(StrangerConversationPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(page.listView2) != null && ItemAdapter.from(page.listView2).getCount() == 4
						&& page.listView2.getChildCount() >= 4;
			}
		});
		// newest first
		assertNotNull(findText(page.listView2.getChildAt(0), "second from cy"));
		assertNotNull(findText(page.listView2.getChildAt(3), "first from bo"));
		save(dialog, "chat_strangers");

		// bo's avatar opens his profile
		click(page.listView2.getChildAt(1).findViewById(R.id.kt_item_avatar));
		final UserProfilePage profile = awaitPage(UserProfilePage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(profile.getRootView(), "bo") != null;
			}
		});
		pressBack(dialog);
		awaitPage(StrangerConversationPage.class);

		// the menu of a stranger's message: no copy; delete removes it
		Context context = page.getAppContext();
		assertTrue(page.listView2.getChildAt(1).findViewById(R.id.lanvotec_chat_stranger_layout).performLongClick());
		idle();
		assertNull(findText(PopupMenuHelper.popup.getContentView(), context.getString(R.string.lanvotec_menuitem_chatitems_copy)));
		assertNotNull(findText(PopupMenuHelper.popup.getContentView(), context.getString(R.string.kt_report_content)));
		menuItem(context.getString(R.string.kt_delete));
		// Deleting child 1 removes bo's second message and leaves three.
		assertEquals(3, ItemAdapter.from(page.listView2).getCount());
		assertNull(findText(page.listView2, "second from bo"));

		// cy's reply button opens the chat with cy, whose answer reaches cy
		click(page.listView2.getChildAt(0).findViewById(R.id.lanvotec_chat_stranger_icon));
		ChatController chat = awaitPage(ChatController.class);
		awaitTitle(chat, "cy");
		send(chat, "hello cy");
		assertEquals(ann.userId, cy.await("msg_rec", "hello cy").getString("from_uid"));
		assertNull(bo.find("msg_rec", "hello cy"));
	}

	@Test
	public void withBlockChatOnOnlyMutualFollowersMayWrite() throws Exception {
		chatTab();
		// bo and cy take messages from mutual followers only: ann's answer to bo is refused
		for (Player player : new Player[] { bo, cy }) {
			LoginManager.loginUser = player.user;
			// Each player sets chatPermissions to 1 on its own profile, as its own login user.
			player.user.chatPermissions = 1;
			Outcome changed = new Outcome();
			AccountApi.modifyProfile(player.user, null, null, changed);
			changed.ok();
		}
		LoginManager.loginUser = ann;
		ChatController chat = chatWith(bo);
		send(chat, "hi bo");
		final View again = row(chat, "hi bo").findViewById(R.id.lanvotec_chat_me_msg_again);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return again.isShown();
			}
		});
		assertEquals(chat.getAppContext().getString(R.string.kt_cannot_message_unless), ShadowToast.getTextOfLatestToast());
		assertNull(bo.find("msg_rec", "hi bo"));

		// ann turns block-chat on in her settings: cy, whom she does not follow, is refused
		ProfileSettingsPage settings = settings();
		CheckBox blockChat = (CheckBox) settings.getRootView().findViewById(R.id.lanvotec_profile_setting_block_chat);
		assertTrue(blockChat.isShown());
		// a check box takes its click itself, with no click listener
		blockChat.performClick();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				return Accounts.user(ann.userId).getInt("chat_permissions") == 1;
			}
		});
		// Cy's message is refused with msg_code 401 while the two do not follow each other.
		assertEquals(401, cy.says("hello ann").getInt("msg_code"));
		// once they follow each other, cy's message goes through
		follows(ann, cy.user);
		follows(cy.user, ann);
		assertEquals(0, cy.says("hello again").getInt("code"));

		// with bo too: the chat button of each one's profile, opened from the me tab's list of the
		// players ann follows, opens a chat that reaches them
		follows(ann, bo.user);
		follows(bo.user, ann);
		pressBack(dialog);
		ListView following = FollowsTest.following(awaitPage(ProfileController.class), 2);
		for (Player player : new Player[] { bo, cy }) {
			clickText(following, player.user.nickname);
			awaitFollowing(awaitPage(UserProfilePage.class));
			// The quick action on the followed player's profile opens the chat with them.
			click(dialog.findViewById(R.id.kt_quick_action));
			send(awaitPage(ChatController.class), "hi again");
			assertEquals(ann.userId, player.await("msg_rec", "hi again").getString("from_uid"));
			// Two backs close the chat and the profile, returning to the following list for the
			// next player.
			pressBack(dialog);
			pressBack(dialog);
		}
	}
}
