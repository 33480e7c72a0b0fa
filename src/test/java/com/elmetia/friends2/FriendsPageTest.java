/*
 * Exercises the friends pages of the community window end to end against a local SdkServer.
 * Players are registered and logged in one at a time through LoginManager.loginUser, the window is
 * opened and driven through its tabs, lists and buttons with the GameWindow helpers, and the
 * server's friend state is checked through Friends. Helpers at the end either call the SDK's APIs
 * directly to set up requests, friendships and topics, or reopen the window as another player. The
 * Lua bridge listener and FriendEventListener.pendingFlags are static and are cleared in tearDown.
 */
package com.elmetia.friends2;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.currentPage;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.idle;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.login.LoginLandingPage;
import com.elmetia.account.login.UsernameLoginPage;
import com.elmetia.core.Badges;
import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.page.PopupMenuHelper;
import com.elmetia.friends.FriendEventListener;
import com.elmetia.friends.api.FriendApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.FriendRequest;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CommunityTopicListPage;
import com.elmetia.topic.TopicApi;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.BMGWrapper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Friends;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsPageTest {
	private SdkServer server;
	/**
	 * Set only by the test that watches the game's Lua calls; it is removed in tearDown.
	 */
	private Cocos2dxLuaJavaBridge.LuaListener bridge;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		Cocos2dxLuaJavaBridge.removeListener(bridge);
		GameWindow.reset();
		// Cleared so that a friend change from one test is not reported when a later test closes
		// the window.
		FriendEventListener.pendingFlags = 0;
		server.stop();
	}

	/** Waits until the list shows the given number of rows. */
	private static void rows(final ListView list, final int count) throws Exception {
		// The adapter may be set or replaced after loading, so both its presence and its count are
		// polled.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() == count;
			}
		});
		assertEquals(count, ItemAdapter.from(list).getCount());
	}

	@Test
	public void aFriendRequestSentIsListedForTheOtherPlayerAndItsAcceptMakesBothFriends() throws Exception {
		startGame();
		User bo = register("bo");
		register("cy");
		User ann = register("ann");
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		// With no friends and no requests, tab 2 opens on FriendsWelcomePage.
		showTab(dialog, 2, FriendsWelcomePage.class);
		clickText(dialog.getWindow().getDecorView(), "Add friends");
		AddFriendsPanel add = awaitPage(AddFriendsPanel.class);
		ListView players = (ListView) dialog.findViewById(R.id.lanvotec_players_listview);
		// The add-friends list shows the two other players, not the one logged in.
		rows(players, 2);
		// Selecting bo and then pressing the add action sends the request; afterwards his row
		// reads Invited.
		clickText(players, "bo");
		click(dialog.findViewById(R.id.lanvotec_add_friends_action));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(players, "Invited") != null;
			}
		});
		assertNotNull(findText(players, "Invited"));

		// bo, at his next opening of the window, sees the request on the users tab and accepts it
		dialog = reopenAs(bo);
		requestsTab(dialog);
		click(dialog.findViewById(R.id.lanvotec_friendspage_friends_request_view));
		awaitPage(FriendRequestsPage.class);
		ListView requests = (ListView) dialog.findViewById(R.id.lanvotec_friendrequest_listview);
		rows(requests, 1);
		assertNotNull(findText(requests, "ann"));
		click(requests.getChildAt(0).findViewById(R.id.lanvotec_friends_repuest_agree));
		// the last request answered, the requests page closes
		awaitPage(FriendsPage.class);
		// Friends.of reads the server's own friend lists, so this checks that the accept reached
		// the server and not just the page.
		assertEquals(Arrays.asList(ann.userId), Friends.of(server).friends(bo.userId));
		// the users tab shown again lists the new friend
		showTab(dialog, 1, CommunityTopicListPage.class);
		// Switching to tab 1 and back makes tab 2 show the friends list, now with one friend.
		ListView friends = friendsTab(dialog, 1).listView;
		assertNotNull(findText(friends, "ann"));

		// The friendship holds from both sides: ann's list now shows bo.
		dialog = reopenAs(ann);
		friends = friendsTab(dialog, 1).listView;
		assertNotNull(findText(friends, "bo"));
	}

	@Test
	public void theFriendUpdatesListWhatFriendsPostedNewestFirst() throws Exception {
		startGame();
		User bo = register("bo");
		User cy = register("cy");
		User ann = register("ann");
		befriend(ann, bo);
		// Only bo is ann's friend, so cy's topic must not appear in her friend updates.
		long first = post(bo, "Harbour raid");
		post(cy, "Not a friend's");
		LoginManager.loginUser = ann;
		Outcome reply = new Outcome();
		// Both replies go to bo's topic, first ann's and then bo's own; ok returns each result
		// before the next step.
		TopicApi.createReply("Well played", new ArrayList<byte[]>(), first, reply);
		reply.ok();
		LoginManager.loginUser = bo;
		reply = new Outcome();
		TopicApi.createReply("Thanks", new ArrayList<byte[]>(), first, reply);
		reply.ok();

		LoginManager.loginUser = ann;
		Dialog dialog = open();
		FriendsPage friends = friendsTab(dialog, 1);
		clickText(friends.getRootView(), "Friend updates");
		FriendUpdatesPage updates = awaitPage(FriendUpdatesPage.class);
		// The adapter counts two items, bo's reply and bo's topic, while child 0 is not an item
		// row, so the newer reply sits at child 1 and the topic at child 2.
		rows(updates.listView, 2);
		View reply0 = updates.listView.getChildAt(1);
		assertEquals("bo", ((TextView) reply0.findViewById(R.id.lanvotec_topic_item_creator_name)).getText().toString());
		assertNotNull(findText(reply0, "Thanks"));
		assertNotNull(findText(updates.listView.getChildAt(2), "Harbour raid"));
	}

	@Test
	public void aRequestIsDeniedFromItsMenuAndTheRestAllAtOnce() throws Exception {
		startGame();
		User bo = register("bo");
		User cy = register("cy");
		User ann = register("ann");
		// ann asks first and cy second, so cy's request is the newest.
		ask(ann, bo);
		ask(cy, bo);
		// Opens the window logged out, so that the login happens from the friends tab.
		LoginManager.loginUser = null;
		Dialog dialog = open();
		// bo logs in from the users tab: its dot tells of his requests, which it lists
		FriendsLoginPage login = showTab(dialog, 2, FriendsLoginPage.class);
		// The login page's action leads to the landing page, whose login button leads to the
		// username form.
		click(login.getRootView().findViewById(R.id.kt_action));
		click(awaitPage(LoginLandingPage.class).getRootView().findViewById(R.id.lanvotec_login_landing_login));
		View form = awaitPage(UsernameLoginPage.class).getRootView();
		((TextView) form.findViewById(R.id.lanvotec_usernamelogin_username)).setText("bo");
		((TextView) form.findViewById(R.id.lanvotec_usernamelogin_password)).setText("secret1");
		click(form.findViewById(R.id.lanvotec_usernamelogin_login));
		// The dot on tab 2 must be visible, and the tab must have settled on one of its two
		// friends pages.
		final View dot = GameWindow.tabDot(dialog, 2);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dot.getVisibility() == View.VISIBLE
						&& (currentPage() instanceof FriendsPage || currentPage() instanceof FriendsWelcomePage);
			}
		});
		// shown again, as the tab may have chosen its page before the answer about the requests came
		showTab(dialog, 1, CommunityTopicListPage.class);
		showTab(dialog, 2, FriendsPage.class);
		click(dialog.findViewById(R.id.lanvotec_friendspage_friends_request_view));
		FriendRequestsPage page = awaitPage(FriendRequestsPage.class);
		rows(page.listView, 2);
		// the newest request first: cy's; its menu's delete denies it
		assertNotNull(findText(page.listView.getChildAt(0), "cy"));
		// A long click opens the row's popup menu; its first row is built with getView from the
		// menu's adapter and clicked directly.
		page.listView.getChildAt(0).performLongClick();
		ListView menu = (ListView) PopupMenuHelper.popup.getContentView().findViewById(R.id.kt_menu_items);
		click(menu.getAdapter().getView(0, null, menu));
		rows(page.listView, 1);
		assertNotNull(findText(page.listView, "ann"));
		// The server keeps only ann's request, so the denial reached it.
		assertEquals(Arrays.asList(ann.userId), Friends.of(server).requestsTo(bo.userId));

		// the title bar's delete, confirmed, denies the others and closes the page
		ViewGroup buttons = (ViewGroup) page.getTitleBar().findViewById(R.id.lanvotec_title_addbutton);
		click(buttons.getChildAt(0));
		// The confirmation is the latest dialog, and clicking its Delete text confirms.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Delete");
		awaitPage(FriendsPage.class);
		assertTrue(Friends.of(server).requestsTo(bo.userId).isEmpty());
		// Denying requests creates no friendships.
		assertTrue(Friends.of(server).friends(bo.userId).isEmpty());
	}

	@Test
	public void theAddFriendsSearchFindsPlayersByNameAndAnEmptyKeywordSearchesNothing() throws Exception {
		startGame();
		register("bo");
		register("cy");
		register("carl");
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		showTab(dialog, 2, FriendsWelcomePage.class);
		clickText(dialog.getWindow().getDecorView(), "Add friends");
		AddFriendsPanel page = awaitPage(AddFriendsPanel.class);
		rows(page.listView, 3);
		View titleBar = page.getTitleBar();
		click(titleBar.findViewById(516));
		EditText search = (EditText) titleBar.findViewById(R.id.lanvotec_simpletitlebar_search);
		// A keyword of only spaces starts no search: searching stays false and the list keeps all
		// three players.
		search.setText("  ");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		idle();
		assertFalse(page.searching);
		assertEquals(3, ItemAdapter.from(page.listView).getCount());

		// The keyword is sent to the server unchanged as keyword, and the server returns cy and
		// carl but not bo.
		search.setText("C");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		rows(page.listView, 2);
		assertNotNull(findText(page.listView, "cy"));
		assertNotNull(findText(page.listView, "carl"));
		assertEquals("C", server.calls().get(server.calls().size() - 1).param("keyword"));
	}

	@Test
	public void theWelcomePagesPlayersButtonShowsEveryPlayerWithTheMostFollowedOnTop() throws Exception {
		startGame();
		User bo = register("bo");
		User cy = register("cy");
		User ann = register("ann");
		LoginManager.loginUser = ann;
		Outcome follow = new Outcome();
		// ann follows cy, which makes cy the most followed player.
		AccountApi.addFollow(Integer.parseInt(cy.userId), follow);
		follow.ok();
		Dialog dialog = open();
		FriendsWelcomePage welcome = showTab(dialog, 2, FriendsWelcomePage.class);
		// The welcome page's left title button opens AllPlayersPage.
		click(welcome.getRootView().findViewById(R.id.lanvotec_simpletitlebar_left));
		final AllPlayersPage players = awaitPage(AllPlayersPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the top list's adapter and for three cells in the grid.
				return ItemAdapter.from(players.topFiveView) != null && players.gridView.getChildCount() == 3;
			}
		});
		assertEquals(3, ItemAdapter.from(players.gridView).getCount());
		// the most followed first
		assertEquals(cy.userId, ((User) ItemAdapter.from(players.topFiveView).getItem(0).getData()).userId);
		// The grid starts with bo, not cy, so only the top list is ordered by follows.
		assertEquals(bo.userId, ((User) ItemAdapter.from(players.gridView).getItem(0).getData()).userId);
	}

	@Test
	public void aFriendAcceptedTellsTheGameOnceWhenTheWindowCloses() throws Exception {
		final List<String> lua = new ArrayList<String>();
		// Records the name of every global Lua function the SDK calls; calls by function id are
		// ignored.
		bridge = new Cocos2dxLuaJavaBridge.LuaListener() {
			@Override
			public void onLuaCall(int luaFunctionId, String value) {
			}

			@Override
			public void onLuaGlobalCall(String luaFunctionName, String value) {
				lua.add(luaFunctionName);
			}
		};
		Cocos2dxLuaJavaBridge.addListener(bridge);
		startGame();
		User bo = register("bo");
		ask(register("ann"), bo);
		Dialog dialog = reopenAs(bo);
		// a window closed with no change of friends tells nothing
		BMGWrapper.dismissElmeTia();
		idle();
		// Closing a window with no friend change made in it calls nothing on the game.
		assertTrue(lua.isEmpty());

		dialog = reopenAs(bo);
		requestsTab(dialog);
		click(dialog.findViewById(R.id.lanvotec_friendspage_friends_request_view));
		FriendRequestsPage page = awaitPage(FriendRequestsPage.class);
		rows(page.listView, 1);
		click(page.listView.getChildAt(0).findViewById(R.id.lanvotec_friends_repuest_agree));
		awaitPage(FriendsPage.class);
		// Accepting alone tells the game nothing while the window is still open.
		assertTrue(lua.isEmpty());
		BMGWrapper.dismissElmeTia();
		idle();
		// Closing the window then calls onCommunityFriendsChanged exactly once.
		assertEquals(Arrays.asList("onCommunityFriendsChanged"), lua);

		reopenAs(bo);
		BMGWrapper.dismissElmeTia();
		idle();
		// A later close with no new change adds no call, so the pending change was cleared once it
		// was reported.
		assertEquals(1, lua.size());
	}

	/** The player asks another to be friends, through the SDK's friend API. */
	private static void ask(User from, User to) {
		// Each helper switches LoginManager.loginUser and leaves the last player logged in, so the
		// caller must set it again.
		LoginManager.loginUser = from;
		Outcome sent = new Outcome();
		FriendApi.requestFriendship(to.userId, sent);
		sent.ok();
	}

	/** Makes the two players friends through the SDK's friend API: a request and its accept. */
	private static void befriend(User from, User to) {
		ask(from, to);
		LoginManager.loginUser = to;
		Outcome requests = new Outcome();
		FriendApi.listFriendRequests(0, 20, 0, requests);
		// Takes the first request listed for the receiver, which is the one just sent when the
		// receiver has no others.
		FriendRequest request = (FriendRequest) ((ListResponseSpec) requests.ok()).getItems().get(0);
		Outcome accepted = new Outcome();
		FriendApi.acceptFriendship(request.requestId, accepted);
		accepted.ok();
	}

	/** The player posts a topic through the SDK's API; returns its id. */
	private static long post(User player, String title) throws Exception {
		LoginManager.loginUser = player;
		Outcome created = new Outcome();
		TopicApi.createTopic(title, "Text of " + title, 0, new ArrayList<byte[]>(), new ArrayList<Integer>(), created);
		// The created topic's id comes back under topic_id.
		return ((JSONObject) created.ok()).getLong("topic_id");
	}

	/**
	 * Shows the users tab of a player without friends once the window has found the player's
	 * friend requests (badge 4): the friends list, with its requests row.
	 */
	private static void requestsTab(Dialog dialog) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Badges.hasBadge(4);
			}
		});
		showTab(dialog, 2, FriendsPage.class);
	}

	/** Shows the users tab and waits for the friends list with that many friends. */
	private static FriendsPage friendsTab(Dialog dialog, final int count) throws Exception {
		showTab(dialog, 2, FriendsPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The page's listView may still be null while the page is being built, so it is
				// checked before its adapter.
				ListView list = ((FriendsPage) currentPage()).listView;
				return list != null && ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() == count;
			}
		});
		FriendsPage page = (FriendsPage) currentPage();
		assertEquals(count, ItemAdapter.from(page.listView).getCount());
		return page;
	}

	/** Closes the window and opens it again for another player. */
	private static Dialog reopenAs(User player) {
		// Idling after the dismissal lets the window finish closing before it is opened again.
		BMGWrapper.dismissElmeTia();
		idle();
		LoginManager.loginUser = player;
		return open();
	}
}
