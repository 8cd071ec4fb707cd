/*
 * Handles each incoming message in three steps. It builds a PushEvent from the data payload,
 * falling back to the notification's title and body. It publishes the event to PushEvents for a
 * running app. It then posts a notification whose tap launches MainActivity with the OPEN_PUSH
 * action and the kind and entity extras. One request code serves as both the PendingIntent's code
 * and the notification id, so a repeated message id replaces both.
 */
package ru.syritix.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ru.syritix.app.MainActivity
import ru.syritix.app.R

/**
 * Turns a data message (kind, entity_id, entity_key, title, body) into a PushEvent for a running
 * app and a notification whose tap opens the entity through MainActivity.
 */
class LabInfoMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // An entity_id that does not parse as Int becomes null, a blank entity_key becomes null,
        // and the title falls back from data to the notification's title and then to "LabInfo".
        val event = PushEvent(
            kind = data["kind"].orEmpty(),
            entityId = data["entity_id"]?.toIntOrNull(),
            entityKey = data["entity_key"]?.takeIf { it.isNotBlank() },
            title = data["title"] ?: message.notification?.title ?: "LabInfo",
            body = data["body"] ?: message.notification?.body.orEmpty(),
        )
        // The event is published before any notification work, so a running app receives it even
        // if the method returns early below.
        PushEvents.publish(event)
        val open = Intent(this, MainActivity::class.java)
            .setAction("ru.syritix.app.OPEN_PUSH")
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("labinfo_push_kind", event.kind)
        // Each extra is added only when present, so the receiver must treat a missing extra as "no
        // entity".
        event.entityId?.let { open.putExtra("labinfo_push_entity_id", it) }
        event.entityKey?.let { open.putExtra("labinfo_push_entity_key", it) }
        // The code is the hash of the message id, or of the current time when there is no id.
        // Separate messages therefore get separate PendingIntents, instead of FLAG_UPDATE_CURRENT
        // rewriting one shared intent's extras.
        val requestCode = (message.messageId ?: "${System.currentTimeMillis()}").hashCode()
        val tap = PendingIntent.getActivity(
            this,
            requestCode,
            open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // Without a NotificationManager the event has still been published; only the notification
        // is skipped.
        val manager = getSystemService(NotificationManager::class.java) ?: return
        // This runs on every message, and creating a channel with an existing id does not add a
        // second channel.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Уведомления", NotificationManager.IMPORTANCE_DEFAULT))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_labinfo_notification)
            .setContentTitle(event.title)
            .setContentText(event.body)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        manager.notify(requestCode, notification)
    }

    /**
     * The same id is used both to create the channel and to build each notification.
     */
    private companion object {
        const val CHANNEL_ID = "labinfo_default"
    }
}
