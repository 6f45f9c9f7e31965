/*
 * Gives the Mapbox navigation library one ongoing notification. The builder is created once and
 * reused: updateNotification rewrites its text and posts it again under the same id, replacing the
 * shown notification, and onNavigationStopped removes it. setOnlyAlertOnce keeps the frequent
 * updates silent after the first post.
 */
package com.gardavio.autoroutes.ulys.mapbox

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.gardavio.autoroutes.ulys.R
import com.mapbox.services.android.navigation.v5.navigation.notification.NavigationNotification
import com.mapbox.services.android.navigation.v5.routeprogress.RouteProgress

/**
 * The notification shown while a navigation runs: the distance and time left.
 */
class CustomNavigationNotification(context: Context) : NavigationNotification {

    companion object {
        private const val CHANNEL_ID = "navigation"
        private const val NOTIFICATION_ID = 5678
    }

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(R.drawable.destination)
        .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
        .setOngoing(true)
        .setOnlyAlertOnce(true)

    init {
        // Channels exist only from API 26 on, and earlier versions ignore the builder's channel
        // id; creating a channel that already exists again does not fail.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Navigation", NotificationManager.IMPORTANCE_LOW)
            )
        }
    }

    override fun getNotification(): Notification = builder.build()

    override fun getNotificationId(): Int = NOTIFICATION_ID

    override fun updateNotification(routeProgress: RouteProgress) {
        // Distance is in metres and duration in seconds. Worked example: 12345 m and 1530 s give
        // "12.3 km, 26 min", since 25.5 rounds up. The default locale sets the decimal mark.
        builder.setContentText(
            String.format("%.1f km, %d min", routeProgress.distanceRemaining() / 1000,
                Math.round(routeProgress.durationRemaining() / 60))
        )
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }

    override fun onNavigationStopped(context: Context) {
        notificationManager.cancel(NOTIFICATION_ID)
    }
}
