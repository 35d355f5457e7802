/*
 * Holds two boolean flags, is_maitaed and is_pushed, both false until set; the getter names take
 * the isIs_ form from the field names.
 */
package me.branelia.core.model;

import java.io.Serializable;

public class TopicAuth implements Serializable {

    private boolean is_maitaed;
    private boolean is_pushed;

    public boolean isIs_maitaed() {
        return is_maitaed;
    }

    public void setIs_maitaed(boolean is_maitaed) {
        this.is_maitaed = is_maitaed;
    }

    public boolean isIs_pushed() {
        return is_pushed;
    }

    public void setIs_pushed(boolean is_pushed) {
        this.is_pushed = is_pushed;
    }
}
