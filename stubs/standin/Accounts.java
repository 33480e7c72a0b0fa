/*
 * Stand-in for the account part of the SDK's game server: registration (username, email, phone),
 * login (username or email and password, phone and password, game user id, SNS plugin account),
 * profile, rename, profile changes, email and phone binding with the codes it sends, password
 * resets, account status, follows, the privacy policy text and the security check of a saved
 * account (the games to pick from, then the login by the game picked). attach() adds its endpoints
 * to an SdkServer. It keeps the accounts in memory and answers with users in the JSON shape model.User
 * reads ("user_token" only to the user it belongs to; "is_follow" and "is_follower" as seen by the
 * user whose token the call carries). A profile comes with the community's counts of the user
 * (Topics.addCounts: its topics, replies, favorites, likes and influence).
 *
 * A logged-in call carries the user's token as the parameter user_token; userOf(call) gives that
 * user's id to any endpoint (null without one; the account endpoints that need it answer code
 * 11101), and user(id) the user as the models read it. A code the server would send by SMS or
 * email is kept, and codeFor(account) gives it (a test reads it there). An account made without a
 * nickname (by email, phone, game user id or SNS account) is called "Player N" until its player
 * sets one (require_nickname). userIds() lists every user, for the other stand-ins' lists.
 * The activation email's link, user/email/activate with the email and its code, verifies the
 * email (email_active 1).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Accounts {
	/**
	 * Codes of the failures: no user with that name, wrong password, name already taken, wrong
	 * verification code, not logged in, a saved login that no longer holds, a wrong game picked.
	 */
	public static final int NO_SUCH_USER = 150101;
	public static final int WRONG_PASSWORD = 150202;
	public static final int NAME_TAKEN = 150103;
	public static final int WRONG_CODE = 150105;
	public static final int NOT_LOGGED_IN = 11101;
	public static final int SAVED_LOGIN_INVALID = 150109;
	public static final int WRONG_GAME = 150110;

	/**
	 * The games of the security check: the account's own game (the one whose configuration
	 * game/config answers) is one of eight, the others are games of other makers.
	 */
	static final String[] OTHER_GAMES = { "Chess", "Sudoku", "Solitaire", "Darts", "Bowling", "Snooker", "Mahjong" };

	private static Accounts current;

	/**
	 * The terms and privacy policy text the server answers (user/account/privacypolicy).
	 */
	public static volatile String privacyPolicy = "Terms of service and privacy policy of the game community.";

	static class Account {
		String userId;
		String token;
		String platformLoginCode;
		String username = "";
		String password = "";
		String nickname = "";
		boolean requireNickname;
		String email = "";
		int emailActive;
		String phoneNumber = "";
		String phoneRegionCode = "";
		String loginUserId = "";
		final Map<String, String> sns = new LinkedHashMap<String, String>();
		String snsType = "";
		String headUrl = "";
		String bannerUrl = "";
		String city = "";
		int gender;
		String description = "";
		String birthday = "";
		int chatPermissions;
		final LinkedHashSet<String> follows = new LinkedHashSet<String>();
	}

	private final SdkServer server;
	private final Map<String, Account> users = new LinkedHashMap<String, Account>();
	private final Map<String, String> codes = new HashMap<String, String>();
	/** The security checks asked for: select_token to the account and the index of its game. */
	private final Map<String, Object[]> checks = new HashMap<String, Object[]>();
	private final Random random = new Random();
	/** The user whose token the call being answered carries (null without one): is_follow is its. */
	private Account viewer;

	private Accounts(SdkServer server) {
		this.server = server;
	}

	/**
	 * Adds the account endpoints to the server; its accounts are the ones the static lookups read.
	 */
	public static Accounts attach(SdkServer server) {
		Accounts accounts = new Accounts(server);
		synchronized (Accounts.class) {
			current = accounts;
		}
		accounts.install();
		accounts.installActivation();
		return accounts;
	}

	private static synchronized Accounts current() {
		return current;
	}

	/**
	 * The id of the user whose token the call carries (parameter user_token); null when it carries
	 * none or an unknown one.
	 */
	public static String userOf(SdkServer.Call call) {
		Accounts accounts = current();
		synchronized (accounts) {
			try {
				return accounts.byToken(call.param("user_token")).userId;
			} catch (SdkServer.Failure f) {
				return null;
			}
		}
	}

	/**
	 * A user as model.User reads it (without its token) and as the caller of the call being
	 * answered sees it, or null when there is no such user.
	 */
	public static JSONObject user(String userId) throws Exception {
		Accounts accounts = current();
		synchronized (accounts) {
			Account account = accounts.users.get(userId);
			SdkServer.Call call = SdkServer.answering.get();
			accounts.viewer = call == null ? null : accounts.lookupToken(call.param("user_token"));
			return account == null ? null : accounts.toJson(account, false);
		}
	}

	/**
	 * The last code sent to an email address or to a phone number (region code and number, as
	 * "86 13800000000"); null when none was sent.
	 */
	public static String codeFor(String account) {
		Accounts accounts = current();
		synchronized (accounts) {
			return accounts.codes.get(account);
		}
	}

	private interface Action {
		JSONObject answer(SdkServer.Call call) throws Exception;
	}

	/**
	 * Every endpoint runs under the accounts' lock.
	 */
	private void on(String path, final Action action) {
		server.on(path, new SdkServer.Endpoint() {
			@Override
			public JSONObject answer(SdkServer.Call call) throws Exception {
				synchronized (Accounts.this) {
					viewer = lookupToken(call.param("user_token"));
					return action.answer(call);
				}
			}
		});
	}

	private void install() {
		on("user/account/register_by_nickname", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = create();
				account.username = free(call.param("username"));
				account.nickname = account.username;
				account.password = call.param("password");
				return login(account, true);
			}
		});
		on("user/account/register", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = unnamed(create());
				account.email = free(call.param("email"));
				account.password = call.param("password");
				return login(account, true);
			}
		});
		on("user/account/register_by_phone", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String phone = phone(call);
				checkCode(phone, call.param("verifycode"));
				free(phone);
				Account account = unnamed(create());
				account.phoneRegionCode = call.param("phone_regioncode");
				account.phoneNumber = call.param("phone_number");
				account.password = call.param("password");
				return login(account, true);
			}
		});
		on("user/account/login_by_nickname", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return login(checkPassword(find(call.param("username")), call.param("password")), false);
			}
		});
		on("user/account/login_by_phone", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return login(checkPassword(find(phone(call)), call.param("password")), false);
			}
		});
		on("user/account/login_by_game", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String gameUserId = call.param("login_user_id");
				for (Account account : users.values()) {
					if (account.loginUserId.equals(gameUserId)) {
						return login(account, false);
					}
				}
				Account account = unnamed(create());
				account.loginUserId = gameUserId;
				return login(account, true);
			}
		});
		on("user/account/login_register_by_sns", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String snsType = call.param("snstype");
				String snsUserId = call.param("sns_user_id");
				for (Account account : users.values()) {
					if (snsUserId.equals(account.sns.get(snsType))) {
						return login(account, false);
					}
				}
				Account account = unnamed(create());
				account.sns.put(snsType, snsUserId);
				account.snsType = snsType;
				return login(account, true);
			}
		});
		server.on("user/account/profile", new SdkServer.Endpoint() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// The user as the caller sees it (is_follow, is_follower), then the community's
				// counts of it (topics, likes, influence), each under its own lock.
				JSONObject user;
				synchronized (Accounts.this) {
					Account account = users.get(call.param("user_id"));
					viewer = lookupToken(call.param("user_token"));
					user = account == null ? null : toJson(account, false);
				}
				if (user == null) {
					throw new SdkServer.Failure(NO_SUCH_USER, "no such user");
				}
				return Topics.of(server).addCounts(user);
			}
		});
		on("user/profile/by_ids", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (String id : call.param("ids").split(",")) {
					Account account = users.get(id);
					if (account != null) {
						list.add(toJson(account, false));
					}
				}
				return new JSONObject().put("users", new JSONArray(list));
			}
		});
		on("account/rename", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = byToken(call.param("user_token"));
				String name = call.param("newusername");
				if (!name.equals(account.username)) {
					account.username = free(name);
				}
				return toJson(account, true);
			}
		});
		on("game/user/modify_profile", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = byToken(call.param("user_token"));
				if (call.param("nickname") != null) {
					account.nickname = call.param("nickname");
					account.requireNickname = false;
				}
				if (call.param("city") != null) {
					account.city = call.param("city");
				}
				if (call.param("gender") != null) {
					account.gender = Integer.parseInt(call.param("gender"));
				}
				if (call.param("description") != null) {
					account.description = call.param("description");
				}
				if (call.param("birthday") != null) {
					account.birthday = call.param("birthday");
				}
				if (call.param("email") != null && !call.param("email").equals(account.email)) {
					account.email = free(call.param("email"));
					account.emailActive = 0;
				}
				if (call.param("chat_permissions") != null) {
					account.chatPermissions = Integer.parseInt(call.param("chat_permissions"));
				}
				// Images are served at an address that changes with each upload.
				if (call.files.containsKey("headdata")) {
					account.headUrl = server.keep("user/head/" + account.userId + "_" + random.nextInt(1000000) + ".jpg",
							call.files.get("headdata"));
				}
				if (call.files.containsKey("banner")) {
					account.bannerUrl = server.keep("user/banner/" + account.userId + "_" + random.nextInt(1000000) + ".jpg",
							call.files.get("banner"));
				}
				return toJson(account, true);
			}
		});
		on("user/account/resetpwd", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = checkPassword(byToken(call.param("user_token")), call.param("password"));
				account.password = call.param("newpassword");
				return new JSONObject();
			}
		});
		on("service/sms/verifycode", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				codes.put(phone(call), newCode());
				return new JSONObject();
			}
		});
		on("user/account/resetpwd_by_sms_verifycode", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String phone = phone(call);
				checkCode(phone, call.param("verifycode"));
				find(phone).password = call.param("newpassword");
				return new JSONObject();
			}
		});
		on("user/account/forgetpwd", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				String email = call.param("email");
				find(email);
				codes.put(email, newCode());
				return new JSONObject();
			}
		});
		on("user/email/send/activition", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = byToken(call.param("user_token"));
				if (!account.email.equals(call.param("email"))) {
					throw new SdkServer.Failure(NO_SUCH_USER, "not this user's email");
				}
				codes.put(account.email, newCode());
				return new JSONObject().put("result", 1);
			}
		});
		on("account/bind_check", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = byToken(call.param("user_token"));
				String name = accountName(call);
				Account owner = lookup(name);
				// -1: another user has it; 2: bindable, the account has no password yet; 1: bindable.
				int result = owner != null && owner != account ? -1 : account.password.length() == 0 ? 2 : 1;
				return new JSONObject().put("result", result);
			}
		});
		on("account/bind", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = byToken(call.param("user_token"));
				String name = accountName(call);
				Account owner = lookup(name);
				if (owner != null && owner != account) {
					throw new SdkServer.Failure(NAME_TAKEN, "already bound to another user");
				}
				String prefix = call.param("account_prefix");
				if (prefix.length() > 0) {
					checkCode(name, call.param("verifycode"));
					account.phoneRegionCode = prefix;
					account.phoneNumber = call.param("account_name");
				} else {
					account.email = name;
					account.emailActive = 0;
				}
				if (call.param("password").length() > 0) {
					account.password = call.param("password");
				}
				return new JSONObject().put("result", 1);
			}
		});
		on("user/account/privacypolicy", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return new JSONObject().put("content", privacyPolicy);
			}
		});
		on("user/account/login_by_platform_game_query", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// Eight games in a new order each time, the account's own among them; the token
				// names this check.
				Account account = byPlatformCode(call.param("platform_login_code"));
				String own = CoreEndpoints.current().gameConfig.getJSONObject("app_info").getString("app_name");
				List<String> names = new ArrayList<String>(Arrays.asList(OTHER_GAMES));
				names.add(own);
				Collections.shuffle(names, random);
				JSONArray games = new JSONArray();
				for (String name : names) {
					games.put(new JSONObject().put("id", name.toLowerCase()).put("name", name)
							.put("icon_url", server.keep("game/icon/" + name.toLowerCase() + ".png", icon(name))));
				}
				String token = UUID.randomUUID().toString();
				checks.put(token, new Object[] { account, names.indexOf(own) });
				return new JSONObject().put("select_token", token).put("games", games);
			}
		});
		on("user/account/login_by_platform_game_access", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// A check is answered once: the account's own game logs it in.
				Account account = byPlatformCode(call.param("platform_login_code"));
				Object[] check = checks.remove(call.param("select_token"));
				if (check == null || check[0] != account) {
					throw new SdkServer.Failure(SAVED_LOGIN_INVALID, "the security check has expired");
				}
				if (!check[1].equals(Integer.valueOf(call.param("select_index")))) {
					throw new SdkServer.Failure(WRONG_GAME, "that is not your game");
				}
				return login(account, false);
			}
		});
		on("v3/user/follow/add", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = byToken(call.param("user_token"));
				account.follows.add(target(call).userId);
				return new JSONObject();
			}
		});
		on("v3/user/follow/remove", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				byToken(call.param("user_token")).follows.remove(target(call).userId);
				return new JSONObject();
			}
		});
		on("v3/user/follow/ids", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = byToken(call.param("user_token"));
				return new JSONObject().put("ids", new JSONArray(account.follows));
			}
		});
		on("v3/user/list/follow", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return page(call, true);
			}
		});
		on("v3/user/list/follower", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				return page(call, false);
			}
		});
		on("account/status", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = find(call.param("user_name"));
				// How the account's password can be reset, and where to: type 1 by email (value: the
				// address), 2 by SMS (value: "code-number"), 0 neither (value: the username).
				if (account.email.length() > 0) {
					return new JSONObject().put("type", 1).put("value", account.email);
				} else if (account.phoneNumber.length() > 0) {
					return new JSONObject().put("type", 2).put("value", account.phoneRegionCode + "-" + account.phoneNumber);
				}
				return new JSONObject().put("type", 0).put("value", account.username);
			}
		});
		on("v3/user/follow/recommended", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				// The users the caller does not follow yet (everyone for a call without a token),
				// the most followed first.
				Account caller = call.param("user_token") == null ? null : byToken(call.param("user_token"));
				final Map<String, Integer> followers = new HashMap<String, Integer>();
				List<Account> list = new ArrayList<Account>();
				for (Account account : users.values()) {
					for (String id : account.follows) {
						followers.put(id, followers.containsKey(id) ? followers.get(id) + 1 : 1);
					}
					if (account != caller && (caller == null || !caller.follows.contains(account.userId))) {
						list.add(account);
					}
				}
				java.util.Collections.sort(list, new java.util.Comparator<Account>() {
					public int compare(Account a, Account b) {
						Integer fa = followers.get(a.userId), fb = followers.get(b.userId);
						return (fb == null ? 0 : fb) - (fa == null ? 0 : fa);
					}
				});
				JSONArray array = new JSONArray();
				for (Account account : list) {
					array.put(toJson(account, false));
				}
				return new JSONObject().put("users", array).put("ended", 1);
			}
		});
	}

	private Account target(SdkServer.Call call) {
		Account target = users.get(call.param("target_user_id"));
		if (target == null) {
			throw new SdkServer.Failure(NO_SUCH_USER, "no such user");
		}
		return target;
	}

	/**
	 * The users a user follows (or its followers), the page of count of them that the cursor
	 * numbers from 0; next_cursor is where the next page starts, 0 after the last one.
	 */
	private JSONObject page(SdkServer.Call call, boolean follows) throws Exception {
		String userId = call.param("user_id");
		List<Account> list = new ArrayList<Account>();
		for (Account account : users.values()) {
			if (follows ? users.containsKey(userId) && users.get(userId).follows.contains(account.userId)
					: account.follows.contains(userId)) {
				list.add(account);
			}
		}
		int count = Integer.parseInt(call.param("count"));
		int cursor = Math.min(list.size(), Integer.parseInt(call.param("cursor")) * count);
		int end = Math.min(list.size(), cursor + count);
		JSONArray page = new JSONArray();
		for (int i = cursor; i < end; i++) {
			page.put(toJson(list.get(i), false));
		}
		return new JSONObject().put("users", page).put("total", list.size())
				.put("next_cursor", end < list.size() ? end : 0).put("ended", end >= list.size() ? 1 : 0);
	}

	private Account create() {
		Account account = new Account();
		account.userId = String.valueOf(users.size() + 1);
		account.platformLoginCode = UUID.randomUUID().toString();
		users.put(account.userId, account);
		return account;
	}

	/**
	 * Logs the account in: its token is made at its first login and stays.
	 */
	private JSONObject login(Account account, boolean registered) throws Exception {
		if (account.token == null) {
			account.token = UUID.randomUUID().toString();
		}
		return toJson(account, true).put("new_registered", registered ? 1 : 0);
	}

	/**
	 * The account that a saved login's platform_login_code names.
	 */
	private Account byPlatformCode(String code) {
		for (Account account : users.values()) {
			if (account.platformLoginCode.equals(code)) {
				return account;
			}
		}
		throw new SdkServer.Failure(SAVED_LOGIN_INVALID, "this saved login is no longer valid");
	}

	/**
	 * An account made without a nickname: "Player N" until its player sets one.
	 */
	private static Account unnamed(Account account) {
		account.nickname = "Player " + account.userId;
		account.requireNickname = true;
		return account;
	}

	/**
	 * A game's icon: its name on a square of a colour of its own (PNG).
	 */
	private static byte[] icon(String name) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((name.hashCode() & 0xff) / 256f, 0.6f, 0.5f));
		g.fillRect(0, 0, 96, 96);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
		FontMetrics metrics = g.getFontMetrics();
		g.drawString(name, (96 - metrics.stringWidth(name)) / 2, 52);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private Account byToken(String token) {
		if (token != null && token.length() > 0) {
			for (Account account : users.values()) {
				if (token.equals(account.token)) {
					return account;
				}
			}
		}
		throw new SdkServer.Failure(NOT_LOGGED_IN, "UnauthorizeError,please login");
	}

	/**
	 * The account with that username, email or phone ("86 13800000000"), or null.
	 */
	private Account lookup(String name) {
		if (name != null && name.length() > 0) {
			for (Account account : users.values()) {
				if (name.equals(account.username) || name.equals(account.email)
						|| name.equals(account.phoneRegionCode + " " + account.phoneNumber)) {
					return account;
				}
			}
		}
		return null;
	}

	private Account find(String name) {
		Account account = lookup(name);
		if (account == null) {
			throw new SdkServer.Failure(NO_SUCH_USER, "no such user");
		}
		return account;
	}

	private String free(String name) {
		if (name == null || name.length() == 0 || lookup(name) != null) {
			throw new SdkServer.Failure(NAME_TAKEN, "name taken or empty");
		}
		return name;
	}

	private static Account checkPassword(Account account, String password) {
		if (account.password.length() == 0 || !account.password.equals(password)) {
			throw new SdkServer.Failure(WRONG_PASSWORD, "wrong password");
		}
		return account;
	}

	private void checkCode(String account, String code) {
		if (code == null || !code.equals(codes.get(account))) {
			throw new SdkServer.Failure(WRONG_CODE, "wrong verification code");
		}
		codes.remove(account);
	}

	private static String phone(SdkServer.Call call) {
		return call.param("phone_regioncode") + " " + call.param("phone_number");
	}

	/**
	 * A phone number with its region code as prefix, or an email address without one.
	 */
	private static String accountName(SdkServer.Call call) {
		String prefix = call.param("account_prefix");
		return prefix.length() > 0 ? prefix + " " + call.param("account_name") : call.param("account_name");
	}

	private String newCode() {
		return String.valueOf(100000 + random.nextInt(900000));
	}

	private JSONObject toJson(Account account, boolean self) throws Exception {
		JSONObject json = new JSONObject();
		json.put("user_id", account.userId);
		if (self) {
			json.put("user_token", account.token);
			json.put("platform_login_code", account.loginUserId.length() == 0 ? account.platformLoginCode : "");
		}
		json.put("nickname", account.nickname);
		json.put("require_nickname", account.requireNickname || account.nickname.length() == 0 ? 1 : 0);
		json.put("username", account.username);
		json.put("email", account.email);
		json.put("email_active", account.emailActive);
		json.put("phone_number", account.phoneNumber);
		json.put("phone_regioncode", account.phoneRegionCode);
		json.put("login_user_id", account.loginUserId);
		json.put("password", account.password.length() > 0 ? 1 : 0);
		JSONObject sns = new JSONObject();
		for (String type : account.sns.keySet()) {
			sns.put(type, account.nickname.length() > 0 ? account.nickname : type);
		}
		json.put("sns_list", sns);
		json.put("sns_type", account.snsType);
		json.put("head_url", account.headUrl);
		json.put("banner_url", account.bannerUrl);
		json.put("city", account.city);
		json.put("gender", account.gender);
		json.put("description", account.description);
		json.put("birthday", account.birthday);
		json.put("chat_permissions", account.chatPermissions);
		json.put("follow_count", account.follows.size());
		int followers = 0;
		for (Account other : users.values()) {
			if (other.follows.contains(account.userId)) {
				followers++;
			}
		}
		json.put("follower_count", followers);
		json.put("is_follow", viewer != null && viewer.follows.contains(account.userId) ? 1 : 0);
		json.put("is_follower", viewer != null && account.follows.contains(viewer.userId) ? 1 : 0);
		return json;
	}

	/**
	 * The ids of the users a user follows, in the order followed; empty for an unknown user.
	 */
	public static List<String> follows(String userId) {
		Accounts accounts = current();
		synchronized (accounts) {
			Account account = accounts.users.get(userId);
			return account == null ? new ArrayList<String>() : new ArrayList<String>(account.follows);
		}
	}

	/**
	 * The ids of all users, in the order registered.
	 */
	public static List<String> userIds() {
		Accounts accounts = current();
		synchronized (accounts) {
			return new ArrayList<String>(accounts.users.keySet());
		}
	}

	private Account lookupToken(String token) {
		try {
			return byToken(token);
		} catch (SdkServer.Failure f) {
			return null;
		}
	}

	private void installActivation() {
		on("user/email/activate", new Action() {
			public JSONObject answer(SdkServer.Call call) throws Exception {
				Account account = find(call.param("email"));
				checkCode(account.email, call.param("code"));
				account.emailActive = 1;
				return new JSONObject();
			}
		});
	}
}
