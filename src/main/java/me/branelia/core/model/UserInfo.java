/*
 * Serves two roles. An instance is one user record with identity, credentials, profile, counters
 * and nested Others, ThirdPartInfo, MsgCount and UserAuth objects, while the static fields hold
 * the signed-in user, location values and related shared data for all instances. initialize()
 * copies eight fields of an instance into those statics, transToUser() builds a new instance from
 * them, and clearInfo() and clearLocation() reset the two static groups separately. Static fields
 * are not part of Java serialization, so serializing an instance carries none of the shared state.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
    private String _id;
    private String user_id;
    private String nickname;
    private String password;
    private String session_id;
    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    private String account;

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getRegister_time() {
        return register_time;
    }

    public void setRegister_time(String register_time) {
        this.register_time = register_time;
    }

    private String register_time;

    public boolean isHas_followed() {
        return has_followed;
    }

    public void setHas_followed(boolean has_followed) {
        this.has_followed = has_followed;
    }

    private boolean has_followed;
    private UserAuth auth;

    public UserAuth getAuth() {
        return auth;
    }

    public void setAuth(UserAuth auth) {
        this.auth = auth;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getFollow_weibo_id() {
        return follow_weibo_id;
    }

    public void setFollow_weibo_id(String follow_weibo_id) {
        this.follow_weibo_id = follow_weibo_id;
    }

    public String getUser_weibo_id() {
        return user_weibo_id;
    }

    public void setUser_weibo_id(String user_weibo_id) {
        this.user_weibo_id = user_weibo_id;
    }

    private String user_weibo_id;
    private String follow_weibo_id;

    public String getFollow_user_id() {
        return follow_user_id;
    }

    public void setFollow_user_id(String follow_user_id) {
        this.follow_user_id = follow_user_id;
    }

    private String follow_user_id;

    public boolean isOn_branelia() {
        return on_branelia;
    }

    public void setOn_branelia(boolean on_branelia) {
        this.on_branelia = on_branelia;
    }

    private boolean on_branelia;

    public MsgCount getMessage() {
        return message;
    }

    public void setMessage(MsgCount message) {
        this.message = message;
    }

    private MsgCount message;
    /**
     * published, followed, pushed, followed_by and pushed_by are primitive ints and read 0 when
     * unset.
     */
    private int published;

    public int getPublished() {
        return published;
    }

    public void setPublished(int published) {
        this.published = published;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }


    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getUser_description() {
        return user_description;
    }

    public void setUser_description(String user_description) {
        this.user_description = user_description;
    }

    private String avatar;
    private String user_description;

    public int getFollowed() {
        return followed;
    }

    public void setFollowed(int followed) {
        this.followed = followed;
    }

    public int getPushed() {
        return pushed;
    }

    public void setPushed(int pushed) {
        this.pushed = pushed;
    }

    public Others getOthers() {
        return others;
    }

    public void setOthers(Others others) {
        this.others = others;
    }



    private int followed;
    private int pushed;
    private Others others;

    public int getPushed_by() {
        return pushed_by;
    }

    public void setPushed_by(int pushed_by) {
        this.pushed_by = pushed_by;
    }

    private int pushed_by;

    public ThirdPartInfo getThirdpart_info() {
        return thirdpart_info;
    }

    public void setThirdpart_info(ThirdPartInfo thirdpart_info) {
        this.thirdpart_info = thirdpart_info;
    }


    private ThirdPartInfo thirdpart_info;

    public int getFollowed_by() {
        return followed_by;
    }

    public void setFollowed_by(int followed_by) {
        this.followed_by = followed_by;
    }

    private int followed_by;

    public UserOptions getOptions() {
        return options;
    }

    public void setOptions(UserOptions options) {
        this.options = options;
    }

    private UserOptions options;

    /**
     * UserAuth is a non-static inner class with a single is_followed flag, kept apart from the
     * has_followed field on the outer object.
     */
    public class UserAuth implements Serializable {
        private boolean is_followed;

        public boolean isIs_followed() {
            return is_followed;
        }

        public void setIs_followed(boolean is_followed) {
            this.is_followed = is_followed;
        }
    }

    public void clearUserLocation() {
    }

    /**
     * Resets only the location statics. user_city goes back to the same literal as its initializer
     * rather than null, while the other five become null. The signed-in user fields are untouched,
     * since clearInfo() handles those.
     */
    public static void clearLocation() {
        user_province = null;
        user_city = "城市";
        user_district = null;
        user_address = null;
        user_latitude = null;
        user_longitude = null;
    }
    public static String user_province;
    public static String user_city = "城市";
    public static String user_district;
    public static String user_address;
    /**
     * These are boxed Doubles: they are null after clearLocation(), and unboxing null throws
     * NullPointerException.
     */
    public static Double user_latitude;
    public static Double user_longitude;

    /**
     * The signed-in user of the older screens, copied in by initialize(). user__id mirrors _id.
     */
    public static String user__id;
    public static String user_session_id;
    public static String user_nickname;
    public static String user_password;
    public static String user_avatar;
    public static String user_user_description;
    public static Others user_others;
    public static ThirdPartInfo user_thirdpart_info = new ThirdPartInfo();
    public static CategoryList categories;
    /**
     * Uploaded avatar and background URLs, waiting for UpdateModel to send them.
     */
    public static String _avatar;
    public static String background;

    /**
     * Copies this instance into the statics. session_id is copied only when non-null: if
     * user_session_id holds "s1" and this record's session_id is null, it stays "s1". Every other
     * copied field overwrites its static even when null. A null thirdpart_info is replaced with a
     * new ThirdPartInfo, so user_thirdpart_info stays non-null. The others and thirdpart_info
     * objects are shared by reference, not copied.
     */
    public void initialize() {
        user__id = _id;
        if (session_id != null) {
            user_session_id = session_id;
        }
        user_nickname = nickname;
        user_password = password;
        user_avatar = avatar;
        user_user_description = user_description;
        user_others = others;
        user_thirdpart_info = thirdpart_info != null ? thirdpart_info : new ThirdPartInfo();
    }

    /**
     * Builds a new UserInfo from the eight statics that initialize() fills. Every other field,
     * such as user_id, account, message and the counters, keeps its default. The Others and
     * ThirdPartInfo objects are the same ones the statics point to, so changing them through the
     * result also changes the static state. After clearInfo() the result has null fields except
     * for a new empty thirdpart_info.
     */
    public static UserInfo transToUser() {
        UserInfo user = new UserInfo();
        user._id = user__id;
        user.session_id = user_session_id;
        user.nickname = user_nickname;
        user.password = user_password;
        user.avatar = user_avatar;
        user.user_description = user_user_description;
        user.others = user_others;
        user.thirdpart_info = user_thirdpart_info;
        return user;
    }

    /**
     * Resets the signed-in user statics plus categories, _avatar and background. The location
     * statics are left as they are, so clearLocation() needs a separate call to reset those.
     */
    public static void clearInfo() {
        user__id = null;
        user_session_id = null;
        user_nickname = null;
        user_password = null;
        user_avatar = null;
        user_user_description = null;
        user_others = null;
        user_thirdpart_info = new ThirdPartInfo();
        categories = null;
        _avatar = null;
        background = null;
    }

}
