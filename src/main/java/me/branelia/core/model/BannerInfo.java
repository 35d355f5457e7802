package me.branelia.core.model;

/**
 * A banner: a tag with its picture. It opens the tag's topic list as a TopicInfo (image, tag,
 * image_width, image_height); the feed banners carry image_url instead of image.
 */
public class BannerInfo extends TopicInfo {
	private String image_url;

	public String getImage_url() {
		return image_url;
	}
}
