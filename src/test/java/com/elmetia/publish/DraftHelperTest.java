/*
 * Checks that DraftHelper keeps non-empty drafts in memory, newest first, and writes them to a
 * file that loadDrafts reads back. Saves and removals queue their file writes on ToastUtil's work
 * executor, so the test waits for that queue before each loadDrafts. The in-memory list is static
 * and is cleared in setUp, so drafts from an earlier test don't appear in the counts.
 */
package com.elmetia.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.elmetia.core.AppContext;
import com.elmetia.model.Topic;
import com.elmetia.model.User;
import com.elmetia.open.GameWindow;
import com.elmetia.support.ToastUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DraftHelperTest {
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		AppContext.init(context, "key", "secret");
		// The drafts list is static and outlives each test, so it is emptied here before every
		// test.
		DraftHelper.drafts.clear();
	}

	/** Waits for the drafts file writes queued so far. */
	private static void awaitWrites() {
		GameWindow.awaitQueued(ToastUtil.getWorkExecutor());
	}

	@Test
	public void draftsAreSavedListedReadBackAndDeleted() throws Exception {
		// A draft is created with no title or content, and getDrafts stays empty until the draft
		// is saved with some text.
		DraftTopic text = DraftHelper.createTextDraft(context);
		assertTrue("an empty draft is not kept", DraftHelper.getDrafts().isEmpty());
		text.title = "Title";
		text.content = "Words";
		DraftHelper.saveDraft(context, text);
		Topic topic = new Topic();
		topic.topicId = 42;
		topic.creator = new User();
		// A draft's id is its creation time in ms: the second draft is made a ms later.
		while (System.currentTimeMillis() <= text.id) {
			Thread.yield();
		}
		DraftTopic reply = DraftHelper.createTopicDraft(context, topic);
		reply.content = "A reply";
		DraftHelper.saveDraft(context, reply);
		assertEquals(2, DraftHelper.getDrafts().size());
		// The reply was created later, so it comes first: the list is ordered newest first.
		assertEquals(reply, DraftHelper.getDrafts().get(0));

		// loadDrafts reads the file, so the queued writes must have finished first, or the file
		// could still hold fewer drafts.
		awaitWrites();
		List<DraftTopic> loaded = DraftHelper.loadDrafts(context);
		assertEquals(2, loaded.size());
		// The reply draft made from a topic reads back with type 1, with its originalTopic's id
		// and its content, so these fields survive the file round trip.
		assertEquals(1, loaded.get(0).type);
		assertEquals(42, loaded.get(0).originalTopic.topicId);
		assertEquals("A reply", loaded.get(0).content);
		assertEquals("Title", loaded.get(1).title);
		assertEquals(text.id, loaded.get(1).id);

		// Drafts are removed by their id, which is their creation time. The remaining draft must
		// then be the reply.
		DraftHelper.removeDraft(context, text.id);
		awaitWrites();
		loaded = DraftHelper.loadDrafts(context);
		assertEquals(1, loaded.size());
		assertEquals(reply.id, loaded.get(0).id);
	}
}
