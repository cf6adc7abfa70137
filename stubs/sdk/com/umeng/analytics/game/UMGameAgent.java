/*
 * Stand-in for Umeng's game analytics SDK (not served by any registry here): instead of sending
 * them, it keeps each page start and end and each event, in order, in records.
 */
package com.umeng.analytics.game;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UMGameAgent {
    /** What the game reported, in order, as "pageStart main", "event win level1" and so on. */
    public static final List<String> records = new ArrayList<>();

    public static void onPageStart(String pageName) {
        records.add("pageStart " + pageName);
    }

    public static void onPageEnd(String pageName) {
        records.add("pageEnd " + pageName);
    }

    public static void onEvent(Context context, String eventId) {
        records.add("event " + eventId);
    }

    public static void onEvent(Context context, String eventId, String label) {
        records.add("event " + eventId + " " + label);
    }

    public static void onEvent(Context context, String eventId, Map<String, String> map) {
        records.add("event " + eventId + " " + new TreeMap<>(map));
    }
}
