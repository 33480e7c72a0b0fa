package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elmetia.account.api.AccountApi;
import com.elmetia.core.AppContext;
import com.elmetia.login.LoginManager;
import com.elmetia.model.Answer;
import com.elmetia.model.ListResponseSpec;
import com.elmetia.model.Notification;
import com.elmetia.model.Poll;
import com.elmetia.model.Reply;
import com.elmetia.model.ReplyWithAnswers;
import com.elmetia.model.Topic;
import com.elmetia.model.TopicSummary;
import com.elmetia.model.User;
import com.elmetia.open.KTError;
import com.elmetia.pagination.TopicReplyPagination;
import com.lanvotec.net.KTNetRequest;
import com.lanvotec.net.KTNetRequestAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import standin.SdkServer;
import standin.Topics;

@RunWith(RobolectricTestRunner.class)
public class TopicApiTest {
	private SdkServer server;

	static class Outcome extends KTNetRequestAdapter {
		volatile boolean done;
		boolean success;
		Object result;
		Object error;

		@Override
		public void onNetRequestComplete(KTNetRequest request, boolean success, Object result, Object error) {
			this.success = success;
			this.result = result;
			this.error = error;
			done = true;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
	}

	@After
	public void tearDown() {
		LoginManager.loginUser = null;
		server.stop();
	}

