/*
 * SQLite helper for one table, tbuser, which holds user rows keyed by me_id with an islogin flag.
 * Login code writes through either insert, and updateUser refreshes an existing row. getUser reads
 * the first islogin=1 row and caches it in mUser, and getUserId and getSession read through that
 * cache. Every write and exitLogin set mUser to null, so the next read reloads from the table.
 */
package me.branelia.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import me.branelia.core.http.TBHttpUrl;
import me.branelia.core.model.Others;
import me.branelia.core.model.UserInfo;

/**
 * 数据库访问模块
 */
public class TBSqlite extends SQLiteOpenHelper {
	/**
	 * Single helper over Branelia.db. The logged-in user is cached in mUser after the first read.
	 */
	private static TBSqlite instance;
	public final static String USER_TABLE = "tbuser";
	private static UserInfo mUser;
	/**
	 * Values stored in the islogin column.
	 */
	public final static int STATELOGIN = 1;
	public final static int STATELOGOUT = 0;
	public static TBSqlite getInstance() {
		if (instance == null) {
			instance = new TBSqlite(TBApplicationContext.getInstance());
		}
		return instance;
	}

	private TBSqlite(Context context) {
		// Schema version 7; raising this number runs onUpgrade.
		super(context, "Branelia.db", null, 7);

	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String id = "_id Integer primary key autoincrement,";
		String meId = "me_id varchar(100),";
		String session = "session varchar(100),";
		String nickname = "nickname varchar(100),";
		String avatar = "avatar varchar(100),";
		String largeAvatar = "large_avatar varchar(100),";
		String islogin = "islogin Integer";
		String sql = "create table " + USER_TABLE + " (" + id + meId + session
				+ nickname + avatar + largeAvatar + islogin + ")";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Upgrade drops and recreates the table, so any stored login rows are lost.
		String sql = "drop table " + USER_TABLE;
		db.execSQL(sql);
		onCreate(db);
	}

	/**
	 * 插入数据库
	 * 
	 * @param user
	 */
	public void insert(UserInfo user) {

		SQLiteDatabase db = this.getReadableDatabase();

		// An existing row for this me_id is updated instead of being duplicated.
		Cursor c = db.query(USER_TABLE, null, "me_id=?", new String[]{user.get_id()}, null, null,
				null);
		if (!c.moveToNext()) {
			db = this.getWritableDatabase();// 获取数据库对象
			ContentValues values = new ContentValues();
			values.put("me_id", user.get_id());
			if (user.getSession_id() != null) {
				values.put("session", user.getSession_id());
			}
			values.put("nickname", user.getNickname());
			// Without a small avatar, the large avatar URL plus TBHttpUrl.AVATAR_FORMAT is stored.
			// getOthers must be non-null here and on the next line.
			values.put("avatar", user.getAvatar()==null?user.getOthers().getLarge_avatar()+TBHttpUrl.AVATAR_FORMAT:user.getAvatar());
			values.put("large_avatar", user.getOthers().getLarge_avatar());
			values.put("islogin", STATELOGIN);
			db.insert(USER_TABLE, null, values);
			db.close();
			mUser = null;
		} else {
			updateUser(user, 1);
		}
	}

	/**
	 * Login row of the older flow (static UserInfo fields). The table has no password column, so
	 * the password is not stored.
	 */
	public void insert(String id, String session, String nickname, String password) {
		if (id == null)
			return;
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("me_id", id);
		values.put("session", session);
		values.put("nickname", nickname);
		values.put("islogin", STATELOGIN);
		// Update first and insert only if no row matched, so repeated logins keep one row per id.
		if (db.update(USER_TABLE, values, "me_id=?", new String[]{id}) == 0)
			db.insert(USER_TABLE, null, values);
		db.close();
		mUser = null;
	}

	/**
	 * Whether a new topic is also posted to the bound Weibo account; on unless the
	 * "share_weibo" preference is set to false.
	 */
	public boolean isShareWeibo() {
		return TBApplicationContext.getInstance().getSharedPreferences("user_info.xml",
				Context.MODE_PRIVATE).getBoolean("share_weibo", true);
	}

	/**
	 * 依据用户id更新数据库
	 * 
	 * @param user
	 */
	public void updateUser(UserInfo user, int islolgin) {

		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("me_id", user.get_id());
		// A null session leaves the stored session column untouched.
		if (user.getSession_id() != null) {
			values.put("session", user.getSession_id());
		}
		values.put("nickname", user.getNickname());
		values.put("avatar", user.getAvatar()==null?user.getOthers().getLarge_avatar()+TBHttpUrl.AVATAR_FORMAT:user.getAvatar());
		values.put("large_avatar", user.getOthers().getLarge_avatar());
		values.put("islogin", STATELOGIN);

		// Rows are matched by me_id only; if none matches, nothing is written.
		db.update(USER_TABLE, values, "me_id=?", new String[]{user.get_id()});

		db.close();
		mUser = null;
	}

	/**
	 * 获取MUser
	 * 
	 * @return
	 */
	public UserInfo getUser() {
		UserInfo muser = null;
		// The cached user is returned without re-reading the table. insert and updateUser drop
		// this cache, so the next call reads what they stored.
		if (mUser != null) {
			muser = mUser;
		} else {
			SQLiteDatabase db = this.getReadableDatabase();
			// Only the first row with islogin=1 is read, so with several logged-in rows the order
			// SQLite returns decides which one is used.
			Cursor c = db.query(USER_TABLE, null, "islogin=?", new String[] { STATELOGIN + "" }, null, null,
					null);
			if (c.moveToNext()) {
				mUser = new UserInfo();
				mUser.set_id(c.getString(c.getColumnIndex("me_id")));
				mUser.setSession_id(c.getString(c.getColumnIndex("session")));
				mUser.setNickname(c.getString(c.getColumnIndex("nickname")));
				mUser.setAvatar(c.getString(c.getColumnIndex("avatar")));
				// Others is rebuilt holding only large_avatar.
				mUser.setOthers(new Others());
				mUser.getOthers().setLarge_avatar(c.getString(c.getColumnIndex("large_avatar")));
				c.close();
				muser = mUser;
			} else {
				c.close();
			}
		}
		return muser;
	}

	/**
	 * 获取userId
	 * 
	 * @return
	 */
	public String getUserId() {
		// Also refreshes the static cache; returns null when nobody is logged in.
		mUser = getUser();
		return mUser == null ? null : mUser.get_id();
	}

	/**
	 * 获取会话
	 * 
	 * @return
	 */
	public String getSession() {
		mUser = getUser();
		return mUser == null ? null : mUser.getSession_id();
	}

	/**
	 * 取消登录状态
	 */
	public void exitLogin() {
		// Marks every logged-in row as logged out without deleting it, so a later insert for the
		// same me_id updates that row.
		String sql = "update " + USER_TABLE + " set islogin=0 where islogin=1";
		SQLiteDatabase db = this.getReadableDatabase();
		db.execSQL(sql);
		db.close();
		mUser = null;
	}

}
