/*
 * Robolectric tests for following players, run against a local SdkServer started before and
 * stopped after each test. Each test sets up accounts and follows through AccountApi first, then
 * opens the game window and works the me tab's Following, Followers and Likes entries the way a
 * player would. The helpers poll with waitFor until the needed views exist, because the pages fill
 * in asynchronously. follow() leaves LoginManager.loginUser on its last player, so a test must set
 * the viewer afterwards unless that player is the one it wants.
 */
package com.elmetia.profile.settings;

import static com.elmetia.open.GameWindow.awaitPage;
import static com.elmetia.open.GameWindow.click;
import static com.elmetia.open.GameWindow.clickText;
import static com.elmetia.open.GameWindow.findText;
import static com.elmetia.open.GameWindow.open;
import static com.elmetia.open.GameWindow.pressBack;
import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.scroll;
import static com.elmetia.open.GameWindow.showTab;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ListItem;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.sdk.R;
import com.elmetia.social.action.FollowingUsersController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.Accounts;
import standin.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class FollowsTest {
	private SdkServer server;

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
	}

	@After
	public void tearDown() {
		// Resets the window before stopping the server, so no page keeps working against a closed
		// server.
		GameWindow.reset();
		server.stop();
	}

	/** The player follows the others through the SDK's account API. */
	private static void follow(User player, User... others) {
		// Stays set after the method returns, so the caller ends up logged in as the player.
		LoginManager.loginUser = player;
		for (User other : others) {
			Outcome followed = new Outcome();
			// userId is a string here, but the API takes an int, so a non-numeric id would throw
			// NumberFormatException.
			AccountApi.addFollow(Integer.parseInt(other.userId), followed);
			followed.ok();
		}
	}

	/** Waits until the list shows the given number of rows. */
	private static void rows(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The adapter count and the child count are both required, so callers can safely
				// call getChildAt(i) for every i below count.
				return ItemAdapter.from(list) != null && ItemAdapter.from(list).getCount() == count
						&& list.getChildCount() >= count;
			}
		});
		assertEquals(count, ItemAdapter.from(list).getCount());
	}

	/** From the me tab, opens the list of the players followed, once it shows that many. */
	public static ListView following(final ProfileController me, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Selection is reset to the top on every poll so the header holding "Following"
				// stays laid out and findable.
				me.listView.setSelection(0);
				return findText(me.getRootView(), "Following") != null;
			}
		});
		clickText(me.getRootView(), "Following");
		final FollowingUsersController following = awaitPage(FollowingUsersController.class);
		// the list of the page the answer puts in it
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ListView list = (ListView) following.getRootView().findViewById(R.id.lanvotec_following_listview);
				// The list is looked up again on each poll because it may not exist until the
				// page's answer arrives; the wait ends only at exactly count rows.
				return list != null && list.getChildCount() == count;
			}
		});
		return (ListView) following.getRootView().findViewById(R.id.lanvotec_following_listview);
	}

	@Test
	public void followedPlayersShowAsFollowingAndAnUnfollowConfirmedShowsFollow() throws Exception {
		startGame();
		User bo = register("bo");
		User cy = register("cy");
		final User ann = register("ann");
		// ann follows bo and cy and stays logged in, so the window opens as ann.
		follow(ann, bo, cy);
		Dialog dialog = open();
		ListView list = following(showTab(dialog, 4, ProfileController.class), 2);
		rows(list, 2);
		for (int i = 0; i < 2; i++) {
			assertEquals("Following", ((TextView) list.getChildAt(i).findViewById(R.id.kt_item_following)).getText().toString());
		}

		// Unfollowing asks for confirmation, so the latest dialog's "Yes" must be clicked before
		// anything reaches the server.
		click(list.getChildAt(0).findViewById(R.id.kt_item_following));
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return Accounts.follows(ann.userId).size() == 1;
			}
		});
		// Only cy remains, which shows the first row was bo's.
		assertEquals(Arrays.asList(cy.userId), Accounts.follows(ann.userId));
		// The row stays in the list after the unfollow; only its button label changes, and that
		// change lands after the server call.
		final TextView button = (TextView) list.getChildAt(0).findViewById(R.id.kt_item_following);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Follow".equals(button.getText().toString());
			}
		});
		assertEquals("Follow", button.getText().toString());

		// the profile's button: Following for the player still followed, Follow for the other
		profileSays(dialog, list, "cy", "Following");
		profileSays(dialog, list, "bo", "Follow");
	}

	/** Opens the player's profile from the list and waits for its follow button to say so. */
	private static void profileSays(Dialog dialog, ListView list, final String name, final String label) throws Exception {
		// Clicks the row by the player's name, then waits until the profile shows that name, which
		// means its data has loaded before the button is read.
		clickText(list, name);
		final UserProfilePage profile = awaitPage(UserProfilePage.class);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(profile.getRootView(), name) != null;
			}
		});
		assertEquals(label, ((TextView) profile.getRootView().findViewById(R.id.kt_follow)).getText().toString());
		pressBack(dialog);
		// Waiting for the following page again lets the next call start from the list.
		awaitPage(FollowingUsersController.class);
	}

	/** From the me tab, opens the list of the player's followers. */
	private static FansPage followers(final ProfileController me) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return findText(me.getRootView(), "Followers") != null;
			}
		});
		clickText(me.getRootView(), "Followers");
		return awaitPage(FansPage.class);
	}

	@Test
	public void theFollowersListShowsItsNextPageBelowTheFirst() throws Exception {
		startGame();
		User ann = register("ann");
		for (int i = 0; i < 22; i++) {
			// 22 fans each follow ann, which is two more than the first page of 20 rows, so a
			// second page is needed.
			follow(register("fan" + i), ann);
		}
		LoginManager.loginUser = ann;
		final FansPage fans = followers(showTab(open(), 4, ProfileController.class));
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(fans.listView) != null && ItemAdapter.from(fans.listView).getCount() == 20;
			}
		});
		// the end of the first page loads the next below it
		scroll(fans.listView, 19);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ItemAdapter.from(fans.listView).getCount() > 20;
			}
		});
		Set<String> shown = new HashSet<String>();
		for (ListItem item : ItemAdapter.from(fans.listView).getItems()) {
			shown.add(((User) item.data).userId);
		}
		// Counting distinct user ids as well as rows shows that the two pages neither overlap nor
		// skip anyone: 20 + 2 = 22.
		assertEquals(22, shown.size());
		assertEquals(22, ItemAdapter.from(fans.listView).getCount());
	}

	@Test
	public void theMeTabsFollowersCountOpensTheFollowersAndItsLikesCountTheLikers() throws Exception {
		startGame();
		User bo = register("bo");
		User cy = register("cy");
		User ann = register("ann");
		follow(bo, ann);
		follow(cy, ann);
		// Each follow() call above switched the login, so ann is set explicitly as the viewer.
		LoginManager.loginUser = ann;
		Dialog dialog = open();
		final ProfileController me = showTab(dialog, 4, ProfileController.class);
		FansPage fans = followers(me);
		rows(fans.listView, 2);
		assertNotNull(findText(fans.listView, "bo"));
		assertNotNull(findText(fans.listView, "cy"));
		pressBack(dialog);
		// Back on the me tab, the same controller's "Likes" entry is used; only the page class it
		// opens is checked.
		awaitPage(ProfileController.class);
		clickText(me.getRootView(), "Likes");
		awaitPage(TopicsPage.class);
	}
}