	private static Outcome await(Outcome outcome) {
		long end = System.currentTimeMillis() + 10000;
		while (!outcome.done && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertTrue("no answer", outcome.done);
		return outcome;
	}

	private static Object ok(Outcome outcome) {
		assertTrue(String.valueOf(outcome.error), await(outcome).success);
		return outcome.result;
	}

	private static int failure(Outcome outcome) {
		assertFalse(await(outcome).success);
		return ((KTError) outcome.error).code;
	}

	private SdkServer.Call lastCall() {
		return server.calls().get(server.calls().size() - 1);
	}

	/** Registers a user on the stand-in server and logs it in. */
	private static User login(String name) {
		Outcome registered = new Outcome();
		AccountApi.registerByNickname(name, "secret1", registered);
		User user = (User) ok(registered);
		LoginManager.loginUser = user;
		return user;
	}

	private static long createTopic(String title, ArrayList<byte[]> images) throws Exception {
		Outcome created = new Outcome();
		TopicApi.createTopic(title, "content of " + title, 3, images, Arrays.asList(640 << 16 | 480, 100 << 16 | 50), created);
		return ((JSONObject) ok(created)).getLong("topic_id");
	}

	@Test
	public void aTopicWithImagesAndPollIsReadIntoTheTopicAndVotesAreCounted() throws Exception {
		User ann = login("ann");
		ArrayList<byte[]> images = new ArrayList<byte[]>(Arrays.asList(new byte[] { 1, 2 }, new byte[] { 3 }));
		long id = createTopic("Hello", images);
		SdkServer.Call call = lastCall();
		assertEquals("POST", call.method);
		assertEquals("game/topic/create", call.path);
		assertEquals("Hello", call.param("title"));
		assertEquals("3", call.param("category"));
		assertEquals(ann.userToken, call.param("user_token"));
		assertEquals(2, call.files.size());
		JSONObject size = new JSONObject(call.param("origin_opts")).getJSONObject("meta").getJSONArray("image_size").getJSONObject(0);
		assertEquals("640", size.getString("w"));
		assertEquals("480", size.getString("h"));

		Topics.of(server).addPoll(id, true, 3600, "Red", "Blue");
		Outcome detail = new Outcome();
		TopicApi.getTopicDetail(id, detail);
		Topic topic = (Topic) ok(detail);
		assertEquals("GET", lastCall().method);
		assertEquals("Hello", topic.title);
		assertEquals("content of Hello", topic.getContent().toString());
		assertEquals(2, topic.images.size());
		assertEquals(ann.userId, topic.creator.userId);
		assertEquals("ann", topic.creator.nickname);
		assertEquals(3, topic.category);
		assertEquals(1, topic.style);
		assertEquals(2, topic.styleOptions.count);
		assertTrue(topic.styleOptions.remainingTime > 0);
		assertEquals("Blue", topic.vote.options.get(1).desc);
		assertEquals(1, topic.vote.type);
		assertFalse(topic.vote.voted);

		login("bob");
		Outcome vote = new Outcome();
		TopicApi.voteTopic(String.valueOf(id), "2", vote);
		Poll poll = (Poll) ok(vote);
		assertEquals("POST", lastCall().method);
		assertEquals("2", lastCall().param("ids"));
		assertTrue(poll.voted);
		assertEquals(1, poll.total);
		assertEquals(1, poll.counters.get(1).count);
		assertTrue(poll.counters.get(1).selected);
		assertFalse(poll.counters.get(0).selected);
		Outcome again = new Outcome();
		TopicApi.voteTopic(String.valueOf(id), "1", again);
		assertEquals(150103, failure(again));
	}

	@Test
	public void repliesAndTheirAnswersAreListedAndNotified() throws Exception {
		User ann = login("ann");
		long topicId = createTopic("Hello", null);
		User bob = login("bob");
		Outcome replied = new Outcome();
		TopicApi.createReply("Nice", null, topicId, replied);
		TopicReplyPagination created = (TopicReplyPagination) ok(replied);
		assertEquals(String.valueOf(topicId), created.topicId);
		Reply reply = (Reply) created.getItems().get(0);
		assertEquals(bob.userId, reply.creator.userId);

		LoginManager.loginUser = ann;
		Outcome answered = new Outcome();
		TopicApi.createReplyAnswer(reply.replyId, "Thanks", 0, answered);
		long answerId = ((JSONObject) ok(answered)).getLong("reply_answer_id");

		Outcome list = new Outcome();
		TopicApi.getReplies(topicId, 0, 20, 1, list);
		TopicReplyPagination replies = (TopicReplyPagination) ok(list);
		SdkServer.Call call = lastCall();
		assertEquals("GET", call.method);
		assertEquals("v3/topic/reply/list", call.path);
		assertEquals("1", call.param("need_answer"));
		assertEquals(1, replies.getCount());
		Reply listed = (Reply) replies.getItems().get(0);
		assertEquals("Nice", listed.content);
		assertEquals("bob", listed.creator.nickname);
		Answer answer = listed.answers.get(0);
		assertEquals("Thanks", answer.content);
		assertEquals(ann.userId, answer.creator.userId);
		assertEquals(answerId, answer.replyAnswerId);

		Outcome detail = new Outcome();
		TopicApi.getReplyAnswerDetail(answerId, detail);
		assertEquals("Thanks", ((ReplyWithAnswers) ok(detail)).answers2.get(0).content);

		Outcome notified = new Outcome();
		TopicApi.getNotifications(bob.userId, 0, 20, notified);
		Notification notification = (Notification) ((ListResponseSpec) ok(notified)).getItems().get(0);
		assertEquals(1, notification.type);
		assertEquals("Thanks", notification.replyAnswer.content);
		assertEquals(reply.replyId, notification.reply.replyId);
	}

	@Test
	public void likesFavoritesAndDeletionsActForTheLoggedInUser() throws Exception {
		User ann = login("ann");
		long id = createTopic("Hello", null);
		login("bob");
		Outcome liked = new Outcome();
		TopicApi.likeTopic(String.valueOf(id), liked);
		Topic topic = ((TopicSummary) ((ListResponseSpec) ok(liked)).getItems().get(0)).topic;
		assertEquals("POST", lastCall().method);
		assertEquals(String.valueOf(id), lastCall().param("topic_id"));
		assertTrue(topic.liked);
		assertEquals(1, topic.likeCount);
		Outcome twice = new Outcome();
		TopicApi.likeTopic(String.valueOf(id), twice);
		failure(twice);
		Outcome favorited = new Outcome();
		TopicApi.favoriteTopic(id, favorited);
		assertEquals(1, ((JSONObject) ok(favorited)).getJSONArray("topics").getJSONObject(0).getInt("is_favorited"));

		Outcome notOwner = new Outcome();
		TopicApi.deleteTopic(id, notOwner);
		assertEquals(403, failure(notOwner));
		LoginManager.loginUser = ann;
		Outcome deleted = new Outcome();
		TopicApi.deleteTopic(id, deleted);
		ok(deleted);
		Outcome gone = new Outcome();
		TopicApi.getTopicDetail(id, gone);
		assertEquals(404, failure(gone));
	}
}
