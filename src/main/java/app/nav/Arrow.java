/*
 * A picture for the gauge: width x height dots, one bit a dot, rows padded to whole bytes, high
 * bit first; distance is the metres to the step it shows.
 */
package app.nav;

import java.util.Arrays;

public final class Arrow {
    public final int width;
    public final int height;
    public final byte[] bits;
    public final long distance;

    public Arrow(int width, int height, byte[] bits, long distance) {
        this.width = width;
        this.height = height;
        this.bits = bits;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Arrow)) return false;
        Arrow o = (Arrow) other;
        return width == o.width && height == o.height && distance == o.distance && Arrays.equals(bits, o.bits);
    }

    @Override
    public int hashCode() {
        return ((width * 31 + height) * 31 + Long.hashCode(distance)) * 31 + Arrays.hashCode(bits);
    }

    @Override
    public String toString() {
        return "Arrow(" + width + "x" + height + ", distance=" + distance + ")";
    }
}
