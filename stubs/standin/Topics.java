/*
 * Stand-in for the community part of the SDK's game server: topics, replies and their answers
 * (sub replies), polls and votes, likes, favorites, collections, reports, the reply notifications
 * and the player's message box. attach() adds its endpoints to an SdkServer; the state is kept in memory, so a
 * topic created is then listed, a reply added is then shown and a vote is counted.
 *
 * Answers have the JSON shape the SDK's models read: a topic as model.Topic reads it (a poll in
 * "vote_data" and "style_opts"), a reply as model.Reply, an answer as model.Answer, lists as
 * ListResponseSpec reads them ("next_cursor", "ended", "time" and the list under its key). Times
 * are in seconds. The "cursor" of a list is what its callers send: a page index for the topic,
 * reply, user topic and notification lists, an offset for the answer list.
 *
 * Requests act for the user the accounts stand-in finds for them (userOf); a poll, a collection or
 * a message-box message, which the SDK cannot create, is set up with addPoll, addCollection and
 * addMessage. A message's status is "0" until it is reported read ("1"). activities() gives what
 * some users posted, for the friends stand-in's activity list.
 *
 * A moderator (setManager) tops, locks, highlights, moves, puts on the home page and quarantines
 * topics: topped topics lead the topic list, quarantined topics and replies leave the lists. The
 * search finds topics by keyword and counts the keywords for the hot keywords and the tips. The
 * hot page's answer gathers the topics put on the home page, the highlighted and the most popular
 * topics, the game's topic categories, the first collections (collection_more when there are
 * more) and the most influential players. The highlighted topics are also listed on their own, and
 * players are found by name.
 *
 * A player's profile (installProfiles): the counts of its topics, replies, favorites and the likes
 * its topics and replies received, its favorites, who liked its content, and its influence: 10
 * points a topic and 2 a reply it posted, and 1 a like these received; today's influence counts
 * what it posted today. The players with influence are ranked by it (rank 1 the most), on the hot
 * page too.
 *
 * A poll's options are other topics (child topics), as the SDK's polls are. A link in a topic's
 * text (an address) is sent as one of its links: the address of a topic or a collection that the
 * stand-in shares links to that topic or collection, any other to the address.
 *
 * A video that VideoServer has confirmed uploaded becomes its uploader's video topic (addVideo,
 * style 2), listed among the videos; its plays are counted (play).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class Topics {
	/** A topic; style 0 is text and images, 1 a poll, 2 a video. */
	static class TopicRec {
		long id;
		String creator;
		String title;
		String content;
		int category;
		long createTime;
		List<String> images = new ArrayList<String>();
		int style;
		PollRec poll;
		/** A video topic's (style 2): its length in seconds, signature, file address and plays. */
		long duration;
		String signdata, videoUrl;
		int playCount;
		/** Set by a moderator; a quarantined topic is left out of the lists. */
		boolean topped, locked, highlighted, quarantined;
		final Set<String> likes = new LinkedHashSet<String>();
		final Set<String> favorites = new LinkedHashSet<String>();
		final Set<String> reporters = new LinkedHashSet<String>();
	}

	/** A poll: its options (topics), type 1 for a single choice (2: several), and who chose what. */
	static class PollRec {
		final List<Long> options = new ArrayList<Long>();
		int type;
		long endTime;
		final Map<String, Set<Integer>> votes = new LinkedHashMap<String, Set<Integer>>();
	}

	static class ReplyRec {
		long id;
		long topicId;
		String creator;
		String content;
		long createTime;
		List<String> images = new ArrayList<String>();
		final Set<String> likes = new LinkedHashSet<String>();
		boolean quarantined;
	}

	/** An answer to a reply, possibly to another answer (target). */
	static class AnswerRec {
		long id;
		long replyId;
		long topicId;
		String creator;
		String content;
		long target;
		long createTime;
	}

	static class CollectionRec {
		String id;
		String title;
		String content;
		String cover;
		long createTime;
		int viewCount;
		final List<Long> topicIds = new ArrayList<Long>();
	}

	private static final Map<SdkServer, Topics> installed = Collections.synchronizedMap(new WeakHashMap<SdkServer, Topics>());

	private final SdkServer server;
	private final Map<Long, TopicRec> topics = new LinkedHashMap<Long, TopicRec>();
	private final Map<Long, ReplyRec> replies = new LinkedHashMap<Long, ReplyRec>();
	private final Map<Long, AnswerRec> answers = new LinkedHashMap<Long, AnswerRec>();
	private final Map<String, CollectionRec> collections = new LinkedHashMap<String, CollectionRec>();
	/** Each user's message-box messages (MessageItem JSON), oldest first. */
	private final Map<String, List<JSONObject>> messages = new HashMap<String, List<JSONObject>>();
	private final List<byte[]> files = new ArrayList<byte[]>();
	/** Reports received (type, type_id, rtype and the reporting user), in order. */
	public final List<Map<String, String>> reports = new ArrayList<Map<String, String>>();
	private long lastId;
	/**
	 * The moderation role and permissions (PermissionManager's names, e.g. "topic_lock") set up
	 * with setManager. The SDK's manage calls carry no user token, so they are the community's.
	 */
	private int manageRole;
	private final List<String> managePermissions = new ArrayList<String>();
	/** The topics a moderator put on the home page, by insert type (0: hot topics), newest first. */
	public final Map<Integer, List<Long>> inserted = new HashMap<Integer, List<Long>>();
	/** How often each keyword was searched, in the order first searched. */
	private final Map<String, Integer> searches = new LinkedHashMap<String, Integer>();

	/**
	 * Adds the endpoints to the server.
	 */
	public static Topics attach(SdkServer server) {
		Topics topics = new Topics(server);
		installed.put(server, topics);
		topics.install();
		topics.installHighlightsAndSearch();
		topics.installProfiles();
		return topics;
	}

	/**
	 * The stand-in attached to a server.
	 */
	public static Topics of(SdkServer server) {
		return installed.get(server);
	}

	private Topics(SdkServer server) {
		this.server = server;
	}

	/**
	 * Makes a topic a poll over other topics (its options, as the SDK's polls are), open for the
	 * given seconds.
	 */
	public synchronized void addPoll(long topicId, boolean singleChoice, long seconds, long... optionTopicIds) {
		TopicRec topic = topic(topicId);
		topic.style = 1;
		topic.poll = new PollRec();
		topic.poll.type = singleChoice ? 1 : 2;
		topic.poll.endTime = now() + seconds;
		for (long option : optionTopicIds) {
			topic.poll.options.add(topic(option).id);
		}
	}

	/**
	 * Adds a collection of topics, with its cover image (served back at the cover's address), and
	 * returns its id.
	 */
	public synchronized String addCollection(String title, String content, byte[] cover, long... topicIds) {
		CollectionRec collection = new CollectionRec();
		collection.id = String.valueOf(++lastId);
		collection.title = title;
		collection.content = content;
		collection.cover = server.keep("files/collection/" + collection.id + ".jpg", cover);
		collection.createTime = now();
		for (long id : topicIds) {
			collection.topicIds.add(id);
		}
		collections.put(collection.id, collection);
		return collection.id;
	}

	/**
	 * Puts a message (MessageItem fields: type, title, content, click_value, …) in a user's message
	 * box and returns its id.
	 */
	public synchronized String addMessage(String userId, JSONObject message) throws Exception {
		String id = String.valueOf(++lastId);
		message.put("msg_id", id).put("create_time", now()).put("status", "0").put("clicked", 0);
		List<JSONObject> box = messages.get(userId);
		if (box == null) {
			box = new ArrayList<JSONObject>();
			messages.put(userId, box);
		}
		box.add(message);
		return id;
	}

	/**
	 * Makes the community's moderator: a role and the permissions the manage calls are let through
	 * with, which the SDK cannot grant.
	 */
	public synchronized void setManager(int role, String... permissions) {
		manageRole = role;
		managePermissions.clear();
		Collections.addAll(managePermissions, permissions);
	}

	private void install() {
		server.on("game/topic/create", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return createTopic(call);
			}
		});
		server.on("game/topic/detail", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					return topicJson(topic(longParam(call, "topic_id")), userOf(call));
				}
			}
		});
		server.on("v3/game/topic/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return topicList(call);
			}
		});
		server.on("v3/user/topic/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return userTopics(call, 0, "topics");
			}
		});
		server.on("v3/game/video/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return userTopics(call, 2, "videos");
			}
		});
		server.on("game/topic/summaries", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return summaries(call);
			}
		});
		server.on("game/topic/delete", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					TopicRec topic = ownTopic(call);
					topics.remove(topic.id);
					for (ReplyRec reply : new ArrayList<ReplyRec>(replies.values())) {
						if (reply.topicId == topic.id) {
							removeReply(reply);
						}
					}
					return topicAnswer(topic, call);
				}
			}
		});
		server.on("game/topic/like", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return mark(call, true, true);
			}
		});
		server.on("game/topic/like/delete", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return mark(call, true, false);
			}
		});
		server.on("game/topic/favorite", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return mark(call, false, true);
			}
		});
		server.on("game/topic/favorite/delete", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return mark(call, false, false);
			}
		});
		server.on("topic/vote", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return vote(call);
			}
		});
		server.on("topic/reply/create", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return createReply(call);
			}
		});
		server.on("v3/topic/reply/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return replyList(call);
			}
		});
		server.on("topic/reply/delete", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					ReplyRec reply = reply(longParam(call, "reply_id"));
					own(call, reply.creator);
					removeReply(reply);
					return new JSONObject();
				}
			}
		});
		server.on("topic/reply/like", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return likeReply(call, true);
			}
		});
		server.on("topic/reply/like/delete", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return likeReply(call, false);
			}
		});
		server.on("v3/topic/reply/answer/create", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return createAnswer(call);
			}
		});
		server.on("v3/topic/reply/answer/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					ReplyRec reply = reply(longParam(call, "reply_id"));
					List<JSONObject> list = new ArrayList<JSONObject>();
					for (AnswerRec answer : answers.values()) {
						if (answer.replyId == reply.id) {
							list.add(answerJson(answer));
						}
					}
					return page(list, "answers", intParam(call, "cursor"), intParam(call, "count"), 0);
				}
			}
		});
		server.on("v3/topic/reply/answer/detail", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					AnswerRec answer = answerRec(longParam(call, "reply_answer_id"));
					JSONObject json = replyJson(reply(answer.replyId), userOf(call));
					JSONArray list = new JSONArray();
					for (AnswerRec a : answers.values()) {
						if (a.replyId == answer.replyId) {
							list.put(answerJson(a));
						}
					}
					return json.put("answers", list);
				}
			}
		});
		server.on("v3/topic/reply/answer/delete", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					AnswerRec answer = answerRec(longParam(call, "reply_answer_id"));
					own(call, answer.creator);
					answers.remove(answer.id);
					return new JSONObject();
				}
			}
		});
		server.on("v3/user/notification/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return notifications(call, false);
			}
		});
		server.on("v3/user/notification/list/send", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return notifications(call, true);
			}
		});
		server.on("v3/game/collection/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					JSONArray list = new JSONArray();
					for (CollectionRec collection : collections.values()) {
						list.put(collectionJson(collection, null));
					}
					return new JSONObject().put("collections", list).put("ended", 1);
				}
			}
		});
		server.on("v3/game/collection/detail", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					CollectionRec collection = collections.get(call.param("collection_id"));
					if (collection == null) {
						throw new SdkServer.Failure(404, "no such collection");
					}
					collection.viewCount++;
					return collectionJson(collection, userOf(call));
				}
			}
		});
		server.on("message/report/create", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String user = loggedIn(call);
				synchronized (Topics.this) {
					Map<String, String> report = new HashMap<String, String>(call.params);
					report.put("user_id", user);
					reports.add(report);
					if ("1".equals(call.param("type")) && topics.containsKey(longParam(call, "type_id"))) {
						topics.get(longParam(call, "type_id")).reporters.add(user);
					}
				}
				return new JSONObject();
			}
		});
		server.on("message/box/last_msg_id", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				List<JSONObject> box = box(call);
				synchronized (Topics.this) {
					long newest = box.isEmpty() ? 0 : box.get(box.size() - 1).getLong("msg_id");
					return new JSONObject().put("has_new", newest > longParam(call, "last_msg_id") ? 1 : 0)
							.put("last_msg_id", String.valueOf(newest));
				}
			}
		});
		server.on("message/box/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return messageList(call);
			}
		});
		server.on("message/box/read", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				List<String> ids = java.util.Arrays.asList(String.valueOf(call.param("msg_ids")).split(","));
				List<JSONObject> box = box(call);
				synchronized (Topics.this) {
					for (JSONObject message : box) {
						if (ids.contains(message.getString("msg_id")) && "0".equals(message.getString("status"))) {
							message.put("status", "1");
						}
					}
				}
				return new JSONObject();
			}
		});
		server.on("message/box/click", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					message(call).put("clicked", 1);
				}
				return new JSONObject();
			}
		});
		server.on("message/box/download_click", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					JSONObject message = message(call);
					message.put("download_clicks", message.optInt("download_clicks") + 1);
				}
				return new JSONObject();
			}
		});
		server.on("v3/game/manage/permission", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					return new JSONObject().put("role", manageRole).put("permission", new JSONArray(managePermissions));
				}
			}
		});
		server.on("game/manage/topic/lock", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					managed(call, "topic_lock").locked = true;
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/unlock", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					managed(call, "topic_unlock").locked = false;
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/top", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					managed(call, "topic_top").topped = true;
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/untop", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					managed(call, "topic_untop").topped = false;
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/highlight", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					managed(call, "topic_highlight").highlighted = true;
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/unhighlight", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					managed(call, "topic_unhighlight").highlighted = false;
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/category", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					managed(call, "topic_category").category = intParam(call, "category");
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/hot/insert", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					TopicRec topic = managed(call, "topic_insert_topic");
					int type = intParam(call, "type");
					if (!inserted.containsKey(type)) {
						inserted.put(type, new ArrayList<Long>());
					}
					inserted.get(type).remove(topic.id);
					inserted.get(type).add(0, topic.id);
					return new JSONObject();
				}
			}
		});
		server.on("game/manage/topic/report", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// Quarantines a topic (type 1) or a reply (type 2): it is left out of the lists.
				synchronized (Topics.this) {
					allowed("topic_report");
					if (intParam(call, "type") == 1) {
						topic(longParam(call, "type_id")).quarantined = true;
					} else {
						reply(longParam(call, "type_id")).quarantined = true;
					}
					return new JSONObject();
				}
			}
		});
		server.on("v3/user/follow/topics", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// The topics of the users the caller follows; a call without a token follows
				// nobody.
				String user = userOf(call);
				List<String> follows = user == null ? new ArrayList<String>() : Accounts.follows(user);
				synchronized (Topics.this) {
					List<TopicRec> list = new ArrayList<TopicRec>();
					for (TopicRec topic : newestFirst(topics.values())) {
						if (follows.contains(topic.creator)) {
							list.add(topic);
						}
					}
					return feed(list, call, user, intParam(call, "cursor"), intParam(call, "count"), 0);
				}
			}
		});
		server.on("v3/game/topic/video/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					List<TopicRec> list = new ArrayList<TopicRec>();
					for (TopicRec topic : newestFirst(topics.values())) {
						if (topic.style == 2) {
							list.add(topic);
						}
					}
					return feed(list, call, userOf(call), intParam(call, "cursor"), intParam(call, "count"), 0);
				}
			}
		});
		server.on("game/topic/search", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// Topics of the category (0: all) whose title or content holds the keyword,
				// created up to "time"; the keyword is counted for the hot keywords.
				String keyword = call.param("keyword") == null ? "" : call.param("keyword").trim().toLowerCase();
				int category = intParam(call, "category");
				long time = longParam(call, "time");
				synchronized (Topics.this) {
					if (keyword.length() > 0) {
						searches.put(keyword, searches.containsKey(keyword) ? searches.get(keyword) + 1 : 1);
					}
					List<TopicRec> list = new ArrayList<TopicRec>();
					for (TopicRec topic : newestFirst(topics.values())) {
						if ((category == 0 || topic.category == category) && (time <= 0 || topic.createTime <= time)
								&& (topic.title.toLowerCase().contains(keyword) || topic.content.toLowerCase().contains(keyword))) {
							list.add(topic);
						}
					}
					return feed(list, call, userOf(call), intParam(call, "pageindex"), intParam(call, "pagesize"), time);
				}
			}
		});
		server.on("game/keyword/hots", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Topics.this) {
					JSONArray list = new JSONArray();
					for (String keyword : mostSearched(null, intParam(call, "count"))) {
						list.put(new JSONObject().put("keyword", keyword));
					}
					return new JSONObject().put("hots", list).put("ended", 1);
				}
			}
		});
		server.on("game/keyword/tips", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String keyword = call.param("keyword") == null ? "" : call.param("keyword").trim().toLowerCase();
				synchronized (Topics.this) {
					return new JSONObject().put("tips", new JSONArray(mostSearched(keyword, intParam(call, "count"))));
				}
			}
		});
		server.on("v3/game/topic/home", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// The hot page: the topics put on the home page (featured), the highlighted ones,
				// the most replied and liked ones (popular), the game's topic categories and the
				// collections.
				String user = userOf(call);
				JSONArray categories;
				synchronized (CoreEndpoints.current()) {
					categories = CoreEndpoints.current().gameConfig.getJSONObject("topic_config").getJSONArray("category_list");
				}
				synchronized (Topics.this) {
					JSONArray featured = new JSONArray(), highlighted = new JSONArray(), popular = new JSONArray();
					List<Long> home = inserted.containsKey(0) ? inserted.get(0) : new ArrayList<Long>();
					for (long id : home) {
						TopicRec topic = topics.get(id);
						if (topic != null && !topic.quarantined) {
							featured.put(topicJson(topic, user));
						}
					}
					List<TopicRec> byCount = newestFirst(topics.values());
					Collections.sort(byCount, new java.util.Comparator<TopicRec>() {
						@Override
						public int compare(TopicRec a, TopicRec b) {
							return count(b) + b.likes.size() - count(a) - a.likes.size();
						}
					});
					for (TopicRec topic : byCount) {
						if (!topic.quarantined) {
							popular.put(topicJson(topic, user));
							if (topic.highlighted) {
								highlighted.put(topicJson(topic, user));
							}
						}
					}
					JSONArray list = new JSONArray();
					for (CollectionRec collection : collections.values()) {
						if (list.length() < HOME_COLLECTIONS) {
							list.put(collectionJson(collection, user));
						}
					}
					return new JSONObject().put("featured_topics", featured).put("highlight_topics", highlighted)
							.put("popular_topics", popular).put("topic_categories", categories).put("collections", list)
							.put("collection_more", collections.size() > HOME_COLLECTIONS ? 1 : 0)
							.put("influence_tops", influencers(HOME_INFLUENCERS));
				}
			}
		});
	}

	private JSONObject createTopic(SdkServer.Call call) throws Exception {
		String user = loggedIn(call);
		String title = call.param("title");
		String content = call.param("content");
		if (empty(title) && empty(content) && call.files.isEmpty()) {
			throw new SdkServer.Failure(1, "empty topic");
		}
		synchronized (this) {
			TopicRec topic = new TopicRec();
			topic.id = ++lastId;
			topic.creator = user;
			topic.title = title == null ? "" : title;
			topic.content = content == null ? "" : content;
			topic.category = intParam(call, "category");
			topic.createTime = now();
			topic.images = saveFiles(call, "topic");
			topics.put(topic.id, topic);
			return topicJson(topic, user);
		}
	}

	private JSONObject createReply(SdkServer.Call call) throws Exception {
		String user = loggedIn(call);
		synchronized (this) {
			TopicRec topic = topic(longParam(call, "topic_id"));
			String content = call.param("content");
			if (empty(content) && call.files.isEmpty()) {
				throw new SdkServer.Failure(1, "empty reply");
			}
			ReplyRec reply = new ReplyRec();
			reply.id = ++lastId;
			reply.topicId = topic.id;
			reply.creator = user;
			reply.content = content == null ? "" : content;
			reply.createTime = now();
			reply.images = saveFiles(call, "reply");
			replies.put(reply.id, reply);
			return new JSONObject().put("topic_id", String.valueOf(topic.id))
					.put("replies", new JSONArray().put(replyJson(reply, user)));
		}
	}

	private JSONObject createAnswer(SdkServer.Call call) throws Exception {
		String user = loggedIn(call);
		synchronized (this) {
			ReplyRec reply = reply(longParam(call, "reply_id"));
			String content = call.param("content");
			if (empty(content)) {
				throw new SdkServer.Failure(1, "empty answer");
			}
			AnswerRec answer = new AnswerRec();
			answer.id = ++lastId;
			answer.replyId = reply.id;
			answer.topicId = reply.topicId;
			answer.creator = user;
			answer.content = content;
			answer.target = longParam(call, "target_reply_answer_id");
			if (answer.target != 0) {
				answerRec(answer.target);
			}
			answer.createTime = now();
			answers.put(answer.id, answer);
			return answerJson(answer);
		}
	}

	private JSONObject topicList(SdkServer.Call call) throws Exception {
		String user = userOf(call);
		int category = intParam(call, "category");
		synchronized (this) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (TopicRec topic : toppedFirst(newestFirst(topics.values()))) {
				if ((category == 0 || topic.category == category) && !topic.quarantined) {
					list.add(topicJson(topic, user).put("type", "topic"));
				}
			}
			int count = intParam(call, "count");
			return page(list, "topics", intParam(call, "cursor") * count, count, 0);
		}
	}

	/**
	 * The topics of one user (style 2: the videos), newest first, created before "time".
	 */
	private JSONObject userTopics(SdkServer.Call call, int style, String key) throws Exception {
		String user = userOf(call);
		String owner = call.param("user_id");
		long time = longParam(call, "time");
		synchronized (this) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (TopicRec topic : newestFirst(topics.values())) {
				if (topic.creator.equals(owner) && (style == 2) == (topic.style == 2)
						&& (time <= 0 || topic.createTime <= time)) {
					list.add(topicJson(topic, user));
				}
			}
			int count = intParam(call, "count");
			return page(list, key, intParam(call, "cursor") * count, count, time);
		}
	}

	private JSONObject replyList(SdkServer.Call call) throws Exception {
		String user = userOf(call);
		synchronized (this) {
			TopicRec topic = topic(longParam(call, "topic_id"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (ReplyRec reply : replies.values()) {
				if (reply.topicId == topic.id && !reply.quarantined) {
					JSONObject json = replyJson(reply, user);
					if (intParam(call, "need_answer") == 0) {
						json.remove("answers");
					}
					list.add(json);
				}
			}
			int count = intParam(call, "count");
			return page(list, "replies", intParam(call, "cursor") * count, count, 0)
					.put("topic_id", String.valueOf(topic.id));
		}
	}

	private JSONObject summaries(SdkServer.Call call) throws Exception {
		String user = userOf(call);
		JSONArray list = new JSONArray();
		String ids = call.param("topic_ids");
		synchronized (this) {
			for (String id : ids == null ? new String[0] : ids.split(",")) {
				TopicRec topic = id.length() == 0 ? null : topics.get(Long.parseLong(id));
				if (topic == null) {
					continue;
				}
				JSONArray last = new JSONArray();
				for (ReplyRec reply : replies.values()) {
					if (reply.topicId == topic.id) {
						last.put(replyJson(reply, user));
					}
				}
				list.put(new JSONObject().put("topic_id", topic.id)
						.put("is_liked", topic.likes.contains(user) ? 1 : 0)
						.put("is_favorited", topic.favorites.contains(user) ? 1 : 0)
						.put("reply_count", count(topic))
						.put("replies", last));
			}
		}
		return new JSONObject().put("summaries", list);
	}

	/**
	 * Likes (like true) or favorites a topic for the user, or takes that back (on false).
	 */
	private JSONObject mark(SdkServer.Call call, boolean like, boolean on) throws Exception {
		String user = loggedIn(call);
		synchronized (this) {
			TopicRec topic = topic(longParam(call, "topic_id"));
			Set<String> set = like ? topic.likes : topic.favorites;
			if (on ? !set.add(user) : !set.remove(user)) {
				throw new SdkServer.Failure(1, on ? "already done" : "not done");
			}
			likedAt.put("topic " + topic.id + " " + user, System.currentTimeMillis());
			return topicAnswer(topic, call);
		}
	}

	private JSONObject likeReply(SdkServer.Call call, boolean on) throws Exception {
		String user = loggedIn(call);
		synchronized (this) {
			ReplyRec reply = reply(longParam(call, "reply_id"));
			if (on ? !reply.likes.add(user) : !reply.likes.remove(user)) {
				throw new SdkServer.Failure(1, on ? "already liked" : "not liked");
			}
			likedAt.put("reply " + reply.id + " " + user, System.currentTimeMillis());
			return new JSONObject();
		}
	}

	/**
	 * Counts a vote: "ids" are the chosen options numbered from 1, joined with commas. A user
	 * votes once; a closed poll takes no votes.
	 */
	private JSONObject vote(SdkServer.Call call) throws Exception {
		String user = loggedIn(call);
		synchronized (this) {
			TopicRec topic = topic(longParam(call, "topic_id"));
			PollRec poll = topic.poll;
			if (poll == null) {
				throw new SdkServer.Failure(1, "not a poll");
			}
			if (poll.votes.containsKey(user)) {
				throw new SdkServer.Failure(150103, "already voted");
			}
			if (poll.endTime <= now()) {
				throw new SdkServer.Failure(150104, "the poll is closed");
			}
			Set<Integer> chosen = new LinkedHashSet<Integer>();
			for (String id : call.param("ids") == null ? new String[0] : call.param("ids").split(",")) {
				int option = id.length() == 0 ? 0 : Integer.parseInt(id.trim());
				if (option < 1 || option > poll.options.size()) {
					throw new SdkServer.Failure(1, "no such option: " + id);
				}
				chosen.add(option - 1);
			}
			if (chosen.isEmpty() || poll.type == 1 && chosen.size() > 1) {
				throw new SdkServer.Failure(1, "wrong number of options");
			}
			poll.votes.put(user, chosen);
			return pollJson(topic, user);
		}
	}

	/**
	 * The reply notifications of a user: received (replies to the user's topics, answers to the
	 * user's replies or answers) or, with sent, the user's own replies and answers. Type 0 carries
	 * the topic and the reply, type 1 the answer and the reply or the answered answer.
	 */
	private JSONObject notifications(SdkServer.Call call, boolean sent) throws Exception {
		String user = call.param("user_id");
		synchronized (this) {
			List<Object[]> found = new ArrayList<Object[]>();
			for (ReplyRec reply : replies.values()) {
				TopicRec topic = topics.get(reply.topicId);
				if (topic != null && (sent ? reply.creator.equals(user)
						: topic.creator.equals(user) && !reply.creator.equals(user))) {
					found.add(new Object[] { reply.createTime, new JSONObject().put("type", 0)
							.put("topic", topicJson(topic, user)).put("reply", replyJson(reply, user)) });
				}
			}
			for (AnswerRec answer : answers.values()) {
				ReplyRec reply = replies.get(answer.replyId);
				AnswerRec target = answers.get(answer.target);
				String to = target != null ? target.creator : reply == null ? null : reply.creator;
				if (sent ? answer.creator.equals(user) : user.equals(to) && !answer.creator.equals(user)) {
					JSONObject json = new JSONObject().put("type", 1).put("reply_answer", answerJson(answer));
					if (target != null) {
						json.put("target_reply_answer", answerJson(target));
					} else if (reply != null) {
						json.put("reply", replyJson(reply, user));
					}
					found.add(new Object[] { answer.createTime, json });
				}
			}
			Collections.sort(found, new java.util.Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					return Long.compare((Long) b[0], (Long) a[0]);
				}
			});
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Object[] n : found) {
				list.add((JSONObject) n[1]);
			}
			int count = intParam(call, "count");
			return page(list, "notifications", intParam(call, "cursor") * count, count, 0);
		}
	}

	/**
	 * A page of the user's messages, newest first, older than the message id "cursor" (0: from
	 * the newest), with last_msg_id the cursor of the next page.
	 */
	private JSONObject messageList(SdkServer.Call call) throws Exception {
		List<JSONObject> box = box(call);
		long cursor = longParam(call, "cursor");
		int count = intParam(call, "count");
		synchronized (this) {
			JSONArray list = new JSONArray();
			String next = String.valueOf(cursor);
			boolean more = false;
			for (int i = box.size() - 1; i >= 0; i--) {
				JSONObject message = box.get(i);
				if (cursor != 0 && message.getLong("msg_id") >= cursor) {
					continue;
				}
				if (count > 0 && list.length() == count) {
					more = true;
					break;
				}
				list.put(new JSONObject(message.toString()));
				next = message.getString("msg_id");
			}
			return new JSONObject().put("messages", list).put("last_msg_id", next).put("ended", more ? 0 : 1);
		}
	}

	private synchronized List<JSONObject> box(SdkServer.Call call) {
		String user = loggedIn(call);
		List<JSONObject> box = messages.get(user);
		return box == null ? new ArrayList<JSONObject>() : box;
	}

	private JSONObject message(SdkServer.Call call) throws Exception {
		for (JSONObject message : box(call)) {
			if (message.getString("msg_id").equals(call.param("msg_id"))) {
				return message;
			}
		}
		throw new SdkServer.Failure(404, "no such message");
	}

	/**
	 * The answer of a change to one topic: the topic in a "topics" list, as the SDK reads it.
	 */
	private JSONObject topicAnswer(TopicRec topic, SdkServer.Call call) throws Exception {
		return new JSONObject().put("topics", new JSONArray().put(topicJson(topic, userOf(call))));
	}

	private JSONObject topicJson(TopicRec topic, String user) throws Exception {
		JSONObject json = new JSONObject();
		json.put("topic_id", topic.id);
		json.put("creator", profile(topic.creator));
		json.put("title", topic.title);
		json.put("content", topic.content);
		json.put("category", topic.category);
		json.put("create_time", topic.createTime);
		json.put("modify_time", topic.createTime);
		json.put("like_count", topic.likes.size());
		json.put("favorite_count", topic.favorites.size());
		json.put("reply_count", count(topic));
		json.put("is_liked", topic.likes.contains(user) ? 1 : 0);
		json.put("is_favorited", topic.favorites.contains(user) ? 1 : 0);
		json.put("is_reported", topic.reporters.contains(user) ? 1 : 0);
		json.put("topped", topic.topped ? 1 : 0);
		json.put("locked", topic.locked ? 1 : 0);
		json.put("highlighted", topic.highlighted ? 1 : 0);
		json.put("share_url", server.address() + "/topic/" + topic.id);
		JSONObject reward = CoreEndpoints.current().shareReward(0, String.valueOf(topic.id), user);
		if (reward != null) {
			json.put("share_reward", reward);
		}
		JSONArray images = new JSONArray();
		for (String url : topic.images) {
			images.put(new JSONObject().put("url", url));
		}
		json.put("images", images);
		json.put("style", topic.style);
		json.put("extend_opts", new JSONObject().put("links", links(topic.content)));
		if (topic.poll != null) {
			JSONObject poll = pollJson(topic, user);
			long left = Math.max(0, topic.poll.endTime - now());
			json.put("style_value", poll.getInt("total"));
			json.put("style_opts", new JSONObject().put("count", topic.poll.options.size())
					.put("remaining_time", left).put("state", left > 0 ? 1 : 0));
			json.put("vote_data", poll);
		}
		if (topic.style == 2) {
			json.put("style_value", topic.createTime);
			json.put("style_opts", new JSONObject().put("duration", topic.duration).put("signdata", topic.signdata)
					.put("play_count", topic.playCount)
					.put("video_urls", new JSONArray().put(new JSONObject().put("q_name", "SD").put("url", topic.videoUrl))));
		}
		return json;
	}

	private JSONObject pollJson(TopicRec topic, String user) throws Exception {
		PollRec poll = topic.poll;
		int[] counts = new int[poll.options.size()];
		int total = 0;
		for (Set<Integer> chosen : poll.votes.values()) {
			total++;
			for (int option : chosen) {
				counts[option]++;
			}
		}
		Set<Integer> mine = poll.votes.get(user);
		JSONArray options = new JSONArray();
		JSONArray counters = new JSONArray();
		JSONArray children = new JSONArray();
		for (int i = 0; i < counts.length; i++) {
			// an option is a topic: its title and first image, type 1 for a video; a deleted one
			// is left out of the child topics
			TopicRec option = topics.get(poll.options.get(i));
			JSONObject json = new JSONObject().put("type_id", poll.options.get(i));
			if (option != null) {
				json.put("desc", option.title).put("icon_url", option.images.isEmpty() ? "" : option.images.get(0))
						.put("type", option.style == 2 ? 1 : 0);
				children.put(topicJson(option, user));
			}
			options.put(json);
			counters.put(new JSONObject().put("count", counts[i]).put("select", mine != null && mine.contains(i) ? 1 : 0));
		}
		return new JSONObject().put("topic_id", topic.id).put("total", total).put("type", poll.type)
				.put("end_time", Math.max(0, poll.endTime - now())).put("voted", mine != null ? 1 : 0)
				.put("options", options).put("counters", counters).put("child_topics", children);
	}

	private JSONObject replyJson(ReplyRec reply, String user) throws Exception {
		JSONObject json = new JSONObject();
		json.put("reply_id", reply.id);
		json.put("topic_id", reply.topicId);
		json.put("creator", profile(reply.creator));
		json.put("content", reply.content);
		json.put("create_time", reply.createTime);
		json.put("like_count", reply.likes.size());
		json.put("is_liked", reply.likes.contains(user) ? 1 : 0);
		JSONArray images = new JSONArray();
		for (String url : reply.images) {
			images.put(new JSONObject().put("url", url));
		}
		json.put("images", images);
		JSONArray list = new JSONArray();
		for (AnswerRec answer : answers.values()) {
			if (answer.replyId == reply.id) {
				list.put(answerJson(answer));
			}
		}
		json.put("answers", list);
		return json;
	}

	private JSONObject answerJson(AnswerRec answer) throws Exception {
		JSONObject json = new JSONObject();
		json.put("reply_answer_id", answer.id);
		json.put("reply_id", answer.replyId);
		json.put("topic_id", answer.topicId);
		json.put("content", answer.content);
		json.put("create_time", answer.createTime);
		json.put("creator", profile(answer.creator));
		AnswerRec target = answers.get(answer.target);
		if (target != null) {
			json.put("target_user", profile(target.creator));
		}
		return json;
	}

	private JSONObject collectionJson(CollectionRec collection, String user) throws Exception {
		JSONObject json = new JSONObject();
		json.put("collection_id", collection.id);
		json.put("title", collection.title);
		json.put("content", collection.content);
		json.put("cover_icon_url", collection.cover);
		json.put("view_count", collection.viewCount);
		json.put("create_date", collection.createTime);
		json.put("share_url", server.address() + "/collection/" + collection.id);
		JSONObject reward = CoreEndpoints.current().shareReward(1, collection.id, user);
		if (reward != null) {
			json.put("share_reward", reward);
		}
		JSONArray list = new JSONArray();
		int likes = 0;
		for (long id : collection.topicIds) {
			TopicRec topic = topics.get(id);
			if (topic != null) {
				list.put(topicJson(topic, user));
				likes += topic.likes.size();
			}
		}
		json.put("like_count", likes);
		json.put("topics", list);
		return json;
	}

	/**
	 * One page of a list: count items from offset, with the cursor after them and "ended" 1 once
	 * nothing follows.
	 */
	private static JSONObject page(List<JSONObject> list, String key, int offset, int count, long time) throws Exception {
		int from = Math.max(0, Math.min(offset, list.size()));
		int to = count <= 0 ? list.size() : Math.min(list.size(), from + count);
		JSONArray array = new JSONArray();
		for (int i = from; i < to; i++) {
			array.put(list.get(i));
		}
		return new JSONObject().put(key, array).put("total", list.size()).put("next_cursor", to)
				.put("ended", to >= list.size() ? 1 : 0).put("time", time > 0 ? time : now());
	}

	private List<String> saveFiles(SdkServer.Call call, String kind) {
		List<String> urls = new ArrayList<String>();
		for (int i = 0; call.files.containsKey("images" + i); i++) {
			files.add(call.files.get("images" + i));
			urls.add(server.keep("files/" + kind + "/" + files.size() + ".jpg", call.files.get("images" + i)));
		}
		return urls;
	}

	/**
	 * Removes a reply with its answers.
	 */
	private void removeReply(ReplyRec reply) {
		replies.remove(reply.id);
		for (AnswerRec answer : new ArrayList<AnswerRec>(answers.values())) {
			if (answer.replyId == reply.id) {
				answers.remove(answer.id);
			}
		}
	}

	private int count(TopicRec topic) {
		int n = 0;
		for (ReplyRec reply : replies.values()) {
			if (reply.topicId == topic.id) {
				n++;
			}
		}
		return n;
	}

	/**
	 * A page of topics as the feed lists (FeedItem) read them, leaving out quarantined ones;
	 * cursor is a page index.
	 */
	private JSONObject feed(List<TopicRec> topics, SdkServer.Call call, String user, int cursor, int count, long time)
			throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (TopicRec topic : topics) {
			if (!topic.quarantined) {
				list.add(topicJson(topic, user).put("type", "topic"));
			}
		}
		return page(list, "topics", cursor * count, count, time);
	}

	/**
	 * The searched keywords holding part (all when null), the most searched first, at most count.
	 */
	private List<String> mostSearched(String part, int count) {
		List<String> list = new ArrayList<String>();
		for (String keyword : searches.keySet()) {
			if (part == null || keyword.contains(part)) {
				list.add(keyword);
			}
		}
		Collections.sort(list, new java.util.Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return searches.get(b) - searches.get(a);
			}
		});
		return count > 0 && list.size() > count ? list.subList(0, count) : list;
	}

	/**
	 * The topic of a manage call, which the moderator's permission must allow.
	 */
	private TopicRec managed(SdkServer.Call call, String permission) {
		allowed(permission);
		return topic(longParam(call, "topic_id"));
	}

	private void allowed(String permission) {
		if (!managePermissions.contains(permission)) {
			throw new SdkServer.Failure(403, "no permission: " + permission);
		}
	}

	private static List<TopicRec> toppedFirst(List<TopicRec> list) {
		Collections.sort(list, new java.util.Comparator<TopicRec>() {
			@Override
			public int compare(TopicRec a, TopicRec b) {
				return (b.topped ? 1 : 0) - (a.topped ? 1 : 0);
			}
		});
		return list;
	}

	private static List<TopicRec> newestFirst(java.util.Collection<TopicRec> all) {
		List<TopicRec> list = new ArrayList<TopicRec>(all);
		Collections.reverse(list);
		return list;
	}

	private TopicRec topic(long id) {
		TopicRec topic = topics.get(id);
		if (topic == null) {
			throw new SdkServer.Failure(404, "no such topic");
		}
		return topic;
	}

	private ReplyRec reply(long id) {
		ReplyRec reply = replies.get(id);
		if (reply == null) {
			throw new SdkServer.Failure(404, "no such reply");
		}
		return reply;
	}

	private AnswerRec answerRec(long id) {
		AnswerRec answer = answers.get(id);
		if (answer == null) {
			throw new SdkServer.Failure(404, "no such answer");
		}
		return answer;
	}

	private TopicRec ownTopic(SdkServer.Call call) {
		TopicRec topic = topic(longParam(call, "topic_id"));
		own(call, topic.creator);
		return topic;
	}

	private void own(SdkServer.Call call, String creator) {
		if (!creator.equals(loggedIn(call))) {
			throw new SdkServer.Failure(403, "not yours");
		}
	}

	/**
	 * The logged-in user of the request; a request without one fails.
	 */
	private String loggedIn(SdkServer.Call call) {
		String user = userOf(call);
		if (user == null) {
			throw new SdkServer.Failure(Accounts.NOT_LOGGED_IN, "not logged in");
		}
		return user;
	}

	/**
	 * The logged-in user of the request (the accounts stand-in's user of its token), or null when
	 * the request carries no token.
	 */
	private static String userOf(SdkServer.Call call) {
		return call.param("user_token") == null ? null : Accounts.userOf(call);
	}

	/**
	 * A user's public JSON, as the "creator" of a topic, reply or answer.
	 */
	private static JSONObject profile(String userId) throws Exception {
		JSONObject user = Accounts.user(userId);
		return user != null ? user : new JSONObject().put("user_id", userId);
	}

	private static long longParam(SdkServer.Call call, String name) {
		String value = call.param(name);
		return empty(value) ? 0 : Long.parseLong(value);
	}

	private static int intParam(SdkServer.Call call, String name) {
		String value = call.param(name);
		return empty(value) ? 0 : Integer.parseInt(value);
	}

	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/**
	 * Makes a confirmed video its uploader's video topic (style 2): the title, content, category,
	 * duration (seconds) and signature that game/video/create/qiniu received, the file served at
	 * its address. Returns the topic's id.
	 */
	synchronized long addVideo(String user, Map<String, String> params, byte[] file) {
		TopicRec topic = new TopicRec();
		topic.id = ++lastId;
		topic.creator = user;
		topic.title = params.get("title") == null ? "" : params.get("title");
		topic.content = params.get("content") == null ? "" : params.get("content");
		topic.category = params.get("category") == null ? 0 : Integer.parseInt(params.get("category"));
		topic.createTime = now();
		topic.style = 2;
		topic.duration = Long.parseLong(params.get("duration"));
		topic.signdata = params.get("signdata");
		topic.videoUrl = server.keep("files/video/" + topic.id + ".mp4", file);
		topics.put(topic.id, topic);
		return topic.id;
	}

	/**
	 * Counts one play of a video topic (topic/play).
	 */
	synchronized void play(long topicId) {
		topic(topicId).playCount++;
	}

	/**
	 * What the users did, newest first, as the friends' activity list shows it: each topic they
	 * posted ("topic") and each reply ("reply", with its topic), seen by the viewer.
	 */
	public synchronized List<JSONObject> activities(java.util.Collection<String> users, String viewer) throws Exception {
		// By id, which grows with each topic and reply made.
		java.util.TreeMap<Long, JSONObject> done = new java.util.TreeMap<Long, JSONObject>(Collections.reverseOrder());
		for (TopicRec topic : topics.values()) {
			if (users.contains(topic.creator) && !topic.quarantined) {
				done.put(topic.id, new JSONObject().put("type", "topic").put("actor", profile(topic.creator))
						.put("topic", topicJson(topic, viewer)).put("create_time", String.valueOf(topic.createTime)));
			}
		}
		for (ReplyRec reply : replies.values()) {
			if (users.contains(reply.creator) && !reply.quarantined) {
				done.put(reply.id, new JSONObject().put("type", "reply").put("actor", profile(reply.creator))
						.put("topic", topicJson(topic(reply.topicId), viewer)).put("reply", replyJson(reply, viewer))
						.put("create_time", String.valueOf(reply.createTime)));
			}
		}
		return new ArrayList<JSONObject>(done.values());
	}

	/** How many collections and players the hot page's answer holds at most. */
	static final int HOME_COLLECTIONS = 2;
	static final int HOME_INFLUENCERS = 5;

	/**
	 * The endpoints of the highlighted topics' list and of the players' search.
	 */
	private void installHighlightsAndSearch() {
		server.on("v3/game/topic/highlight/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// The highlighted topics of the category (0: all), newest first; cursor is a page index.
				int category = intParam(call, "category");
				synchronized (Topics.this) {
					List<TopicRec> list = new ArrayList<TopicRec>();
					for (TopicRec topic : newestFirst(topics.values())) {
						if (topic.highlighted && (category == 0 || topic.category == category)) {
							list.add(topic);
						}
					}
					return feed(list, call, userOf(call), intParam(call, "cursor"), intParam(call, "count"), 0);
				}
			}
		});
		server.on("v3/game/user/search", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// The players whose nickname (or, with search_username, username) holds the keyword.
				String keyword = call.param("keyword") == null ? "" : call.param("keyword").trim().toLowerCase();
				List<JSONObject> found = new ArrayList<JSONObject>();
				for (String id : Accounts.userIds()) {
					JSONObject user = Accounts.user(id);
					if (keyword.length() > 0 && (user.optString("nickname").toLowerCase().contains(keyword)
							|| intParam(call, "search_username") == 1 && user.optString("username").toLowerCase().contains(keyword))) {
						found.add(user);
					}
				}
				int count = intParam(call, "count");
				return page(found, "users", intParam(call, "cursor") * count, count, 0);
			}
		});
	}

	/**
	 * The players with influence, the most first, at most count, each with its influence (rank and
	 * score).
	 */
	private JSONArray influencers(int count) throws Exception {
		final Map<String, Long> scores = scores(0);
		List<String> ranked = new ArrayList<String>(scores.keySet());
		Collections.sort(ranked, new java.util.Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return Long.compare(scores.get(b), scores.get(a));
			}
		});
		JSONArray list = new JSONArray();
		for (int i = 0; i < ranked.size() && i < count; i++) {
			list.put(profile(ranked.get(i)).put("influence", influence(ranked.get(i), 0)));
		}
		return list;
	}


	/**
	 * The links of a text (TextLink's JSON): each address in it, to a topic or a collection when it
	 * is the address the stand-in shares it under.
	 */
	private JSONArray links(String text) throws Exception {
		JSONArray links = new JSONArray();
		java.util.regex.Matcher address = java.util.regex.Pattern.compile("https?://\\S+").matcher(text);
		while (address.find()) {
			String url = address.group();
			String type = "url", target = url;
			for (String kind : new String[] { "topic", "collection" }) {
				String prefix = server.address() + "/" + kind + "/";
				if (url.startsWith(prefix) && url.substring(prefix.length()).matches("\\d+")) {
					type = kind;
					target = url.substring(prefix.length());
				}
			}
			links.put(new JSONObject().put("start", address.start()).put("end", address.end()).put("type", type)
					.put("target", target));
		}
		return links;
	}

	/** When each like was given ("topic ID USER" or "reply ID USER"), in milliseconds. */
	private final Map<String, Long> likedAt = new HashMap<String, Long>();

	private void installProfiles() {
		server.on("user/topicfavorite/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String user = userOf(call);
				String owner = call.param("user_id");
				synchronized (Topics.this) {
					List<JSONObject> list = new ArrayList<JSONObject>();
					for (TopicRec topic : newestFirst(topics.values())) {
						if (topic.favorites.contains(owner) && !topic.quarantined) {
							list.add(topicJson(topic, user));
						}
					}
					int count = intParam(call, "count");
					return page(list, "topics", intParam(call, "cursor") * count, count, 0);
				}
			}
		});
		server.on("v3/user/liker/list", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return likers(call);
			}
		});
		server.on("v3/user/influence/all", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return influenceList(call, 0);
			}
		});
		server.on("v3/user/influence/today", new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return influenceList(call, today());
			}
		});
	}

	/**
	 * Adds to a user's JSON the community's counts of it: topic_count, reply_count,
	 * favorite_count, be_liked_count, its influence and influence_status (rate: today's share of
	 * it in percent, all, today).
	 */
	public synchronized JSONObject addCounts(JSONObject json) throws Exception {
		String user = json.getString("user_id");
		int topicCount = 0, favoriteCount = 0, replyCount = 0, liked = 0;
		for (TopicRec topic : topics.values()) {
			topicCount += topic.creator.equals(user) ? 1 : 0;
			favoriteCount += topic.favorites.contains(user) ? 1 : 0;
			liked += topic.creator.equals(user) ? topic.likes.size() : 0;
		}
		for (ReplyRec reply : replies.values()) {
			replyCount += reply.creator.equals(user) ? 1 : 0;
			liked += reply.creator.equals(user) ? reply.likes.size() : 0;
		}
		JSONObject all = influence(user, 0), today = influence(user, today());
		long score = all.getLong("score");
		return json.put("topic_count", topicCount).put("reply_count", replyCount).put("favorite_count", favoriteCount)
				.put("be_liked_count", liked).put("influence", all).put("influence_status", new JSONObject()
						.put("rate", score == 0 ? 0 : today.getLong("score") * 100 / score).put("all", all).put("today", today));
	}

	/**
	 * The players who liked the user's topics and replies, the newest like first, each with what
	 * it liked (like_content) and when (last_like_date); cursor is a page index.
	 */
	private synchronized JSONObject likers(SdkServer.Call call) throws Exception {
		String owner = call.param("user_id");
		final Map<JSONObject, Long> times = new HashMap<JSONObject, Long>();
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (TopicRec topic : topics.values()) {
			for (String liker : topic.creator.equals(owner) ? topic.likes : new LinkedHashSet<String>()) {
				JSONObject content = new JSONObject().put("type", "topic").put("topic", topicJson(topic, liker));
				list.add(liker(liker, content, likedAt.get("topic " + topic.id + " " + liker), times));
			}
		}
		for (ReplyRec reply : replies.values()) {
			for (String liker : reply.creator.equals(owner) ? reply.likes : new LinkedHashSet<String>()) {
				JSONObject content = new JSONObject().put("type", "reply").put("reply", replyJson(reply, liker));
				list.add(liker(liker, content, likedAt.get("reply " + reply.id + " " + liker), times));
			}
		}
		Collections.sort(list, new java.util.Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Long.compare(times.get(b), times.get(a));
			}
		});
		int count = intParam(call, "count");
		return page(list, "likers", intParam(call, "cursor") * count, count, 0);
	}

	private static JSONObject liker(String userId, JSONObject content, Long time, Map<JSONObject, Long> times)
			throws Exception {
		JSONObject json = profile(userId).put("like_content", content).put("last_like_date", time == null ? 0 : time / 1000);
		times.put(json, time == null ? 0 : time);
		return json;
	}

	/**
	 * The user's influence ({"score", "rank", "total"}) from what it posted since the time (0: all
	 * of it), among the players with influence.
	 */
	private JSONObject influence(String user, long since) throws Exception {
		Map<String, Long> scores = scores(since);
		Long score = scores.get(user);
		int rank = 0;
		if (score != null) {
			rank = 1;
			for (long other : scores.values()) {
				rank += other > score ? 1 : 0;
			}
		}
		return new JSONObject().put("score", score == null ? 0 : score).put("rank", rank).put("total", scores.size());
	}

	private Map<String, Long> scores(long since) {
		Map<String, Long> scores = new LinkedHashMap<String, Long>();
		for (TopicRec topic : topics.values()) {
			if (topic.createTime >= since) {
				add(scores, topic.creator, 10 + topic.likes.size());
			}
		}
		for (ReplyRec reply : replies.values()) {
			if (reply.createTime >= since) {
				add(scores, reply.creator, 2 + reply.likes.size());
			}
		}
		return scores;
	}

	private static void add(Map<String, Long> scores, String user, long points) {
		scores.put(user, (scores.containsKey(user) ? scores.get(user) : 0) + points);
	}

	/**
	 * The count players with the most influence since the time, the most first, each with its
	 * influence; "self" is the calling player's.
	 */
	private synchronized JSONObject influenceList(SdkServer.Call call, long since) throws Exception {
		final Map<String, Long> scores = scores(since);
		List<String> ranked = new ArrayList<String>(scores.keySet());
		Collections.sort(ranked, new java.util.Comparator<String>() {
			public int compare(String a, String b) {
				return Long.compare(scores.get(b), scores.get(a));
			}
		});
		JSONArray users = new JSONArray();
		for (String user : ranked.subList(0, Math.min(ranked.size(), intParam(call, "count")))) {
			users.put(profile(user).put("influence", influence(user, since)));
		}
		String self = userOf(call);
		return new JSONObject().put("users", users).put("total", scores.size())
				.put("self", self == null ? new JSONObject() : influence(self, since));
	}

	/** The start of today (local time), in seconds. */
	private static long today() {
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.set(java.util.Calendar.HOUR_OF_DAY, 0);
		day.set(java.util.Calendar.MINUTE, 0);
		day.set(java.util.Calendar.SECOND, 0);
		return day.getTimeInMillis() / 1000;
	}
}
