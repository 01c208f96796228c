/*
 * Posts one new-articles notification through NotificationManagerCompat, creating its channel with
 * a localized name and description on every call before notifying. Each post reuses the same fixed
 * notification id, so a new digest replaces the one still in the drawer instead of stacking beside
 * it.
 */
package works.merc.keryx.app.platform

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import org.jetbrains.compose.resources.getString
import works.merc.keryx.app.R
import works.merc.keryx.app.domain.OsNotificationSink
import works.merc.keryx.app.resources.Res
import works.merc.keryx.app.resources.notification_channel_new_articles_description
import works.merc.keryx.app.resources.notification_channel_new_articles_name

private const val NEW_ARTICLES_CHANNEL_ID = "new_articles"

private const val NEW_ARTICLES_NOTIFICATION_ID = 1

/**
 * Posts the digest to the system notification drawer.
 *
 * A dedicated channel keeps Keryx's notifications silenceable independently. The notification
 * uses [R.drawable.ic_stat_keryx] as its small icon. The content intent opens the app's
 * launch activity.
 *
 * @param context Owning application or activity context.
 */
class AndroidNotificationSink(
    private val context: Context,
) : OsNotificationSink {
    override suspend fun post(
        message: String,
        count: Int,
    ) {
        val manager = NotificationManagerCompat.from(context)
        // Notifications can be disabled for the app; honour that.
        if (!manager.areNotificationsEnabled()) return

        // The strings are fetched fresh on each post before the channel is built, so a changed
        // locale updates the channel's name and description the next time a digest is posted.
        val channelName = getString(Res.string.notification_channel_new_articles_name)
        val channelDescription = getString(Res.string.notification_channel_new_articles_description)
        val channel = NotificationChannelCompat.Builder(
            NEW_ARTICLES_CHANNEL_ID,
            NotificationManagerCompat.IMPORTANCE_DEFAULT,
        )
            .setName(channelName)
            .setDescription(channelDescription)
            .build()
        manager.createNotificationChannel(channel)

        // If the package has no launch intent, contentIntent stays null and the notification gets
        // no tap action. Request code 0 with FLAG_UPDATE_CURRENT means every post refreshes the
        // same single PendingIntent.
        val contentIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.let { launch ->
                PendingIntent.getActivity(
                    context,
                    0,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            }

        val notification = NotificationCompat.Builder(context, NEW_ARTICLES_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_keryx)
            .setContentTitle("Keryx")
            .setContentText(message)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .apply { if (count > 0) setNumber(count) }
            .build()

        manager.notify(NEW_ARTICLES_NOTIFICATION_ID, notification)
    }
}
