/*
 * Robolectric tests that call TopicApi directly against the SdkServer, which records every request
 * as an SdkServer.Call. login registers a user through AccountApi and stores it in the static
 * LoginManager.loginUser, the user every later API call acts for. Tests switch users by
 * reassigning that field between calls. Each call reports into an Outcome: ok() gives the result
 * the tests cast to a model or JSONObject, and failure() gives the error code. Tests check both
 * sides: the request (method, path, params, files) through lastCall, and the models parsed from
 * the responses.
 */
package com.elmetia.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
import com.elmetia.network.request.Outcome;
import com.elmetia.pagination.TopicReplyPagination;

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

	@Before
	public void setUp() throws Exception {
		server = SdkServer.start();
		// The API needs AppContext initialized with the application before any call, so this runs
		// in setUp after the server starts.
		AppContext.init(RuntimeEnvironment.getApplication(), "key", "secret");
	}

	@After
	public void tearDown() {
		// The logged-in user is static, so it is cleared to start the next test logged out.
		LoginManager.loginUser = null;
		server.stop();
	}

	/**
	 * The newest recorded request. With no calls, get(-1) throws IndexOutOfBoundsException under
	 * the List contract.
	 */
	private SdkServer.Call lastCall() {
		return server.calls().get(server.calls().size() - 1);
	}

	/** Registers a user on the stand-in server and logs it in. */
	private static User login(String name) {
		// Registers with the password "secret1" and makes the new user the logged-in one, without
		// a separate login call.
		Outcome registered = new Outcome();
		AccountApi.registerByNickname(name, "secret1", registered);
		User user = (User) registered.ok();
		LoginManager.loginUser = user;
		return user;
	}

	private static long createTopic(String title, ArrayList<byte[]> images) throws Exception {
		Outcome created = new Outcome();
		// Category is 3, images may be null, and each image size is packed as width << 16 |
		// height. For example, 640 << 16 | 480 is 41943520, which the request's origin_opts sends
		// back as w "640", h "480".
		TopicApi.createTopic(title, "content of " + title, 3, images, Arrays.asList(640 << 16 | 480, 100 << 16 | 50), created);
		// The create response is a JSONObject, and the new topic's id is read from its topic_id
		// field.
		return ((JSONObject) created.ok()).getLong("topic_id");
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
		// The two byte arrays go out as two uploaded files, alongside the title, category and the
		// user's token.
		assertEquals(2, call.files.size());
		JSONObject size = new JSONObject(call.param("origin_opts")).getJSONObject("meta").getJSONArray("image_size").getJSONObject(0);
		assertEquals("640", size.getString("w"));
		assertEquals("480", size.getString("h"));

		// Attaches a poll to the topic. The ids of two further topics, titled Red and Blue, are
		// passed as its last arguments, and the detail then shows them as the vote's options.
		Topics.of(server).addPoll(id, true, 3600, createTopic("Red", null), createTopic("Blue", null));
		Outcome detail = new Outcome();
		TopicApi.getTopicDetail(id, detail);
		Topic topic = (Topic) detail.ok();
		assertEquals("GET", lastCall().method);
		assertEquals("Hello", topic.title);
		assertEquals("content of Hello", topic.getContent().toString());
		assertEquals(2, topic.images.size());
		assertEquals(ann.userId, topic.creator.userId);
		assertEquals("ann", topic.creator.nickname);
		assertEquals(3, topic.category);
		// With the poll attached, the detail reports style 1 and two style options with time
		// remaining. ann has not voted.
		assertEquals(1, topic.style);
		assertEquals(2, topic.styleOptions.count);
		assertTrue(topic.styleOptions.remainingTime > 0);
		assertEquals("Blue", topic.vote.options.get(1).desc);
		assertEquals(1, topic.vote.type);
		assertFalse(topic.vote.voted);

		// bob becomes the logged-in user, so the vote is cast as bob.
		login("bob");
		Outcome vote = new Outcome();
		// Option ids are sent as the ids parameter. Voting "2" marks the second counter (index 1)
		// as selected, with a total of one.
		TopicApi.voteTopic(String.valueOf(id), "2", vote);
		Poll poll = (Poll) vote.ok();
		assertEquals("POST", lastCall().method);
		assertEquals("2", lastCall().param("ids"));
		assertTrue(poll.voted);
		assertEquals(1, poll.total);
		assertEquals(1, poll.counters.get(1).count);
		assertTrue(poll.counters.get(1).selected);
		assertFalse(poll.counters.get(0).selected);
		Outcome again = new Outcome();
		TopicApi.voteTopic(String.valueOf(id), "1", again);
		// A second vote by the same user fails with error code 150103.
		assertEquals(150103, again.failure());
	}

	@Test
	public void repliesAndTheirAnswersAreListedAndNotified() throws Exception {
		User ann = login("ann");
		long topicId = createTopic("Hello", null);
		User bob = login("bob");
		Outcome replied = new Outcome();
		// bob's reply comes back as a TopicReplyPagination for the topic, whose first item is the
		// new reply.
		TopicApi.createReply("Nice", null, topicId, replied);
		TopicReplyPagination created = (TopicReplyPagination) replied.ok();
		assertEquals(String.valueOf(topicId), created.topicId);
		Reply reply = (Reply) created.getItems().get(0);
		assertEquals(bob.userId, reply.creator.userId);

		// ann is restored by reassigning the static field, so her answer to bob's reply is made as
		// ann.
		LoginManager.loginUser = ann;
		Outcome answered = new Outcome();
		TopicApi.createReplyAnswer(reply.replyId, "Thanks", 0, answered);
		long answerId = ((JSONObject) answered.ok()).getLong("reply_answer_id");

		Outcome list = new Outcome();
		// The last argument, 1, is sent as need_answer=1, so each listed reply carries its
		// answers; offset 0, limit 20.
		TopicApi.getReplies(topicId, 0, 20, 1, list);
		TopicReplyPagination replies = (TopicReplyPagination) list.ok();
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
		// The answer detail returns a ReplyWithAnswers, whose answers2 list holds ann's answer.
		assertEquals("Thanks", ((ReplyWithAnswers) detail.ok()).answers2.get(0).content);

		Outcome notified = new Outcome();
		// bob, the reply's author, gets a notification of type 1 that holds both ann's answer and
		// his own reply.
		TopicApi.getNotifications(bob.userId, 0, 20, notified);
		Notification notification = (Notification) ((ListResponseSpec) notified.ok()).getItems().get(0);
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
		// A like returns a list whose first TopicSummary holds the topic as bob now sees it:
		// liked, with one like.
		Topic topic = ((TopicSummary) ((ListResponseSpec) liked.ok()).getItems().get(0)).topic;
		assertEquals("POST", lastCall().method);
		assertEquals(String.valueOf(id), lastCall().param("topic_id"));
		assertTrue(topic.liked);
		assertEquals(1, topic.likeCount);
		Outcome twice = new Outcome();
		TopicApi.likeTopic(String.valueOf(id), twice);
		// A second like by the same user must fail. Only failure() is called here, and its code is
		// not compared.
		twice.failure();
		Outcome favorited = new Outcome();
		TopicApi.favoriteTopic(id, favorited);
		// The favorite response is a JSONObject whose topics[0].is_favorited is 1.
		assertEquals(1, ((JSONObject) favorited.ok()).getJSONArray("topics").getJSONObject(0).getInt("is_favorited"));

		Outcome notOwner = new Outcome();
		TopicApi.deleteTopic(id, notOwner);
		// bob did not create the topic, so the delete fails with 403.
		assertEquals(403, notOwner.failure());
		LoginManager.loginUser = ann;
		Outcome deleted = new Outcome();
		TopicApi.deleteTopic(id, deleted);
		deleted.ok();
		Outcome gone = new Outcome();
		TopicApi.getTopicDetail(id, gone);
		// After ann, the creator, deletes it, the detail of the topic fails with 404.
		assertEquals(404, gone.failure());
	}
}
