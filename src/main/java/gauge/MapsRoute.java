/*
 * What Google Maps' navigation notification shows: its large icon (null when it has none), title,
 * text and subtext.
 */
package gauge;

import android.graphics.Bitmap;

public final class MapsRoute {
    public final Bitmap icon;
    public final String title;
    public final String text;
    public final String sub;

    public MapsRoute(Bitmap icon, String title, String text, String sub) {
        this.icon = icon;
        this.title = title;
        this.text = text;
        this.sub = sub;
    }
}
