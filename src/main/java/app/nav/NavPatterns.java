/*
 * Holds regexes for distances, hour and minute counts and clock times, plus two mutable static
 * fields shared across the app.
 */
package app.nav;

import f0.j_2;

/**
 * Regexes for distances, durations and clock times in navigation text, plus
 * shared navigation state.
 */
public abstract class NavPatterns {

    public static final j_2 distanceRegex = new j_2("(\\d+(?:[.,]\\d+)?)[\\s  ]*(km|mi|m|ft|yd)\\b", 0);
    public static final j_2 hoursRegex = new j_2("(\\d+)\\s*(?:h|hr|hrs|hour|hours)\\b", 0);
    public static final j_2 minutesRegex = new j_2("(\\d+)\\s*(?:min|mins|minute|minutes)\\b", 0);
    /**
     * Groups are hour, minute and an optional am/pm marker, so "9:05 p.m." gives 9, 05 and "p.m.".
     */
    public static final j_2 clockTimeRegex = new j_2("\\b(\\d{1,2}):(\\d{2})\\s*([ap]\\.?m\\.?)?", 0);

    /**
     * Neither volatile nor synchronized; both read as zero until assigned.
     */
    public static int lastStepIndex;
    public static double lastDistanceMeters;
}
