/*
 * Represents one comment tied to a topic by topic_id. It carries the author as a UserInfo,
 * optional text, an optional sound reference with its duration, and a reply target id and
 * nickname. Alongside that record data it keeps two boolean flags, isPlaying and animPlay, each
 * with its own accessors.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class CommentInfo implements Serializable {

    public String getReply_to_nickname() {
        return reply_to_nickname;
    }

    public void setReply_to_nickname(String reply_to_nickname) {
        this.reply_to_nickname = reply_to_nickname;
    }

    /**
     * The getter is isPlaying() and the setter is setPlaying(); both work on the isPlaying field,
     * which starts false.
     */
    public boolean isPlaying() {
        return isPlaying;
    }

    public void setPlaying(boolean isPlaying) {
        this.isPlaying = isPlaying;
    }

    private boolean isPlaying;

    public boolean isAnimPlay() {
        return animPlay;
    }

    public void setAnimPlay(boolean animPlay) {
        this.animPlay = animPlay;
    }

    /**
     * animPlay is separate from isPlaying; both default to false and are serialized with the rest
     * of the object.
     */
    private boolean animPlay;
    private String _id;
    private String topic_id;
    private UserInfo user;
    private String sound;
    /**
     * sound_duration and ts are kept as strings, so any numeric use must parse them first.
     */
    private String sound_duration;
    private String comment;
    private String reply_to;
    private String ts;
    private String reply_to_nickname;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTopic_id() {
        return topic_id;
    }

    public void setTopic_id(String topic_id) {
        this.topic_id = topic_id;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getSound_duration() {
        return sound_duration;
    }

    public void setSound_duration(String sound_duration) {
        this.sound_duration = sound_duration;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getReply_to() {
        return reply_to;
    }

    public void setReply_to(String reply_to) {
        this.reply_to = reply_to;
    }

    public String getTs() {
        return ts;
    }

    public void setTs(String ts) {
        this.ts = ts;
    }
}
