/*
 * Drives the topics tab's search through the game dialog under Robolectric, against an SdkServer
 * started in setUp for each test. Helpers open the search page from the topics list's title bar,
 * type into its search box and wait for result rows. Each test seeds posts and players on the
 * server, opens the dialog logged in or out, and then checks what the pages show and which calls
 * reached the server.
 */
package com.elmetia.social.action;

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
import static com.elmetia.social.action.TopicListsTest.rows;
import static com.elmetia.social.action.TopicPageTest.awaitTopic;
import static com.elmetia.social.action.TopicPageTest.menu;
import static com.elmetia.social.action.TopicPageTest.post;
import static com.elmetia.social.action.TopicPageTest.waitForText;
import static com.elmetia.social.action.TopicPageTest.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.page.SearchTabPage;
import com.elmetia.friends2.InfluencersPage2;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.profile.settings.UserProfilePage;
import com.elmetia.sdk.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.Accounts;
import standin.SdkServer;

/**
 * The search page of the topics tab: topics, players, hot keywords, recent searches and
 * suggestions.
 */
@RunWith(RobolectricTestRunner.class)
public class TopicSearchTest {
	/**
	 * Assigned anew in every setUp; searches() counts the calls it has recorded.
	 */
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		TopicPageTest.reset(server);
	}

	/** Opens the search from the topics tab's title bar. */
	static SearchTabPage search(Dialog dialog) throws Exception {
		// Tab 1 is the topics list, and the search button is the second child of the title bar's
		// add-button group, so a change to that layout breaks this lookup.
		CommunityTopicListPage topics = showTab(dialog, 1, CommunityTopicListPage.class);
		click(((ViewGroup) topics.getTitleBar()
				.findViewById(R.id.lanvotec_title_addbutton)).getChildAt(1));
		return awaitPage(SearchTabPage.class);
	}

	/** Types the text into the search box and presses the keyboard's search key. */
	static void type(SearchTabPage page, String text, boolean search) {
		EditText box = (EditText) page.getTitleBar().findViewById(R.id.lanvotec_simpletitlebar_search);
		box.setText(text);
		// idle() runs the main looper so that listeners reacting to the new text, such as the
		// suggestion popup in the third test, fire before the caller goes on.
		idle();
		if (search) {
			// Fakes the keyboard's search key; with search false only the text changes, which is
			// how the suggestion test types without running a search.
			box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
			idle();
		}
	}

	/** The topics that the search results page shows, once it shows that many. */
	static ListView results(int count) throws Exception {
		// Waits until the results page is current and then until its list holds count rows, so
		// callers pass the exact number of matches they expect.
		TopicSearchPage2 results = awaitPage(TopicSearchPage2.class);
		return rows(results.listView, count);
	}

	/** The topic searches the stand-in received. */
	private int searches() {
		// Counts requests to the topic search path, which is how the first test proves that a
		// blank query never reached the server.
		return server.calls("game/topic/search").size();
	}

	@Test
	public void topicsAreFoundByAWordOfTheirTitleOrTextAndABlankSearchIsNotSent() throws Exception {
		startGame();
		User bo = register("bo");
		post(bo, "Red ship", null);
		post(bo, "Blue boat", null);
		post(bo, "Red boat", null);
		LoginManager.loginUser = null;
		Dialog dialog = open();
		SearchTabPage search = search(dialog);
		// Three spaces: the page must stay the current one and the server must see no search.
		type(search, "   ", true);
		assertSame(search, currentPage());
		assertEquals(0, searches());

		// Lower-case red matches Red ship and Red boat but not Blue boat, giving two rows and
		// exactly one request.
		type(search, "red", true);
		ListView found = results(2);
		assertEquals(1, searches());
		assertNotNull(findText(found, "Red ship"));
		assertNull(findText(found, "Blue boat"));
		clickText(found, "Red boat");
		assertEquals("Red boat", awaitTopic().topic.title);
	}

	@Test
	public void playersAreFoundByNameWithWhomTheCallerFollowsAndAFruitlessSearchSaysSo() throws Exception {
		startGame();
		final User bo = register("bo");
		post(bo, "First", null);
		register("bob");
		final User ann = register("ann");
		// ann is the caller, so follow labels are relative to her, and she follows nobody yet.
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		SearchTabPage search = search(dialog);
		// Item 1 of the tab view switches the content to the player search page, whose result list
		// is read below.
		click(search.tabView.getItemView(1));
		final InfluencersPage2 players = (InfluencersPage2) search.contentManager.getCurrentPage();
		type(search, "zed", true);
		waitForToast("No results.");

		type(search, "bo", true);
		// bo matches both bo and bob, and found stays the same ListView, reused for every later
		// search on this page.
		final ListView found = rows(players.resultListView, 2);
		assertNotNull(findText(found, "bob"));
		assertNull(findText(found, "ann"));
		assertEquals("Follow", followLabel(found, "bo"));
		clickText(found, "bo");
		UserProfilePage profile = awaitPage(UserProfilePage.class);
		waitForText(profile.getRootView(), "bo");
		click(profile.getRootView().findViewById(R.id.kt_follow));
		// The follow only counts once the server's account data shows ann following bo, so the
		// test waits for that.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Accounts.follows(ann.userId).contains(bo.userId);
			}
		});
		pressBack(dialog);
		assertSame(search, awaitPage(SearchTabPage.class));

		// searched again, bo shows as followed, and not to a player logged out
		for (final String label : new String[] { "Following", "Follow" }) {
			// The first pass runs as ann and expects Following; the loop's last step then logs
			// out, so the second pass expects Follow again, while bob shows Follow in both.
			type(search, "bo", true);
			// The rows refresh only after the reply arrives, so the test waits for the expected
			// label before asserting.
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return label.equals(followLabel(found, "bo"));
				}
			});
			assertEquals(label, followLabel(found, "bo"));
			assertEquals("Follow", followLabel(found, "bob"));
			LoginManager.loginUser = null;
		}
	}

	/** The label of the follow button on the row of the player with that name, or null. */
	private static String followLabel(ListView list, String name) {
		// Only rows currently laid out as children are checked, so a player scrolled out of view
		// yields null, and every row must have the nickname view or the cast fails.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (name.equals(((TextView) row.findViewById(R.id.kt_item_following_nickname)).getText().toString())) {
				return ((TextView) row.findViewById(R.id.kt_item_following)).getText().toString();
			}
		}
		return null;
	}

	@Test
	public void theSearchShowsHotKeywordsRecentSearchesAndSuggestions() throws Exception {
		startGame();
		User bo = register("bo");
		post(bo, "Red ship", null);
		post(bo, "Blue boat", null);
		LoginManager.loginUser = null;
		Dialog dialog = open();
		SearchTabPage search = search(dialog);
		// red is searched twice and boat once, each confirmed by a one-row result page before
		// going back.
		for (String word : new String[] { "red", "boat", "red" }) {
			type(search, word, true);
			results(1);
			pressBack(dialog);
			search = awaitPage(SearchTabPage.class);
		}
		// Leaving and reopening the search rebuilds its topic page, so the hot and recent lists
		// reflect all three searches.
		pressBack(dialog);
		search = search(dialog);
		TopicSearchPage topics = (TopicSearchPage) search.contentManager.getCurrentPage();
		// the most searched first, and the newest search first
		ListView hot = rows(topics.hotGridView, 2);
		assertNotNull(findText(hot.getChildAt(0), "red"));
		ListView recent = rows((ListView) topics.getRootView().findViewById(R.id.lanvotec_topic_search_listview), 2);
		// The last search, red, comes before boat.
		assertNotNull(findText(recent.getChildAt(0), "red"));
		assertNotNull(findText(recent.getChildAt(1), "boat"));
		// Tapping a hot keyword runs its search straight away.
		clickText(hot, "boat");
		assertNotNull(findText(results(1), "Blue boat"));

		pressBack(dialog);
		search = awaitPage(SearchTabPage.class);
		// Typing bo without the search key brings up suggestions; the wait below watches
		// PopupMenuHelper's static popup field.
		type(search, "bo", false);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return com.elmetia.core.page.PopupMenuHelper.popup != null;
			}
		});
		// Picking boat from the suggestions runs that search.
		menu("boat");
		assertNotNull(findText(results(1), "Blue boat"));
	}
}
