/*
 * The packages parsed from the secure setting enabled_notification_listeners, with the setting
 * they were parsed from; both are read and written under lock.
 */
package notification;

import java.util.HashSet;

public final class NotificationListenerCache {
    public static final Object lock = new Object();
    public static String cachedSetting;
    public static HashSet<String> enabledPackages = new HashSet<>();
}
