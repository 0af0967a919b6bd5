/*
 * Immutable value for one navigation state, compared and hashed field by field, so two snapshots
 * with the same content are equal and hash alike.
 */
package app.nav;

import kotlin.jvm.internal.Intrinsics;

/** A parsed navigation snapshot. */
public final class NavUpdate {
    public final boolean navigating;
    public final boolean rerouting;
    public final boolean arrived;
    /**
     * Null when no distance is known, as in DEFAULT.
     */
    public final Long distanceMeters;
    public final String distText;
    public final String instruction;
    public final String etaText;
    public final Arrow arrow;
    public final int arrowId;
    public final int progress;

    /**
     * Not navigating, with no distance or arrow, empty texts, arrowId 0 and progress -1, the same
     * values the dc bits substitute.
     */
    public static final NavUpdate DEFAULT = new NavUpdate(false, false, false, null, "", "", "", null, 0, -1);

    public NavUpdate(boolean navigating, boolean rerouting, boolean arrived, Long distanceMeters, String distText, String instruction, String etaText, Arrow arrow, int arrowId, int progress) {
        this.navigating = navigating;
        this.rerouting = rerouting;
        this.arrived = arrived;
        this.distanceMeters = distanceMeters;
        this.distText = distText;
        this.instruction = instruction;
        this.etaText = etaText;
        this.arrow = arrow;
        this.arrowId = arrowId;
        this.progress = progress;
    }

    // Each set bit in dc replaces the corresponding argument with its default value.
    public NavUpdate(boolean navigating, boolean rerouting, boolean arrived, Long distanceMeters, String distText, String instruction, String etaText, Arrow arrow, int arrowId, int progress, int dc) {
        this(navigating, (dc & 0x02) != 0 ? false : rerouting, (dc & 0x04) != 0 ? false : arrived, (dc & 0x08) != 0 ? null : distanceMeters, (dc & 0x10) != 0 ? "" : distText, (dc & 0x20) != 0 ? "" : instruction, (dc & 0x40) != 0 ? "" : etaText, (dc & 0x80) != 0 ? null : arrow, (dc & 0x100) != 0 ? 0 : arrowId, (dc & 0x200) != 0 ? -1 : progress);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NavUpdate)) return false;
        NavUpdate o = (NavUpdate) other;
        if (navigating != o.navigating) return false;
        if (rerouting != o.rerouting) return false;
        if (arrived != o.arrived) return false;
        // Reference fields go through Intrinsics.areEqual; booleans and ints are compared directly.
        if (!Intrinsics.areEqual(distanceMeters, o.distanceMeters)) return false;
        if (!Intrinsics.areEqual(distText, o.distText)) return false;
        if (!Intrinsics.areEqual(instruction, o.instruction)) return false;
        if (!Intrinsics.areEqual(etaText, o.etaText)) return false;
        if (!Intrinsics.areEqual(arrow, o.arrow)) return false;
        if (arrowId != o.arrowId) return false;
        return progress == o.progress;
    }

    @Override
    public int hashCode() {
        // Mixes the fields in the same order as equals with a multiplier of 31, so equal snapshots
        // give equal hashes; a null distanceMeters or arrow contributes 0.
        int r = Boolean.hashCode(navigating);
        r = r * 31 + Boolean.hashCode(rerouting);
        r = r * 31 + Boolean.hashCode(arrived);
        r = r * 31 + (distanceMeters != null ? distanceMeters.hashCode() : 0);
        r = r * 31 + distText.hashCode();
        r = r * 31 + instruction.hashCode();
        r = r * 31 + etaText.hashCode();
        r = r * 31 + (arrow != null ? arrow.hashCode() : 0);
        r = r * 31 + Integer.hashCode(arrowId);
        return r * 31 + Integer.hashCode(progress);
    }

    @Override
    public String toString() {
        return "NavUpdate(navigating=" + navigating + ", rerouting=" + rerouting + ", arrived=" + arrived +
            ", distM=" + distanceMeters + ", distText=" + distText + ", instruction=" + instruction +
            ", etaText=" + etaText + ", arrow=" + arrow + ", arrowId=" + arrowId + ", progress=" + progress + ")";
    }
}
