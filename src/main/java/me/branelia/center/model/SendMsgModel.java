/*
 * Sends a message to a user by POSTing text, a sound reference, its duration and a topic id.
 * Success means TBHttpClient returned a non-null response.
 */
package me.branelia.center.model;

import me.branelia.core.TBException;
import me.branelia.core.http.TBHttpClient;
import me.branelia.core.http.TBHttpUrl;

public class SendMsgModel {
    public boolean sendMeg(String to_user_id, String message, String sound, String sound_duration, String topic_id)
            throws TBException {
        // A null or empty duration is sent as 0.0; otherwise it is parsed, so "3.5" becomes 3.5.
        // Non-numeric text raises NumberFormatException, which is not a TBException.
        double duration = 0d;
        if(sound_duration != null && !"".equals(sound_duration)){
            duration = Double.parseDouble(sound_duration);
        }
        String httpRsp = TBHttpClient.postinfo("post", String.format(TBHttpUrl.SEND_MSG, to_user_id), new String[] { "message",
                "sound", "sound_duration", "topic_id" }, new Object[] { message, sound, duration, topic_id });
        if (httpRsp != null) {
            return true;
        } else {
            return false;
        }
    }
}
