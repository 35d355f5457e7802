/*
 * Holds one topic as parsed from the server. Its fields cover the text, an image with its pixel
 * size, a web link, comment and push counts, the author, auth data, a tag, extras in Others, the
 * publish time and an optional sound. The place is given three ways: city, publish_geo_detail and
 * publish_geo. BannerInfo extends it, so a banner carries the same fields and adds its own
 * image_url. Several setters let the client change counts, place, image, author and flags in place
 * without fetching the topic again.
 */
package me.branelia.core.model;

import java.io.Serializable;

/**
 * A topic. banner and playing are client-side flags; pushed is overwritten locally.
 */
public class TopicInfo implements Serializable {
	private String _id;
	private String text;
	private String image;
	/**
	 * Pixel size of image, as sent with the topic.
	 */
	private int image_width;
	private int image_height;
	private String web_url;
	private int comments;
	/**
	 * A count with a setter, so the shown number can be changed in place.
	 */
	private int pushed_by;
	private TopicAuth auth;
	private UserInfo user;
	private String city;
	private GeoDetail publish_geo_detail;
	/**
	 * Coordinates as an array of strings, kept separate from the named place in
	 * publish_geo_detail.
	 */
	private String[] publish_geo;
	private String publish_time;
	private String sound;
	private String sound_duration;
	private Others others;
	private String tag;
	/**
	 * Separate from pushed_by: this flag is about one topic, and the count is every push it has
	 * received.
	 */
	private boolean pushed;
	private boolean playing;
	private boolean banner;

	public String get_id() {
		return _id;
	}

	public String getText() {
		return text;
	}

	public String getImage() {
		return image;
	}

	public String getWeb_url() {
		return web_url;
	}

	public int getComments() {
		return comments;
	}

	public int getPushed_by() {
		return pushed_by;
	}

	public void setPushed_by(int pushed_by) {
		this.pushed_by = pushed_by;
	}

	public TopicAuth getAuth() {
		return auth;
	}

	public void setAuth(TopicAuth auth) {
		this.auth = auth;
	}

	public UserInfo getUser() {
		return user;
	}

	public String getCity() {
		return city;
	}

	public GeoDetail getPublish_geo_detail() {
		return publish_geo_detail;
	}

	public String[] getPublish_geo() {
		return publish_geo;
	}

	public String getPublish_time() {
		return publish_time;
	}

	public String getSound() {
		return sound;
	}

	public String getSound_duration() {
		return sound_duration;
	}

	public Others getOthers() {
		return others;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean isPushed() {
		return pushed;
	}

	public void setPushed(boolean pushed) {
		this.pushed = pushed;
	}

	public boolean isPlaying() {
		return playing;
	}

	public void setPlaying(boolean playing) {
		this.playing = playing;
	}

	public boolean isBanner() {
		return banner;
	}

	public void setBanner(boolean banner) {
		this.banner = banner;
	}

	public int getImage_width() {
		return image_width;
	}

	public int getImage_height() {
		return image_height;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setComments(int comments) {
		this.comments = comments;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setPublish_geo_detail(GeoDetail publish_geo_detail) {
		this.publish_geo_detail = publish_geo_detail;
	}

	public void setUser(UserInfo user) {
		this.user = user;
	}
}
