/*
 * Decides whether a status-bar notification is an active Google Maps navigation notification. It
 * holds the regexes and ordinal table for pulling distances and roundabout exit numbers out of its
 * text, and turns the notification's large icon into a Bitmap. The methods are static and keep no
 * state, and the static block builds the fields once at class load.
 */
package app.nav;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.bellelix.can2gaugelink.MapsNotificationListener;

import kotlin.collections.MapsKt;

import kotlin.text.Regex;

import java.util.LinkedHashMap;

/** Helpers for recognising Google Maps navigation notifications and reading their content. */
public abstract class NavNotifications {

    /** True for Google Maps notifications in the navigation category or flagged as ongoing. */
    public static boolean isMapsNavigation(StatusBarNotification sbn) {
        // The package check runs first, so another app's notification is rejected even if it is in
        // the navigation category or ongoing; after that, either condition is enough.
        if (!"com.google.android.apps.maps".equals(sbn.getPackageName())) return false;
        Notification n = sbn.getNotification();
        return Notification.CATEGORY_NAVIGATION.equals(n.category) || (n.flags & Notification.FLAG_ONGOING_EVENT) != 0;
    }

    // Matches a distance like "300 m", "0.4 km", "1,2 mi". Capture groups: number, unit.
    public static final Regex distancePattern =
            new Regex("(\\d+(?:[.,]\\d+)?)[\\s\u00a0\u202f]*(km|m|mi|ft|yd)\\b");

    // Matches an exit ordinal, e.g. "3rd exit" / "fourth exit".
    public static final Regex exitPattern =
            new Regex("\\b(1st|2nd|3rd|4th|5th|first|second|third|fourth|fifth)\\s+exit");
    // Maps the ordinals matched by exitPattern to exit numbers.
    public static final LinkedHashMap<String, Integer> exitNumbers;

    static {
        // Insertion order is kept, so iterating yields the abbreviated and spelled-out ordinals
        // pairwise from 1 to 5.
        LinkedHashMap<String, Integer> m = new LinkedHashMap<>(MapsKt.mapCapacity(10));
        // Keys are the exact lowercase spellings used in exitPattern, so a matched group such as
        // "third" looks up 3, while any other spelling or case gets null from get.
        m.put("1st", 1);   m.put("first", 1);
        m.put("2nd", 2);   m.put("second", 2);
        m.put("3rd", 3);   m.put("third", 3);
        m.put("4th", 4);   m.put("fourth", 4);
        m.put("5th", 5);   m.put("fifth", 5);
        exitNumbers = m;
    }

    /**
     * Returns the notification's large icon as a Bitmap. Bitmap drawables are
     * returned directly; other drawables are rasterized at their intrinsic size
     * (96 px for an unknown dimension). Without an Icon, falls back to a legacy
     * Bitmap in the large-icon extra, else null.
     */
    public static Bitmap loadLargeIcon(MapsNotificationListener ctx, Notification n) {
        Icon icon = n.getLargeIcon();
        if (icon != null) {
            Drawable d = icon.loadDrawable(ctx);
            if (d != null) {
                if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null)
                    return ((BitmapDrawable) d).getBitmap();
                // A drawable with no intrinsic size reports a non-positive value, so a width of -1
                // and a height of 48 rasterize to a 96×48 bitmap.
                int w = d.getIntrinsicWidth(); if (w <= 0) w = 96;
                int h = d.getIntrinsicHeight(); if (h <= 0) h = 96;
                // A BitmapDrawable without a bitmap cannot be rasterized.
                if (d instanceof BitmapDrawable) {
                    BitmapDrawable bd = (BitmapDrawable) d;
                    if (bd.getBitmap() == null) throw new IllegalArgumentException("bitmap is null");
                    if (bd.getBitmap().getConfig() == Bitmap.Config.ARGB_8888)
                        return w == bd.getBitmap().getWidth() && h == bd.getBitmap().getHeight()
                                ? bd.getBitmap() : Bitmap.createScaledBitmap(bd.getBitmap(), w, h, true);
                }
                Rect saved = d.getBounds();
                // The old bounds are copied into locals before setBounds changes them, then
                // restored after drawing so the drawable keeps the bounds it had on entry.
                int l = saved.left, top = saved.top, r = saved.right, b = saved.bottom;
                Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                d.setBounds(0, 0, w, h);
                d.draw(new Canvas(bm));
                d.setBounds(l, top, r, b);
                return bm;
            }
        }
        // Reached when there is no large Icon or its drawable could not be loaded; anything in the
        // extra other than a Bitmap gives null.
        Parcelable p = n.extras.getParcelable(Notification.EXTRA_LARGE_ICON);
        if (p instanceof Bitmap) return (Bitmap) p;
        return null;
    }
}
