/*
 * Robolectric tests for the profile pages reached from the game window: the me tab's header and
 * rows, another player's profile opened from a reply avatar, and the favorites, likes, influence
 * and in-review lists. Each test first builds data on the local SdkServer through TopicApi, with
 * helpers that switch LoginManager.loginUser to the acting player. It then logs in the viewer,
 * opens the window, and reads the pages once waitFor shows they have loaded. row() scrolls through
 * a list because only rows on screen have views that findText can see.
 */
package com.elmetia.profile.settings;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.idle;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.scroll;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.core.ItemAdapter;
import com.elmetia.login.LoginManager;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Reply;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.elmetia.social.action.CommunityTopicListPage;
import com.elmetia.social.action.TopicPage;
import com.elmetia.topic.TopicApi;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import standin.SdkServer;

/** The profile's jobs, from the game's window: the me tab, a player's profile and its lists. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePagesTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		GameWindow.reset();
		server.stop();
	}

	/** The player posts a topic through the SDK's API and returns its id. */
	private static long post(User player, String title) throws Exception {
		LoginManager.loginUser = player;
		Outcome created = new Outcome();
		// The result of ok() is a JSONObject whose topic_id is returned, so later calls can like,
		// favorite or reply to the topic.
		TopicApi.createTopic(title, "Text of " + title, 0, new ArrayList<byte[]>(), Arrays.asList(64 << 16 | 48), created);
		return ((JSONObject) created.ok()).getLong("topic_id");
	}

	private static void like(User player, long topicId) {
		LoginManager.loginUser = player;
		Outcome liked = new Outcome();
		// likeTopic takes the id as a string, while favoriteTopic below takes the long.
		TopicApi.likeTopic(String.valueOf(topicId), liked);
		liked.ok();
	}

	private static void favorite(User player, long topicId) {
		LoginManager.loginUser = player;
		Outcome favorited = new Outcome();
		TopicApi.favoriteTopic(topicId, favorited);
		favorited.ok();
	}

	private static long reply(User player, long topicId, String text) {
		LoginManager.loginUser = player;
		Outcome replied = new Outcome();
		TopicApi.createReply(text, new ArrayList<byte[]>(), topicId, replied);
		// The reply's id is read from the first item of the list response, so tests can like that
		// reply.
		return ((Reply) ((ListResponseSpec) replied.ok()).getItems().get(0)).replyId;
	}

	/** Opens the me tab and waits for the player's profile from the stand-in. */
	private static ProfileController myProfile(Dialog dialog) throws Exception {
		final ProfileController profile = showTab(dialog, 4, ProfileController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// contentView only becomes visible once the profile has loaded, so the header and
				// rows are filled after this wait.
				return profile.contentView.getVisibility() == View.VISIBLE;
			}
		});
		return profile;
	}

	/** The text of the header's numbers cell (following, followers, likes). */
	private static String number(View header, int index) {
		GridView numbers = (GridView) header.findViewById(R.id.kt_numbers);
		// index picks the cell in that order, so 2 is the likes count.
		return ((TextView) numbers.getChildAt(index).findViewById(R.id.kt_count)).getText().toString();
	}

	/** Scrolls the list to its row showing the text and returns that row's text view. */
	private static TextView row(ListView list, String text) {
		// Each position is scrolled into view in turn, because findText only sees rows that
		// currently have views. An empty list, or a text found nowhere, ends in the
		// AssertionError.
		for (int i = 0; i < list.getCount(); i++) {
			scroll(list, i);
			TextView found = findText(list, text);
			if (found != null) {
				return found;
			}
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void myProfileShowsMyTopicsRepliesFavoritesLikesAndInfluence() throws Exception {
		startGame();
		User ann = register("ann");
		User bo = register("bo");
		long first = post(ann, "First");
		post(ann, "Second");
		long bos = post(bo, "Bo's");
		like(bo, first);
		// ann's reply goes to bo's topic and her favorite marks it; neither counts as a topic of
		// her own.
		reply(ann, bos, "Nice");
		favorite(ann, bos);
		LoginManager.loginUser = ann;

		Dialog dialog = open();
		ProfileController profile = myProfile(dialog);
		View header = profile.headerView;
		assertEquals("Topics 2", ((TextView) header.findViewById(R.id.kt_count)).getText().toString());
		assertEquals("1", number(header, 2));
		// 10 points a topic, 2 a reply, 1 a like received
		assertEquals("23", ((TextView) header.findViewById(R.id.kt_influence_points)).getText().toString());
		assertNotNull(row(profile.listView, "Topics 2"));
		assertNotNull(row(profile.listView, "Replies 1"));
		assertNotNull(row(profile.listView, "Favorites 1"));
	}

	/** Opens the topic from the topics tab and the profile of the player whose reply has the text. */
	private static UserProfilePage profileFromReply(Dialog dialog, String topic, String reply) throws Exception {
		showTab(dialog, 1, CommunityTopicListPage.class);
		final ListView list = (ListView) dialog.findViewById(R.id.lanvotec_topic_listview);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// More than one child is required so the list has laid out rows and not only a
				// header or placeholder.
				return ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() > 0 && list.getChildCount() > 1;
			}
		});
		row(list, topic);
		clickText(list, topic);
		final TopicPage page = awaitPage(TopicPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return page.replyItems != null && page.replyItems.size() > 0;
			}
		});
		// row() returns the reply's text view, so the loop climbs its parents to the view holding
		// the avatar, which is the reply's row.
		View row = row((ListView) page.getRootView().findViewById(R.id.lanvotec_topicrepley_listview), reply);
		while (row.findViewById(R.id.kt_item_avatar) == null) {
			row = (View) row.getParent();
		}
		click(row.findViewById(R.id.kt_item_avatar));
		final UserProfilePage profile = awaitPage(UserProfilePage.class);
		final GridView numbers = (GridView) profile.headerView.findViewById(R.id.kt_numbers);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// its header, at the list's top
				profile.listView.setSelection(0);
				// The wait ends only when the username has arrived and all three number cells
				// exist and show, so the header can be read.
				return profile.profile.username.length() > 0 && numbers.getChildCount() == 3 && numbers.isShown();
			}
		});
		return profile;
	}

	@Test
	public void anotherPlayersProfileOpensFromItsReplyWithItsTopicsRepliesAndLikes() throws Exception {
		startGame();
		User ann = register("ann");
		User bo = register("bo");
		long cys = post(register("cy"), "Cy's");
		long bos = post(bo, "Bo's");
		// bo's reply "Hello" on cy's topic is where ann will find bo's avatar.
		reply(bo, cys, "Hello");
		favorite(bo, cys);
		// ann's like gives bo his one like, and she does not follow him, so his button says
		// Follow.
		like(ann, bos);
		LoginManager.loginUser = ann;

		Dialog dialog = open();
		UserProfilePage profile = profileFromReply(dialog, "Cy's", "Hello");
		View header = profile.headerView;
		assertEquals("bo", ((TextView) header.findViewById(R.id.kt_item_title)).getText().toString());
		assertEquals("Topics 1", ((TextView) header.findViewById(R.id.kt_count)).getText().toString());
		assertEquals("1", number(header, 2));
		assertEquals("Follow", ((TextView) header.findViewById(R.id.kt_follow)).getText().toString());
		ListView rows = (ListView) header.findViewById(R.id.kt_list);
		assertNotNull(findText(rows, "Replies 1"));
		// its topics, listed below
		assertNotNull(row(profile.listView, "Bo's"));
	}

	/** Waits for the list's rows from the stand-in. */
	private static ListView rows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() == count
						&& list.getChildCount() >= count;
			}
		});
		// The list is returned so a caller can wait and take it in one step.
		assertEquals(count, ItemAdapter.from(list).getCount());
		return list;
	}

	/** Whether a shown text under the view holds the part. */
	private static boolean showsText(View view, String part) {
		// Only shown text views count, so hidden labels in a row cannot make a match; the match is
		// by substring.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(part)) {
			return true;
		}
		// Walks the children depth first and stops at the first match.
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (showsText(group.getChildAt(i), part)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void myFavoritesListTheTopicsIFavorited() throws Exception {
		startGame();
		User ann = register("ann");
		long bos = post(register("bo"), "Bo's");
		long cys = post(register("cy"), "Cy's");
		// ann's own topic is not favorited, so the list must hold only the other two.
		post(ann, "Ann's");
		favorite(ann, bos);
		favorite(ann, cys);
		LoginManager.loginUser = ann;

		Dialog dialog = open();
		ProfileController profile = myProfile(dialog);
		row(profile.listView, "Favorites 2");
		clickText(profile.listView, "Favorites 2");
		FavoritesController favorites = awaitPage(FavoritesController.class);
		// Exactly 2 rows confirms that ann's own topic is left out.
		ListView list = rows((ListView) favorites.getRootView().findViewById(R.id.lanvotec_topic_listview), 2);
		assertNotNull(row(list, "Cy's"));
		assertNotNull(row(list, "Bo's"));
		clickText(list, "Bo's");
		awaitPage(TopicPage.class);
	}

	@Test
	public void aPlayersLikesListWhoLikedItsTopicsAndReplies() throws Exception {
		startGame();
		User ann = register("ann");
		User bo = register("bo");
		User cy = register("cy");
		long bos = post(bo, "Bo's");
		long cys = post(cy, "Cy's");
		long hello = reply(bo, cys, "Hello");
		like(ann, bos);
		LoginManager.loginUser = cy;
		Outcome liked = new Outcome();
		// likeReply is called directly because like() only likes topics; cy likes bo's reply after
		// ann liked bo's topic.
		TopicApi.likeReply(hello, cys, liked);
		liked.ok();
		LoginManager.loginUser = ann;

		Dialog dialog = open();
		UserProfilePage profile = profileFromReply(dialog, "Cy's", "Hello");
		// bo has 2 likes: one from ann on his topic and one from cy on his reply.
		assertEquals("2", number(profile.headerView, 2));
		click(((GridView) profile.headerView.findViewById(R.id.kt_numbers)).getChildAt(2));
		TopicsPage likes = awaitPage(TopicsPage.class);
		ListView list = rows((ListView) likes.getRootView().findViewById(R.id.lanvotec_topic_listview), 2);
		// the newest like first
		assertTrue(showsText(list.getChildAt(0), "cy"));
		assertTrue(showsText(list.getChildAt(0), "Hello"));
		assertTrue(showsText(list.getChildAt(1), "ann"));
		assertTrue(showsText(list.getChildAt(1), "Bo's"));
	}

	@Test
	public void myInfluenceShowsItsRankAndTheTopPlayers() throws Exception {
		startGame();
		User ann = register("ann");
		User bo = register("bo");
		post(ann, "First");
		post(ann, "Second");
		// ann likes bo's topic; only likes received count, so ann has 2 × 10 = 20 and bo has 10 +
		// 1 = 11.
		like(ann, post(bo, "Bo's"));
		LoginManager.loginUser = ann;

		Dialog dialog = open();
		ProfileController profile = myProfile(dialog);
		click(profile.headerView.findViewById(R.id.kt_influence_points_container));
		final InfluencePointsController points = awaitPage(InfluencePointsController.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// headerView stays null until the page has loaded, so the rank and points are read
				// only after it is set.
				return points.headerView != null;
			}
		});
		assertNotNull(findText(points.getTitleBar(), "Influence rank"));
		assertEquals("No.1", ((TextView) points.headerView.findViewById(R.id.kt_user_influence_rank)).getText().toString());
		assertEquals("20", ((TextView) points.headerView.findViewById(R.id.kt_influence_points)).getText().toString());

		click(points.headerView.findViewById(R.id.lanvotec_see_rank_layout));
		final com.elmetia.friends2.InfluencersPage top = awaitPage(com.elmetia.friends2.InfluencersPage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Two players exist, so the grid is full at two cells.
				return top.gridView != null && top.gridView.getChildCount() == 2;
			}
		});
		// the most influence first
		assertTrue(showsText(top.gridView.getChildAt(0), "ann"));
		assertTrue(showsText(top.gridView.getChildAt(0), "20"));
		assertTrue(showsText(top.gridView.getChildAt(1), "bo"));
		assertTrue(showsText(top.gridView.getChildAt(1), "11"));
	}

	@Test
	public void myVideosInReviewOpenFromTheProfile() throws Exception {
		startGame();
		// A new player has posted nothing, so the in-review list starts empty.
		LoginManager.loginUser = register("ann");
		Dialog dialog = open();
		ProfileController profile = myProfile(dialog);
		row(profile.listView, "In review");
		clickText(profile.listView, "In review");
		final com.elmetia.social.action.ReplyPage review = awaitPage(com.elmetia.social.action.ReplyPage.class);
		assertNotNull(findText(review.getTitleBar(), "In review"));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The empty message is polled for, since the list is fetched after the page opens.
				return showsText(review.getRootView(), "Nothing is in review.");
			}
		});
		assertTrue(showsText(review.getRootView(), "Nothing is in review."));
	}
}
