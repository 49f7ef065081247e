/*
 * Creates a Notification.Builder for the service on the given channel id; this constructor needs
 * API 26 or later.
 */
package app.valbetro.android;

import android.app.Notification;

public abstract class NotificationFactory {
	public static Notification.Builder builder(SaveService service, String channelId) {
		return new Notification.Builder(service, channelId);
	}
}
