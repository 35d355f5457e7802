/*
 * Carries extra fields for a user: gender, background image, large avatar, image width and height,
 * and four push switch values. UserInfo holds one under others and mirrors it into the static
 * user_others.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class Others implements Serializable {
    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    private String gender;
    private String background_image;
    private String large_avatar;
    /**
     * Image width and height are ints that read 0 when never set.
     */
    private int image_height;

    public int getImage_width() {
        return image_width;
    }

    public void setImage_width(int image_width) {
        this.image_width = image_width;
    }

    private int image_width;


    public String getBackground_image() {
        return background_image;
    }

    public void setBackground_image(String background_image) {
        this.background_image = background_image;
    }

    public String getLarge_avatar() {
        return large_avatar;
    }

    public void setLarge_avatar(String large_avatar) {
        this.large_avatar = large_avatar;
    }

    public int getImage_height() {
        return image_height;
    }

    public void setImage_height(int image_height) {
        this.image_height = image_height;
    }

    /**
     * Push switches: 1 is off, 0 is on.
     */
    private int follow_for_push;
    private int push_for_push;
    private int reply_for_push;
    private int system_for_push;

    /**
     * The four push switches have getters but no setters, so code outside this class cannot assign
     * them; their values come only from filling the private fields directly, for example through
     * deserialization. When unset, each reads 0, which the switch comment above reads as on.
     */
    public int getFollow_for_push() {
        return follow_for_push;
    }

    public int getPush_for_push() {
        return push_for_push;
    }

    public int getReply_for_push() {
        return reply_for_push;
    }

    public int getSystem_for_push() {
        return system_for_push;
    }
}
