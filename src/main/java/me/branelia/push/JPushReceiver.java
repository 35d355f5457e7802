package me.branelia.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Receives JPush custom messages and hands their text to every registered EventHandler.
 */
public class JPushReceiver extends BroadcastReceiver {

	public interface EventHandler {
		void onMessage(String message);
	}

	// Screens add and remove themselves while a message may be handed out, so the list is copy-on-write.
	public static final List<EventHandler> ehList = new CopyOnWriteArrayList<EventHandler>();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String message = intent.getStringExtra(JPushInterface.EXTRA_MESSAGE);
			for (EventHandler handler : ehList) {
				handler.onMessage(message);
			}
		}
	}
}
