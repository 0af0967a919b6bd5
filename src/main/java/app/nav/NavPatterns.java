/*
 * Holds regexes for distances, hour and minute counts and clock times, plus two mutable static
 * fields shared across the app.
 */
package app.nav;

import kotlin.text.Regex;

/**
 * Regexes for distances, durations and clock times in navigation text, plus
 * shared navigation state.
 */
public abstract class NavPatterns {

    public static final Regex distanceRegex = new Regex("(\\d+(?:[.,]\\d+)?)[\\s  ]*(km|mi|m|ft|yd)\\b");
    public static final Regex hoursRegex = new Regex("(\\d+)\\s*(?:h|hr|hrs|hour|hours)\\b");
    public static final Regex minutesRegex = new Regex("(\\d+)\\s*(?:min|mins|minute|minutes)\\b");
    /**
     * Groups are hour, minute and an optional am/pm marker, so "9:05 p.m." gives 9, 05 and "p.m.".
     */
    public static final Regex clockTimeRegex = new Regex("\\b(\\d{1,2}):(\\d{2})\\s*([ap]\\.?m\\.?)?");

    /**
     * Neither volatile nor synchronized; both read as zero until assigned.
     */
    public static int lastStepIndex;
    public static double lastDistanceMeters;
}
