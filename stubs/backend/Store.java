/*
 * Backend replacement for the app's own server (stand-in, not the real service): the in-memory
 * state it keeps (users, sessions, topics, comments, pushes, follows, messages, uploaded files).
 * Every access holds the Backend class lock.
 */
package backend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

	static final class User {
		String id, account, password, nickname, avatar = "", description = "", gender = "m";
		String largeAvatar = "", background = "", city, weiboId, weiboToken, weiboExpires;
		int imageW, imageH;
		boolean pushForPush = true, pushForReply = true, pushForFollow = true, pushForSystem = true;
		double registered;
		// unread counters and the time of the newest message of each kind
		int unreadPush, unreadReply, unreadSystem, unreadFollow;
		double pushTs, replyTs, systemTs, pushReadTs, replyReadTs;
	}

	static final class Topic {
		String id, text, image, sound, soundDuration, city, address, province, district, categoryId;
		Double lat, lng;
		int w, h;
		double t;
		User author;
		final Map<String, Double> pushers = new LinkedHashMap<String, Double>();
		final Set<String> buriers = new HashSet<String>();
		final List<Comment> comments = new ArrayList<Comment>();
	}

	static final class Comment {
		String id, text, replyTo, replyToNickname, sound, soundDuration;
		double t;
		User user;
		Topic topic;
	}

	/** A push, reply or system message for one user. */
	static final class Note {
		String id, kind, text;
		double t;
		User from;
		Topic topic;
	}

	/** A private conversation between two users. */
	static final class Conv {
		String id;
		User a, b;
		final List<Pm> msgs = new ArrayList<Pm>();
		final Map<String, Integer> unread = new HashMap<String, Integer>();
		final Map<String, Double> cleared = new HashMap<String, Double>();

		User other(User me) {
			return a == me ? b : a;
		}
	}

	static final class Pm {
		String id, text, sound, soundDuration;
		double t;
		User from;
		Topic topic;
	}

	final Map<String, User> users = new LinkedHashMap<String, User>();
	final Map<String, String> sessions = new HashMap<String, String>();
	final Map<String, Topic> topics = new LinkedHashMap<String, Topic>();
	/** follower id → followee id → time */
	final Map<String, Map<String, Double>> follows = new HashMap<String, Map<String, Double>>();
	final Map<String, List<Note>> notes = new HashMap<String, List<Note>>();
	final List<Conv> convs = new ArrayList<Conv>();
	final Map<String, String> tokens = new HashMap<String, String>();
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<String> reports = new ArrayList<String>();
	final List<String> crashLogs = new ArrayList<String>();
	/** Weibo stand-in: authorization code or access token → Weibo uid, posted statuses (JSON) */
	final Map<String, String> weiboCodes = new HashMap<String, String>(), weiboTokens = new HashMap<String, String>();
	final List<String> weiboStatuses = new ArrayList<String>();
	int weiboUsers;
	int versionCode = 1;
	String versionName = "1.0";
	private double lastT;
	private long counter;

	/** Epoch seconds, strictly increasing so times can serve as cursors. */
	double now() {
		lastT = Math.max(System.currentTimeMillis() / 1000.0, lastT + 0.001);
		return lastT;
	}

	String newId() {
		return String.format("%08x%016x", System.currentTimeMillis() / 1000, ++counter);
	}

	User byAccount(String account) {
		for (User u : users.values())
			if (u.account != null && u.account.equalsIgnoreCase(account))
				return u;
		return null;
	}

	User byWeibo(String weiboId) {
		for (User u : users.values())
			if (weiboId.equals(u.weiboId))
				return u;
		return null;
	}

	User newUser() {
		User u = new User();
		u.id = newId();
		u.registered = now();
		users.put(u.id, u);
		return u;
	}

	String newSession(User u) {
		String s = java.util.UUID.randomUUID().toString().replace("-", "");
		sessions.put(s, u.id);
		return s;
	}

	boolean follows(User a, User b) {
		Map<String, Double> m = a == null || b == null ? null : follows.get(a.id);
		return m != null && m.containsKey(b.id);
	}

	List<Note> notes(User u) {
		List<Note> l = notes.get(u.id);
		if (l == null)
			notes.put(u.id, l = new ArrayList<Note>());
		return l;
	}

	Note note(User to, String kind, User from, Topic topic, String text) {
		Note n = new Note();
		n.id = newId();
		n.t = now();
		n.kind = kind;
		n.from = from;
		n.topic = topic;
		n.text = text;
		notes(to).add(n);
		return n;
	}

	Conv conv(User me, User other) {
		for (Conv c : convs)
			if ((c.a == me && c.b == other) || (c.a == other && c.b == me))
				return c;
		Conv c = new Conv();
		c.id = newId();
		c.a = me;
		c.b = other;
		convs.add(c);
		return c;
	}
}
