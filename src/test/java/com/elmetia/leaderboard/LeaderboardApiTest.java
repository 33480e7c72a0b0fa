/*
 * Exercises the game's leaderboard calls against an SdkServer that is started before each test and
 * stopped after it, with GameWindow reset first. Each call hands its outcome to a Result listener,
 * and the test blocks on it through waitFor before asserting. LoginManager.loginUser is set before
 * each call to choose whose score is reported or whose rank the page carries. Scores go to the
 * "weekly" board, and the tests read it back through the game, friends and game-wide calls.
 */
package com.elmetia.leaderboard;

import static com.elmetia.open.GameWindow.register;
import static com.elmetia.open.GameWindow.startGame;
import static com.elmetia.open.GameWindow.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.account.api.AccountApi;
import com.elmetia.login.LoginManager;
import com.elmetia.model.User;
import com.elmetia.network.request.Outcome;
import com.elmetia.open.GameWindow;
import com.elmetia.open.KTError;
import com.elmetia.open.KTLeaderboard;
import com.elmetia.open.KTLeaderboardPaginator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.SdkServer;

/** The game's leaderboard calls, as the game makes them after the SDK's start. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardApiTest {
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

	/** What a listener was handed: success, the page and the error. */
	static class Result implements KTLeaderboard.OnReportScoreListener, KTLeaderboard.OnGetLeaderboardListener,
			KTLeaderboard.OnGetFriendsLeaderboardListener, KTLeaderboard.OnGetGameLeaderboardListener {
		/**
		 * Volatile because the waitFor poll reads it while the listener writes it; it is written
		 * after the other fields, so once it reads true they are set as well.
		 */
		volatile boolean done;
		boolean success;
		KTLeaderboardPaginator page;
		KTError error;

		@Override
		public void onReportScoreResult(boolean success, String leaderboardId, long score, String scoreTag, KTError error) {
			// A score report carries no page, so page stays null for it.
			handed(success, null, error);
		}

		@Override
		public void onGetLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator page, KTError error) {
			handed(success, page, error);
		}

		@Override
		public void onGetFriendsLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator page,
				KTError error) {
			handed(success, page, error);
		}

		@Override
		public void onGetGameLeaderboardResult(boolean success, String leaderboardId, KTLeaderboardPaginator page,
				KTError error) {
			handed(success, page, error);
		}

		private void handed(boolean success, KTLeaderboardPaginator page, KTError error) {
			this.success = success;
			this.page = page;
			this.error = error;
			done = true;
		}

		/**
		 * The assertion after waitFor makes a wait that ends without any callback fail here,
		 * rather than later on a null page.
		 */
		Result await() throws Exception {
			waitFor(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return done;
				}
			});
			assertTrue(done);
			return this;
		}
	}

	/**
	 * Logs player in by setting LoginManager.loginUser and fails with the listener's error as
	 * message unless the report succeeded.
	 */
	private static void report(User player, long score) throws Exception {
		LoginManager.loginUser = player;
		Result result = new Result();
		LeaderboardApi.reportScore("weekly", score, "pts", result);
		assertTrue(String.valueOf(result.await().error), result.success);
	}

	@Test
	public void aReportedScoreCountsItsBestAndNeedsALogin() throws Exception {
		startGame();
		User ann = register("ann");
		report(ann, 120);
		report(ann, 90);
		Result board = new Result();
		LeaderboardApi.getLeaderboard("weekly", 0, 10, board);
		// The later, lower 90 leaves 120 as ann's score, so the board keeps each player's best and
		// not the last one.
		assertEquals("120", board.await().page.getMyScore());
		assertEquals(1, board.page.getMyRank());

		// A score sent without a listener, as the game may send it, counts as well.
		LeaderboardApi.reportScore("weekly", 150, "pts", null);
		// A report without a listener has no completion to wait on, so the board is polled until a
		// fetch shows 150.
		waitFor(new Callable<Boolean>() {
			Result board;

			@Override
			public Boolean call() {
				// A new fetch is sent only when none has been sent yet or the last one came back
				// without 150, so at most one fetch is pending at a time.
				if (board == null || board.done && !"150".equals(board.page.getMyScore())) {
					board = new Result();
					LeaderboardApi.getLeaderboard("weekly", 0, 10, board);
				}
				return board.done && "150".equals(board.page.getMyScore());
			}
		});

		LoginManager.loginUser = null;
		Result anonymous = new Result();
		LeaderboardApi.reportScore("weekly", 500, "pts", anonymous);
		assertFalse(anonymous.await().success);
		assertEquals(11101, anonymous.error.code);
	}

	@Test
	public void theGamesLeaderboardRanksEveryPlayerPageByPage() throws Exception {
		startGame();
		User ann = register("ann");
		report(register("bo"), 300);
		report(ann, 120);
		report(register("cy"), 200);
		// Ann is logged in again after the other players' reports, so the page's own rank and
		// score are hers.
		LoginManager.loginUser = ann;

		Result first = new Result();
		// Ranked by score as bo 300, cy 200, ann 120. With a page size of 2 from cursor 0, bo and
		// cy fill the page, ann is third, and the next cursor is 2.
		LeaderboardApi.getLeaderboard("weekly", 0, 2, first);
		KTLeaderboardPaginator page = first.await().page;
		assertEquals("weekly", page.getLeaderboardId());
		assertEquals(3, page.getTotal());
		assertEquals(2, page.getItemCount());
		assertEquals("bo", page.getUsers().get(0).getNickname());
		assertEquals("300", page.getUsers().get(0).getScore());
		assertEquals(2, page.getUsers().get(1).getRank());
		assertEquals(3, page.getMyRank());
		assertEquals(2, page.getNextCursor());

		Result next = new Result();
		LeaderboardApi.getLeaderboard("weekly", page.getNextCursor(), 2, next);
		assertEquals("ann", next.await().page.getUsers().get(0).getNickname());
		assertEquals(3, next.page.getUsers().get(0).getRank());
		// Ann is the last of three players, so the second page returns a next cursor of 0, meaning
		// there is no further page.
		assertEquals(0, next.page.getNextCursor());

		// The game's board of the last period shows to a player who is not logged in as well.
		LoginManager.loginUser = null;
		Result last = new Result();
		LeaderboardApi.getGameLeaderboard("weekly", 0, 10, last);
		assertEquals("bo", last.await().page.getUsers().get(0).getNickname());
		assertEquals(3, last.page.getTotal());
	}

	@Test
	public void theFriendsLeaderboardRanksThePlayerAndThoseItFollows() throws Exception {
		startGame();
		User ann = register("ann");
		User bo = register("bo");
		report(bo, 300);
		report(register("cy"), 500);
		report(ann, 120);
		// After her own report ann is the logged-in user, so the follow of bo is made as ann.
		Outcome followed = new Outcome();
		AccountApi.addFollow(Integer.parseInt(bo.userId), followed);
		followed.ok();

		Result friends = new Result();
		LeaderboardApi.getFriendsLeaderboard("weekly", 0, 10, friends);
		KTLeaderboardPaginator page = friends.await().page;
		// Cy's 500 is the highest score, but ann does not follow cy, so only bo and ann are
		// ranked, bo first.
		assertEquals(2, page.getItemCount());
		assertEquals("bo", page.getUsers().get(0).getNickname());
		assertEquals(1, page.getUsers().get(0).getRank());
		assertEquals("ann", page.getUsers().get(1).getNickname());
		assertEquals(2, page.getMyRank());

		LoginManager.loginUser = null;
		Result anonymous = new Result();
		LeaderboardApi.getFriendsLeaderboard("weekly", 0, 10, anonymous);
		assertFalse(anonymous.await().success);
		// Without a logged-in player the friends board fails and hands no page.
		assertNull(anonymous.page);
	}
}
