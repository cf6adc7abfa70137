/*
 * Builds PopCat through create, start and resume, then prints its name, version and package as
 * LDJniHelper reports them, and whether PopCat.sharedInstance() is that same activity and still
 * running; it asserts nothing, so it fails only if startup throws.
 */
package com.alvinex.popcat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches PopCat under Robolectric, with the engine and native library stand-ins, and
 * prints what started. Not part of the test suite; run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartPopCat {
    @Test
    public void start() {
        PopCat activity = Robolectric.buildActivity(PopCat.class).setup().get();
        System.out.println("Started " + activity.getClass().getName() + ": " + LDJniHelper.getAppName()
                + " " + LDJniHelper.getAppVersion() + " (" + LDJniHelper.getAppPackageName() + ")"
                + ", resumed: " + (PopCat.sharedInstance() == activity && !activity.isFinishing()));
    }
}
