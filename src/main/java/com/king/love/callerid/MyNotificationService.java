package com.king.love.callerid;

import android.service.notification.NotificationListenerService;

/*
 * Once enabled as a notification listener, it lets the caller screen reach the telecom media
 * session (API 22 to 25) through MediaSessionManager.getActiveSessions.
 */
public class MyNotificationService extends NotificationListenerService {
}
