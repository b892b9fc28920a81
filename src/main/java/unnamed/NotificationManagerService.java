/*
 * Creates the notification channel when the platform needs one, and keeps the last created builder
 * in a public field, already marked ongoing and given the launcher icon.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.oblenex.currencyeyes.R;

/**
 * Builds the foreground notification of TtsService. The caller sets the title and the text on
 * the builder and hands builder.build() to startForeground().
 */
public class NotificationManagerService {
	
	/**
	 * Every builder this class makes uses this channel id, and the channel's visible name is the
	 * notification title string.
	 */
	private static final String CHANNEL_ID = "TtsService";
	
	public final Context context;
	public final NotificationManager manager;
	public Notification.Builder builder;
	
	public NotificationManagerService(Context context) {
		this.context = context;
		this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * A fresh builder for an ongoing notification; from Android O on it goes to its own channel.
	 */
	public Notification.Builder createNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A channel that already exists under this id is not created a second time, so
			// repeated calls reuse it. Low importance shows the notification without sound.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			// Before Android O builders take no channel id.
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher);
		// An ongoing notification can't be swiped away by the user.
		builder.setOngoing(true);
		return builder;
	}
}
