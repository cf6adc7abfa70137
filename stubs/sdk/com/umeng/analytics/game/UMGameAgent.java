/*
 * Stand-in for Umeng's game analytics SDK (not served by any registry here): instead of sending
 * them, it keeps each page start and end, each event and each timed event's duration, in order,
 * in records.
 */
package com.umeng.analytics.game;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UMGameAgent {
    /** What the game reported, in order, as "pageStart main", "event win level1" and so on. */
    public static final List<String> records = new ArrayList<>();
    /** When each timed event that has not ended began, by event id and label. */
    private static final Map<String, Long> begun = new HashMap<>();

    public static void onPageStart(String pageName) {
        records.add("pageStart " + pageName);
    }

    public static void onPageEnd(String pageName) {
        records.add("pageEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        // Every event and timed-event method here ignores its context argument and only appends to
        // records, whereas the Umeng SDK reports the events to its servers.
        records.add("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        records.add("event " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        records.add("event " + eventId + " " + new TreeMap<>(map));
    }

    public static void onEventBegin(Context context, String eventId) {
        begun.put(eventId, SystemClock.elapsedRealtime());
    }

    public static void onEventEnd(Context context, String eventId) {
        endTimedEvent(eventId);
    }

    public static void onEventBegin(Context context, String eventId, String label) {
        begun.put(eventId + " " + label, SystemClock.elapsedRealtime());
    }

    public static void onEventEnd(Context context, String eventId, String label) {
        endTimedEvent(eventId + " " + label);
    }

    /** Records "duration <event> <ms>"; an end without a begin is ignored. */
    private static void endTimedEvent(String event) {
        Long began = begun.remove(event);
        if (began != null) {
            records.add("duration " + event + " " + (SystemClock.elapsedRealtime() - began));
        }
    }
}
