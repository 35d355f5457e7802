/*
 * Backend replacement for the app's own server (stand-in, not the real service): the JSON API on
 * https://api.service.example:8892 (routes, session check, handlers and the reply shapes the app's
 * models parse). Success is {"status":0,"res":...}; errors are HTTP 200 {"status":N,"message":"..."}.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Store.Comment;
import backend.Store.Conv;
import backend.Store.Note;
import backend.Store.Pm;
import backend.Store.Topic;
import backend.Store.User;

final class Api {
	static final int PAGE = 20;
	static final String FILES = "http://cdn.service.example/";
	private static final String END = "end";
	private static final String[][] CATEGORIES = { { "5200b84e34b3d0203e994577", "news" },
			{ "5200b86834b3d0203e994579", "life" }, { "5200b85c34b3d0203e994578", "mystyle" } };

	/** method, path pattern ("*" = one segment), handler; literal routes come before "*" ones. */
	private static final String[][] ROUTES = { { "POST", "users", "register" },
			{ "POST", "users/sessions", "login" }, { "POST", "users/sessions/weibo", "weiboLogin" },
			{ "PUT", "users/sessions/city", "city" }, { "*", "users/thirdparts/weibo", "bindWeibo" },
			{ "*", "users/thirdparts/normal", "bindAccount" }, { "*", "users/password", "password" },
			{ "PUT", "users", "update" }, { "POST", "users/followers", "follow" },
			{ "DELETE", "users/followers/*", "unfollow" }, { "GET", "users/messages/statuses", "statuses" },
			{ "GET", "users/messages/systems", "systems" }, { "DELETE", "users/messages/systems", "clearSystems" },
			{ "GET", "users/messages/pushes", "pushNotes" }, { "GET", "users/messages/replies", "replyNotes" },
			{ "GET", "users/messages", "convs" }, { "DELETE", "users/messages/*", "deleteConv" },
			{ "GET", "users/*/messages", "conv" }, { "POST", "users/*/messages", "send" },
			{ "GET", "users/*/topics", "published" }, { "GET", "users/*/pushes/topics", "pushedTopics" },
			{ "*", "users/*/followers/topics", "friendWall" }, { "*", "users/*/followers", "followList" },
			{ "*", "users/*/fans", "fansList" }, { "GET", "users/*", "user" },
			{ "POST", "topics/upload/tokens", "tokens" }, { "GET", "topics/cities/*/mimi/snapshot", "cityFeed" },
			{ "GET", "topics/cities/*/realtimes/snapshot", "tagFeed" },
			{ "*", "topics/cities/*/rankes/snapshot", "rankFeed" }, { "*", "topics/nearby/mixed", "nearby" },
			{ "POST", "topic/list_category", "categories" }, { "POST", "topics", "addTopic" },
			{ "GET", "topics/*/snapshot", "topic" }, { "GET", "topics/*/comments", "comments" },
			{ "POST", "topics/*/comments", "reply" }, { "DELETE", "topics/*/comments/*", "deleteComment" },
			{ "POST", "topics/*/comments/*/reports", "reportComment" }, { "POST", "topics/*/reports", "report" },
			{ "POST", "topics/*/pushes/mixed", "push" }, { "POST", "topics/*/maitaes/mixed", "bury" },
			{ "POST", "topics/*/pushrequest/branelia", "pushRequest" }, { "DELETE", "topics/*", "deleteTopic" },
			{ "GET", "app/version", "version" } };

	static final class Fail extends RuntimeException {
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private static final class Req {
		final List<String> vars = new ArrayList<String>();
		Map<String, String> query;
		JsonObject body;
		Headers headers;

		/** A body value (JSON or form) or else a query value; "" counts as absent. */
		String s(String k) {
			JsonElement e = body.get(k);
			String v = e != null && e.isJsonPrimitive() ? e.getAsString() : query.get(k);
			return v == null || v.isEmpty() ? null : v;
		}

		JsonObject obj(String k) {
			JsonElement e = body.get(k);
			return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
		}
	}

	private static final class Page<T> {
		final List<T> items = new ArrayList<T>();
		String cursor;
	}

	private static final class Edge {
		final User from, to;
		final double t;

		Edge(User from, User to, double t) {
			this.from = from;
			this.to = to;
			this.t = t;
		}
	}

	/** Answers one request (caller holds the lock); null when no route matches. */
	static String handle(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
		String[] segs = path.replaceAll("^/+|/+$", "").split("/+");
		for (String[] r : ROUTES) {
			String[] p = r[1].split("/");
			if ((!r[0].equals("*") && !r[0].equals(method)) || p.length != segs.length)
				continue;
			Req q = new Req();
			boolean match = true;
			for (int i = 0; i < p.length && match; i++) {
				String seg = URLDecoder.decode(segs[i], StandardCharsets.UTF_8);
				if (p[i].equals("*"))
					q.vars.add(seg);
				else
					match = p[i].equals(seg);
			}
			if (!match)
				continue;
			q.query = query;
			q.headers = headers;
			q.body = parseBody(body);
			try {
				return call(r[2], q).toString();
			} catch (Fail f) {
				JsonObject e = new JsonObject();
				e.addProperty("status", f.status);
				e.addProperty("message", f.getMessage());
				return e.toString();
			}
		}
		return null;
	}

	/** The app sends JSON as text/plain; a form body is accepted too. */
	private static JsonObject parseBody(byte[] b) {
		String s = new String(b, StandardCharsets.UTF_8).trim();
		JsonObject o = new JsonObject();
		if (s.isEmpty())
			return o;
		try {
			JsonElement e = JsonParser.parseString(s);
			if (e.isJsonObject())
				return e.getAsJsonObject();
		} catch (RuntimeException ignored) {
		}
		for (Map.Entry<String, String> e : Backend.form(s).entrySet())
			o.addProperty(e.getKey(), e.getValue());
		return o;
	}

	private static JsonObject call(String name, Req q) {
		Store s = Backend.S;
		switch (name) {
		case "register": {
			String account = q.s("account"), pw = q.s("password");
			if (account == null || pw == null)
				throw new Fail(1, "Please enter an account and a password");
			if (s.byAccount(account) != null)
				throw new Fail(1001, "This account is already registered");
			User u = s.newUser();
			u.account = account;
			u.password = pw.toLowerCase();
			u.nickname = account;
			system(u, null, null, "Welcome to Branelia! <a href=\"http://publish/\">Publish</a> your first topic.");
			return signIn(u);
		}
		case "login": {
			User u = q.s("account") == null ? null : s.byAccount(q.s("account"));
			if (u == null || u.password == null || !u.password.equalsIgnoreCase(q.s("password")))
				throw new Fail(1002, "Wrong account or password");
			return signIn(u);
		}
		case "weiboLogin": {
			String wid = weiboOwner(q);
			User u = s.byWeibo(wid);
			if (u == null) {
				u = s.newUser();
				u.nickname = Weibo.name(wid);
				u.weiboId = wid;
			}
			u.weiboToken = q.s("token");
			u.weiboExpires = q.s("expires");
			JsonObject o = signIn(u);
			for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("res").entrySet())
				o.add(e.getKey(), e.getValue());
			return o;
		}
		case "bindWeibo": {
			User me = me(q);
			String wid = weiboOwner(q);
			User other = s.byWeibo(wid);
			if (other != null && other != me)
				throw new Fail(2003, "This Weibo account is bound to another user");
			me.weiboId = wid;
			me.weiboToken = q.s("token");
			me.weiboExpires = q.s("expires");
			JsonObject w = weibo(me), o = ok(w);
			for (Map.Entry<String, JsonElement> e : w.entrySet())
				o.add(e.getKey(), e.getValue());
			return o;
		}
		case "bindAccount": {
			User me = me(q);
			String account = need(q, "account"), pw = need(q, "password");
			User other = s.byAccount(account);
			if (other != null && other != me)
				throw new Fail(1001, "This account is already registered");
			me.account = account;
			me.password = pw.toLowerCase();
			return ok(userView(me, me));
		}
		case "password": {
			User me = me(q);
			String nw = need(q, "password");
			if (me.password != null && !me.password.equalsIgnoreCase(q.s("old_password")))
				throw new Fail(1004, "The old password is wrong");
			me.password = nw.toLowerCase();
			return ok();
		}
		case "city":
			me(q).city = q.s("city");
			return ok();
		case "update":
			return update(me(q), q.body);
		case "user":
			return ok(userView(user(q.vars.get(0)), viewer(q)));
		case "follow": {
			User me = me(q), to = user(need(q, "follow_user_id"));
			if (to == me)
				throw new Fail(1005, "You cannot follow yourself");
			Map<String, Double> m = s.follows.computeIfAbsent(me.id, k -> new LinkedHashMap<String, Double>());
			if (!m.containsKey(to.id)) {
				m.put(to.id, s.now());
				to.unreadFollow++;
			}
			return ok();
		}
		case "unfollow": {
			Map<String, Double> m = s.follows.get(me(q).id);
			if (m != null)
				m.remove(q.vars.get(0));
			return ok();
		}
		case "followList":
		case "fansList":
			return userList(q, name.equals("fansList"));
		case "statuses": {
			JsonObject mc = msgCount(me(q)), res = new JsonObject(), o = ok(res);
			res.add("message_info", mc);
			o.add("message_info", mc);
			return o;
		}
		case "systems":
		case "pushNotes":
		case "replyNotes":
			return notes(q, name.equals("systems") ? "system" : name.equals("pushNotes") ? "push" : "reply");
		case "clearSystems": {
			User me = me(q);
			s.notes(me).removeIf(n -> n.kind.equals("system"));
			me.unreadSystem = 0;
			return ok();
		}
		case "convs":
			return convs(me(q), q);
		case "conv":
			return conv(me(q), user(q.vars.get(0)), q);
		case "send":
			return send(me(q), user(q.vars.get(0)), q);
		case "deleteConv": {
			User me = me(q);
			for (Conv c : s.convs)
				if (c.id.equals(q.vars.get(0)) && (c.a == me || c.b == me)) {
					c.cleared.put(me.id, s.now());
					c.unread.put(me.id, 0);
					return ok();
				}
			throw new Fail(2002, "This conversation does not exist");
		}
		case "published":
		case "pushedTopics": {
			User u = user(q.vars.get(0)), v = viewer(q);
			List<Topic> l = new ArrayList<Topic>();
			for (Topic t : newest())
				if (name.equals("published") ? t.author == u : t.pushers.containsKey(u.id))
					l.add(t);
			if (name.equals("pushedTopics"))
				l.sort(Comparator.comparingDouble((Topic t) -> t.pushers.get(u.id)).reversed());
			ToDoubleFunction<Topic> key = name.equals("published") ? t -> t.t : t -> t.pushers.get(u.id);
			return legacy(page(l, key, q.s("page_cursor"), ""), v);
		}
		case "friendWall": {
			User u = user(q.vars.get(0)), v = viewer(q);
			List<Topic> l = new ArrayList<Topic>();
			for (Topic t : newest())
				if (s.follows(u, t.author))
					l.add(t);
			return legacy(page(l, t -> t.t, q.s("page_cursor"), ""), v);
		}
		case "tokens": {
			me(q);
			JsonObject res = new JsonObject();
			res.add("jpg", token(s.newId()));
			res.add("amr", token(s.newId() + ".amr"));
			return ok(res);
		}
		case "cityFeed":
			return feed(q, q.vars.get(0), null);
		case "tagFeed":
			return feed(q, q.vars.get(0), q.s("tag"));
		case "rankFeed":
		case "nearby":
			return ranked(q, name.equals("nearby"));
		case "categories": {
			JsonArray a = new JsonArray();
			for (String[] c : CATEGORIES) {
				JsonObject o = new JsonObject();
				o.addProperty("_id", c[0]);
				o.addProperty("name", c[1]);
				a.add(o);
			}
			JsonObject o = ok();
			o.add("categories", a);
			return o;
		}
		case "addTopic":
			return addTopic(me(q), q);
		case "topic": {
			Topic t = topic(q.vars.get(0));
			User v = viewer(q);
			if (!"true".equals(q.s("comments")))
				return ok(topicView(t, v));
			JsonObject comments = comments(t, v, null), snap = new JsonObject(), res = new JsonObject();
			snap.add("comments", comments);
			res.add("res", topicView(t, v));
			res.add("snapshot", snap);
			return ok(res);
		}
		case "comments":
			return ok(comments(topic(q.vars.get(0)), viewer(q), q.s("page_cursor")));
		case "reply":
			return reply(me(q), topic(q.vars.get(0)), q);
		case "deleteComment": {
			User me = me(q);
			Topic t = topic(q.vars.get(0));
			Comment c = comment(t, q.vars.get(1));
			if (c.user != me && t.author != me)
				throw new Fail(5, "You cannot delete this comment");
			t.comments.remove(c);
			return ok();
		}
		case "report":
			s.reports.add("topic " + topic(q.vars.get(0)).id + " by " + me(q).id);
			return ok();
		case "reportComment": {
			User me = me(q);
			Topic t = topic(q.vars.get(0));
			s.reports.add("comment " + t.id + "/" + comment(t, q.vars.get(1)).id + " by " + me.id);
			return ok();
		}
		case "push": {
			User me = me(q);
			Topic t = topic(q.vars.get(0));
			if (t.pushers.containsKey(me.id))
				throw new Fail(321, "You have already pushed this topic");
			t.pushers.put(me.id, s.now());
			if (t.author != me) {
				t.author.unreadPush++;
				t.author.pushTs = s.note(t.author, "push", me, t, null).t;
			}
			return ok();
		}
		case "bury": {
			User me = me(q);
			topic(q.vars.get(0)).buriers.add(me.id);
			return ok();
		}
		case "pushRequest": {
			User me = me(q), to = user(need(q, "to_user_id"));
			system(to, me, topic(q.vars.get(0)), me.nickname + " asks you to push $topic$");
			return ok();
		}
		case "deleteTopic": {
			User me = me(q);
			Topic t = topic(q.vars.get(0));
			if (t.author != me)
				throw new Fail(5, "You can only delete your own topics");
			s.topics.remove(t.id);
			return ok();
		}
		case "version": {
			JsonObject res = new JsonObject();
			res.addProperty("version_code", s.versionCode);
			res.addProperty("version", s.versionName);
			res.addProperty("update_log", "Branelia " + s.versionName + " is available.");
			return ok(res);
		}
		default:
			throw new IllegalStateException(name);
		}
	}

	// ---- sessions and lookups

	/** The session user, or null when the request carries no session headers. */
	private static User viewer(Req q) {
		String sid = q.headers.getFirst("Session-Id"), uid = q.headers.getFirst("Session-User");
		if (sid == null && uid == null)
			return null;
		String owner = Backend.S.sessions.get(sid);
		if (owner == null || !owner.equals(uid))
			throw new Fail(4, "Your session has expired, please log in again");
		return Backend.S.users.get(owner);
	}

	private static User me(Req q) {
		User u = viewer(q);
		if (u == null)
			throw new Fail(4, "Please log in first");
		return u;
	}

	/** The Weibo user id, when the token is one that Weibo gave to that user. */
	private static String weiboOwner(Req q) {
		String wid = need(q, "weibo_user_id");
		if (!wid.equals(Backend.S.weiboTokens.get(q.s("token"))))
			throw new Fail(2004, "Weibo authorization failed");
		return wid;
	}

	private static String need(Req q, String k) {
		String v = q.s(k);
		if (v == null)
			throw new Fail(1, "Missing parameter " + k);
		return v;
	}

	private static User user(String id) {
		User u = Backend.S.users.get(id);
		if (u == null)
			throw new Fail(2001, "This user does not exist");
		return u;
	}

	private static Topic topic(String id) {
		Topic t = Backend.S.topics.get(id);
		if (t == null)
			throw new Fail(3001, "This topic does not exist or has been deleted");
		return t;
	}

	private static Comment comment(Topic t, String id) {
		for (Comment c : t.comments)
			if (c.id.equals(id))
				return c;
		throw new Fail(3002, "This comment does not exist");
	}

	private static List<Topic> newest() {
		List<Topic> l = new ArrayList<Topic>(Backend.S.topics.values());
		Collections.reverse(l);
		return l;
	}

	// ---- replies

	private static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("status", 0);
		return o;
	}

	private static JsonObject ok(JsonElement res) {
		JsonObject o = ok();
		o.add("res", res);
		return o;
	}

	private static void put(JsonObject o, String k, String v) {
		if (v != null)
			o.addProperty(k, v);
	}

	private static String secs(double t) {
		return String.valueOf((long) t);
	}

	/**
	 * One page of a newest-first list: with a key, the cursor is the key of the last item given
	 * (next page: keys below it); without, an offset. At the end the cursor is {@code end}.
	 */
	private static <T> Page<T> page(List<T> items, ToDoubleFunction<T> key, String cursor, String end) {
		Page<T> p = new Page<T>();
		int i = 0;
		if (END.equals(cursor))
			i = items.size();
		else if (cursor != null)
			try {
				if (key == null)
					i = Math.max(0, Integer.parseInt(cursor));
				else
					for (double c = Double.parseDouble(cursor); i < items.size() && key.applyAsDouble(items.get(i)) >= c;)
						i++;
			} catch (NumberFormatException e) {
				i = 0;
			}
		int stop = Math.min(items.size(), i + PAGE);
		p.items.addAll(items.subList(Math.min(i, stop), stop));
		p.cursor = stop >= items.size() ? end
				: key == null ? String.valueOf(stop) : String.valueOf(key.applyAsDouble(items.get(stop - 1)));
		return p;
	}

	private static <T> JsonArray views(List<T> l, Function<T, JsonElement> view) {
		JsonArray a = new JsonArray();
		for (T t : l)
			a.add(view.apply(t));
		return a;
	}

	private static JsonObject signIn(User u) {
		JsonObject v = userView(u, u);
		v.addProperty("session_id", Backend.S.newSession(u));
		return ok(v);
	}

	static JsonObject userView(User u, User v) {
		Store s = Backend.S;
		JsonObject o = new JsonObject(), auth = new JsonObject(), others = new JsonObject(), opts = new JsonObject();
		put(o, "_id", u.id);
		put(o, "user_id", u.id);
		put(o, "account", u.account);
		put(o, "nickname", u.nickname);
		put(o, "avatar", "".equals(u.avatar) ? null : u.avatar); // none set: left out
		put(o, "user_description", u.description);
		put(o, "register_time", secs(u.registered));
		put(o, "user_weibo_id", u.weiboId);
		o.addProperty("has_followed", s.follows(v, u));
		auth.addProperty("is_followed", s.follows(u, v));
		o.add("auth", auth);
		o.addProperty("on_branelia", true);
		int published = 0, pushed = 0, pushedBy = 0, fans = 0;
		for (Topic t : s.topics.values()) {
			if (t.author == u) {
				published++;
				pushedBy += t.pushers.size();
			}
			if (t.pushers.containsKey(u.id))
				pushed++;
		}
		for (Map<String, Double> m : s.follows.values())
			if (m.containsKey(u.id))
				fans++;
		Map<String, Double> following = s.follows.get(u.id);
		o.addProperty("published", published);
		o.addProperty("pushed", pushed);
		o.addProperty("pushed_by", pushedBy);
		o.addProperty("followed", following == null ? 0 : following.size());
		o.addProperty("followed_by", fans);
		put(others, "gender", u.gender);
		// none set: the key is left out, as the app tests for null
		put(others, "large_avatar", "".equals(u.largeAvatar) ? null : u.largeAvatar);
		put(others, "background_image", "".equals(u.background) ? null : u.background);
		put(others, "background", "".equals(u.background) ? null : u.background);
		others.addProperty("image_width", u.imageW > 0 ? u.imageW : 640);
		others.addProperty("image_height", u.imageH > 0 ? u.imageH : 640);
		// the same switches as options, 0 = on and 1 = off
		others.addProperty("follow_for_push", u.pushForFollow ? 0 : 1);
		others.addProperty("push_for_push", u.pushForPush ? 0 : 1);
		others.addProperty("reply_for_push", u.pushForReply ? 0 : 1);
		others.addProperty("system_for_push", u.pushForSystem ? 0 : 1);
		o.add("others", others);
		opts.addProperty("push_for_push", u.pushForPush);
		opts.addProperty("push_for_reply", u.pushForReply);
		opts.addProperty("push_for_follow", u.pushForFollow);
		opts.addProperty("push_for_system", u.pushForSystem);
		o.add("options", opts);
		JsonObject third = new JsonObject(), branelia = new JsonObject();
		put(branelia, "user_account", u.account);
		third.add("branelia", branelia);
		if (u.weiboId != null)
			third.add("weibo", weibo(u));
		o.add("thirdpart_info", third);
		if (u == v) {
			put(o, "password", u.password);
			o.add("message", msgCount(u));
		}
		return o;
	}

	private static JsonObject weibo(User u) {
		JsonObject w = new JsonObject();
		put(w, "weibo_user_id", u.weiboId);
		put(w, "token", u.weiboToken);
		put(w, "expires", u.weiboExpires);
		put(w, "user_nickname", Weibo.name(u.weiboId));
		return w;
	}

	static JsonObject msgCount(User u) {
		int person = 0;
		for (Conv c : Backend.S.convs)
			if (c.a == u || c.b == u)
				person += c.unread.getOrDefault(u.id, 0);
		JsonObject o = new JsonObject();
		o.addProperty("person", person);
		o.addProperty("system", u.unreadSystem);
		o.addProperty("reply_by", u.unreadReply);
		o.addProperty("pushed_by", u.unreadPush);
		o.addProperty("followed_by", u.unreadFollow);
		o.addProperty("global_old", 0);
		o.addProperty("pushed_by_ts", secs(u.pushTs));
		o.addProperty("reply_by_ts", secs(u.replyTs));
		o.addProperty("system_ts", secs(u.systemTs));
		return o;
	}

	static JsonObject topicView(Topic t, User v) {
		JsonObject o = new JsonObject(), others = new JsonObject(), auth = new JsonObject(), geo = new JsonObject();
		put(o, "_id", t.id);
		put(o, "text", t.text);
		put(o, "image", t.image);
		o.addProperty("image_width", t.w);
		o.addProperty("image_height", t.h);
		others.addProperty("image_width", t.w);
		others.addProperty("image_height", t.h);
		o.add("others", others);
		o.add("user", userView(t.author, v));
		boolean pushed = v != null && t.pushers.containsKey(v.id);
		auth.addProperty("is_pushed", pushed);
		auth.addProperty("is_maitaed", v != null && t.buriers.contains(v.id));
		o.add("auth", auth);
		o.addProperty("pushed", pushed);
		o.addProperty("pushed_by", t.pushers.size());
		o.addProperty("comments", t.comments.size());
		put(o, "city", t.city);
		put(geo, "address", t.address);
		put(geo, "city", t.city);
		put(geo, "province", t.province);
		put(geo, "district", t.district);
		o.add("publish_geo_detail", geo);
		if (t.lat != null && t.lng != null) {
			JsonArray a = new JsonArray();
			a.add(t.lng);
			a.add(t.lat);
			o.add("publish_geo", a);
		}
		put(o, "publish_time", secs(t.t));
		put(o, "sound", t.sound);
		put(o, "sound_duration", t.soundDuration);
		put(o, "category_id", t.categoryId);
		put(o, "web_url", "http://service.example/topic/" + t.id);
		return o;
	}

	private static JsonObject commentView(Comment c, User v) {
		JsonObject o = new JsonObject();
		put(o, "_id", c.id);
		put(o, "topic_id", c.topic.id);
		o.add("user", userView(c.user, v));
		put(o, "comment", c.text);
		put(o, "reply_to", c.replyTo);
		put(o, "reply_to_nickname", c.replyToNickname);
		put(o, "sound", c.sound);
		put(o, "sound_duration", c.soundDuration);
		put(o, "ts", secs(c.t));
		return o;
	}

	/** The whole-body list shape of the profile lists and the legacy feeds. */
	private static JsonObject legacy(Page<Topic> p, User v) {
		JsonArray list = views(p.items, t -> topicView(t, v)), pushed = new JsonArray();
		for (Topic t : p.items)
			if (v != null && t.pushers.containsKey(v.id)) {
				JsonObject o = new JsonObject();
				o.addProperty("topic_id", t.id);
				pushed.add(o);
			}
		JsonObject res = new JsonObject(), o = ok(res);
		res.addProperty("page_cursor", p.cursor);
		res.add("list_res", list);
		o.addProperty("page_cursor", p.cursor);
		o.add("list_res", list);
		o.add("pushed", pushed);
		if (v != null) {
			res.add("message_info", msgCount(v));
			o.add("message_info", msgCount(v));
		}
		return o;
	}

	// ---- topics

	private static final Pattern TAG = Pattern.compile("#([^#]+)#");

	/** City feed ("china" = everywhere), optionally only topics tagged #tag# (in any case). */
	private static JsonObject feed(Req q, String city, String tag) {
		User v = viewer(q);
		List<Topic> l = new ArrayList<Topic>();
		for (Topic t : newest())
			if (("china".equals(city) || Backend.sameCity(t.city, city))
					&& (tag == null || (t.text != null && t.text.toLowerCase().contains(("#" + tag + "#").toLowerCase()))))
				l.add(t);
		// the city feed ends with an empty cursor as the other lists do; the tag list's reader
		// stops only on null, so that one ends with END
		Page<Topic> p = page(l, t -> t.t, q.s("page_cursor"), tag == null ? "" : END);
		JsonObject inner = new JsonObject(), banners = new JsonObject(), snap = new JsonObject(), res = new JsonObject();
		inner.addProperty("page_cursor", p.cursor);
		inner.add("list_res", views(p.items, t -> topicView(t, v)));
		if (v != null)
			inner.add("message_info", msgCount(v));
		banners.addProperty("banner_normal_width", 640);
		banners.addProperty("banner_normal_height", 240);
		// a banner goes in at feed position 2, so only with two topics on the page
		banners.add("banner_list", "true".equals(q.s("banners")) && p.items.size() >= 2 ? banners() : new JsonArray());
		snap.add("banners", banners);
		res.add("res", inner);
		res.add("snapshot", snap);
		return ok(res);
	}

	/** One banner per tag, newest tags first, showing the newest image with that tag. */
	private static JsonArray banners() {
		Set<String> seen = new LinkedHashSet<String>();
		JsonArray a = new JsonArray();
		for (Topic t : newest())
			for (Matcher m = TAG.matcher(t.text == null ? "" : t.text); m.find() && a.size() < 3;)
				if (seen.add(m.group(1))) {
					JsonObject b = new JsonObject();
					b.addProperty("tag", m.group(1));
					b.addProperty("image_url", t.image);
					b.addProperty("image", t.image);
					b.addProperty("image_width", t.w);
					b.addProperty("image_height", t.h);
					a.add(b);
				}
		return a;
	}

	/** Legacy city ranking (most pushed first) or nearby topics (nearest first). */
	private static JsonObject ranked(Req q, boolean nearby) {
		User v = viewer(q);
		String cat = q.s("category_id"), city = nearby ? null : q.vars.isEmpty() ? q.s("city") : q.vars.get(0);
		double lat = nearby ? Double.parseDouble(need(q, "lat")) : 0, lng = nearby ? Double.parseDouble(need(q, "lng")) : 0;
		List<Topic> l = new ArrayList<Topic>();
		for (Topic t : newest())
			if ((cat == null || cat.equals(t.categoryId))
					&& (nearby ? t.lat != null && t.lng != null : "china".equals(city) || Backend.sameCity(t.city, city)))
				l.add(t);
		if (nearby)
			l.sort(Comparator.comparingDouble(t -> Backend.distance(lat, lng, t.lat, t.lng)));
		else
			l.sort(Comparator.comparingInt((Topic t) -> t.pushers.size()).reversed());
		JsonObject o = legacy(page(l, null, q.s("page_cursor"), ""), v);
		JsonArray b = banners();
		if (!nearby && b.size() > 0)
			o.add("banner", b.get(0));
		return o;
	}

	private static JsonObject addTopic(User me, Req q) {
		Store s = Backend.S;
		Topic t = new Topic();
		t.image = fileUrl(need(q, "image"));
		t.id = s.newId();
		t.t = s.now();
		t.author = me;
		t.text = q.s("text") == null ? "" : q.s("text");
		t.sound = fileUrl(q.s("sound"));
		t.soundDuration = t.sound == null ? null : q.s("sound_duration");
		t.w = toInt(q.s("image_width"), 640);
		t.h = toInt(q.s("image_height"), 640);
		t.categoryId = q.s("category_id");
		JsonObject geo = q.obj("publish_geo"), detail = q.obj("publish_geo_detail");
		String lat = geo != null && geo.has("lat") ? geo.get("lat").getAsString() : q.s("geo_lat");
		String lng = geo != null && geo.has("lng") ? geo.get("lng").getAsString() : q.s("geo_lng");
		if (lat != null && lng != null) {
			t.lat = Double.valueOf(lat);
			t.lng = Double.valueOf(lng);
		}
		Map<String, String> d = new LinkedHashMap<String, String>();
		if (detail != null)
			for (Map.Entry<String, JsonElement> e : detail.entrySet())
				d.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null);
		else if (q.s("geo_detail") != null)
			d = Backend.form(q.s("geo_detail"));
		t.city = d.get("city") != null ? d.get("city") : me.city;
		t.address = d.get("address");
		t.province = d.get("provice");
		t.district = d.get("district");
		s.topics.put(t.id, t);
		JsonObject view = topicView(t, me), o = ok(view);
		for (Map.Entry<String, JsonElement> e : view.entrySet())
			o.add(e.getKey(), e.getValue());
		return o;
	}

	private static String fileUrl(String key) {
		return key == null || key.startsWith("http://") || key.startsWith("https://") ? key : FILES + key;
	}

	private static int toInt(String v, int dflt) {
		try {
			int i = v == null ? 0 : (int) Double.parseDouble(v);
			return i > 0 ? i : dflt;
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	private static JsonObject comments(Topic t, User v, String cursor) {
		List<Comment> l = new ArrayList<Comment>(t.comments);
		Collections.reverse(l);
		Page<Comment> p = page(l, c -> c.t, cursor, "");
		JsonObject o = new JsonObject();
		o.add("list_res", views(p.items, c -> commentView(c, v)));
		o.addProperty("page_cursor", p.cursor);
		return o;
	}

	private static JsonObject reply(User me, Topic t, Req q) {
		Store s = Backend.S;
		Comment c = new Comment();
		c.text = q.s("comment");
		c.sound = fileUrl(q.s("sound"));
		if (c.text == null && c.sound == null)
			throw new Fail(1, "Please write a comment");
		c.id = s.newId();
		c.t = s.now();
		c.user = me;
		c.topic = t;
		c.soundDuration = c.sound == null ? null : q.s("sound_duration");
		c.replyTo = q.s("reply_to");
		c.replyToNickname = q.s("reply_to_nickname");
		t.comments.add(c);
		Set<User> to = new LinkedHashSet<User>();
		to.add(t.author);
		if (c.replyTo != null && s.users.containsKey(c.replyTo))
			to.add(s.users.get(c.replyTo));
		to.remove(me);
		for (User u : to) {
			u.unreadReply++;
			u.replyTs = s.note(u, "reply", me, t, c.text).t;
		}
		return ok(commentView(c, me));
	}

	// ---- users and messages

	private static JsonObject update(User me, JsonObject body) {
		Map<String, JsonElement> flat = new LinkedHashMap<String, JsonElement>();
		for (Map.Entry<String, JsonElement> e : body.entrySet())
			if (e.getValue().isJsonObject())
				for (Map.Entry<String, JsonElement> f : e.getValue().getAsJsonObject().entrySet())
					flat.put(e.getKey() + "." + f.getKey(), f.getValue());
			else
				flat.put(e.getKey(), e.getValue());
		for (Map.Entry<String, JsonElement> e : flat.entrySet()) {
			String v = e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : null;
			// options are booleans; "0" means on and "1" off
			boolean on = "true".equals(v) || "0".equals(v);
			switch (e.getKey()) {
			case "nickname":
				if (v == null || v.trim().isEmpty())
					throw new Fail(1, "The nickname cannot be empty");
				me.nickname = v.trim();
				break;
			case "avatar":
				me.avatar = v;
				break;
			case "user_description":
				me.description = v;
				break;
			case "others.gender":
				me.gender = v;
				break;
			case "others.background_image":
			case "others.background":
				me.background = v;
				break;
			case "others.large_avatar":
				me.largeAvatar = v;
				int[] size = Backend.imageSize(v);
				me.imageW = size[0];
				me.imageH = size[1];
				break;
			case "options.push_for_push":
			case "others.push_for_push":
				me.pushForPush = on;
				break;
			case "options.push_for_reply":
			case "others.reply_for_push":
				me.pushForReply = on;
				break;
			case "options.push_for_follow":
			case "others.follow_for_push":
				me.pushForFollow = on;
				break;
			case "options.push_for_system":
			case "others.system_for_push":
				me.pushForSystem = on;
				break;
			default:
			}
		}
		return ok(userView(me, me));
	}

	private static JsonObject userList(Req q, boolean fans) {
		Store s = Backend.S;
		User u = user(q.vars.get(0)), v = viewer(q);
		List<Edge> l = new ArrayList<Edge>();
		for (Map.Entry<String, Map<String, Double>> e : s.follows.entrySet())
			for (Map.Entry<String, Double> f : e.getValue().entrySet())
				if (fans ? f.getKey().equals(u.id) : e.getKey().equals(u.id))
					l.add(new Edge(s.users.get(e.getKey()), s.users.get(f.getKey()), f.getValue()));
		l.sort(Comparator.comparingDouble((Edge e) -> e.t).reversed());
		Page<Edge> p = page(l, e -> e.t, q.s("page_cursor"), "");
		JsonArray list = views(p.items, e -> {
			JsonObject o = new JsonObject();
			o.addProperty("_id", e.from.id + "_" + e.to.id);
			o.addProperty("user_id", e.from.id);
			o.addProperty("follow_user_id", e.to.id);
			o.addProperty("ts", secs(e.t));
			o.addProperty("each_other", s.follows(e.to, e.from));
			o.add("user", userView(e.from, v));
			o.add("follow_user", userView(e.to, v));
			return o;
		});
		JsonObject inner = new JsonObject(), res = new JsonObject(), o = ok(res);
		inner.add("list_res", list);
		res.add("res", inner);
		res.add("list_res", list);
		o.addProperty("page_cursor", p.cursor);
		o.addProperty("read_mark_ts", "0");
		o.add("list_res", list);
		return o;
	}

	private static void system(User to, User from, Topic t, String text) {
		to.unreadSystem++;
		to.systemTs = Backend.S.note(to, "system", from, t, text).t;
	}

	/** System, push or reply messages of the session user; the first page marks them read. */
	private static JsonObject notes(Req q, String kind) {
		Store s = Backend.S;
		User me = me(q);
		List<Note> l = new ArrayList<Note>();
		for (Note n : s.notes(me))
			if (n.kind.equals(kind) && (n.topic == null ? kind.equals("system") : s.topics.containsKey(n.topic.id)))
				l.add(0, n);
		String cursor = q.s("page_cursor");
		Page<Note> p = page(l, n -> n.t, cursor, "");
		JsonObject inner = new JsonObject(), res = new JsonObject();
		inner.add("list_res", views(p.items, n -> {
			JsonObject o = new JsonObject();
			o.addProperty("_id", n.id);
			o.addProperty("ts", String.valueOf(n.t));
			put(o, "message", n.text);
			if (kind.equals("reply"))
				put(o, "comment", n.text);
			if (n.from != null)
				o.add("user", userView(n.from, me));
			if (n.topic != null)
				o.add("topic", topicView(n.topic, me));
			return o;
		}));
		inner.addProperty("page_cursor", p.cursor);
		res.add("res", inner);
		res.addProperty("page_cursor", p.cursor);
		res.addProperty("status", 0);
		if (cursor == null) {
			double now = s.now();
			if (kind.equals("system"))
				me.unreadSystem = 0;
			else if (kind.equals("push")) {
				res.addProperty("read_mark_ts", me.pushReadTs);
				me.pushReadTs = now;
				me.unreadPush = 0;
			} else {
				res.addProperty("read_mark_ts", me.replyReadTs);
				me.replyReadTs = now;
				me.unreadReply = 0;
			}
		} else if (!kind.equals("system"))
			res.addProperty("read_mark_ts", (kind.equals("push") ? me.pushReadTs : me.replyReadTs));
		res.add("message_info", msgCount(me));
		return ok(res);
	}

	private static List<Pm> visible(Conv c, User me) {
		double cleared = c.cleared.getOrDefault(me.id, 0.0);
		List<Pm> l = new ArrayList<Pm>();
		for (Pm m : c.msgs)
			if (m.t > cleared)
				l.add(0, m);
		return l;
	}

	private static JsonObject convView(Conv c, User me) {
		List<Pm> l = visible(c, me);
		JsonObject o = new JsonObject();
		o.addProperty("_id", c.id);
		o.add("from_user", userView(c.other(me), me));
		o.addProperty("update_ts", secs(l.isEmpty() ? 0 : l.get(0).t));
		for (Pm m : l)
			if (m.text != null) {
				o.addProperty("message", m.text);
				break;
			}
		o.addProperty("unread", c.unread.getOrDefault(me.id, 0));
		return o;
	}

	private static JsonObject convs(User me, Req q) {
		List<Conv> l = new ArrayList<Conv>();
		for (Conv c : Backend.S.convs)
			if ((c.a == me || c.b == me) && !visible(c, me).isEmpty())
				l.add(c);
		ToDoubleFunction<Conv> key = c -> visible(c, me).get(0).t;
		l.sort(Comparator.comparingDouble(key).reversed());
		Page<Conv> p = page(l, key, q.s("page_cursor"), "");
		JsonObject res = new JsonObject();
		res.add("list_res", views(p.items, c -> convView(c, me)));
		res.addProperty("page_cursor", p.cursor);
		// the first page is the message center opening: the person counter is seen
		if (q.s("page_cursor") == null)
			for (Conv c : l)
				c.unread.put(me.id, 0);
		res.add("message_info", msgCount(me));
		res.addProperty("status", 0);
		return ok(res);
	}

	/** A conversation, newest first, below the epoch-seconds cursor the client builds; marks it read. */
	private static JsonObject conv(User me, User other, Req q) {
		Conv c = Backend.S.conv(me, other);
		Page<Pm> p = page(visible(c, me), m -> m.t, q.s("page_cursor"), "");
		c.unread.put(me.id, 0);
		JsonObject res = new JsonObject(), inner = new JsonObject();
		inner.add("list_res", views(p.items, m -> {
			JsonObject o = new JsonObject();
			o.addProperty("_id", m.id);
			o.addProperty("ts", m.t);
			o.add("from_user", userView(m.from, me));
			put(o, "message", m.text);
			put(o, "sound", m.sound);
			put(o, "sound_duration", m.soundDuration);
			if (m.topic != null && Backend.S.topics.containsKey(m.topic.id))
				o.add("topic_info", topicView(m.topic, me));
			return o;
		}));
		res.add("msg", convView(c, me));
		res.add("res", inner);
		res.addProperty("page_cursor", p.cursor);
		res.add("message_info", msgCount(me));
		res.addProperty("status", 0);
		return ok(res);
	}

	private static JsonObject send(User me, User to, Req q) {
		Store s = Backend.S;
		if (to == me)
			throw new Fail(1, "You cannot send a message to yourself");
		Pm m = new Pm();
		m.text = q.s("message");
		m.sound = fileUrl(q.s("sound"));
		if (m.text == null && m.sound == null)
			throw new Fail(1, "The message is empty");
		m.id = s.newId();
		m.t = s.now();
		m.from = me;
		m.soundDuration = m.sound == null ? null : q.s("sound_duration");
		m.topic = q.s("topic_id") == null ? null : s.topics.get(q.s("topic_id"));
		Conv c = s.conv(me, to);
		c.msgs.add(m);
		c.unread.put(to.id, c.unread.getOrDefault(to.id, 0) + 1);
		return ok();
	}

	private static JsonObject token(String key) {
		String auth = UUID.randomUUID().toString().replace("-", "");
		Backend.S.tokens.put(auth, key);
		JsonObject o = new JsonObject();
		o.addProperty("auth", auth);
		o.addProperty("filename", key);
		return o;
	}
}
