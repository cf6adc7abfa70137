/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): a plain
 * content view where the game's surface would be, and a "GL thread" that runs the posted tasks in
 * order (a Handler on the main looper).
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private final Handler glHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
    }

    public void runOnGLThread(Runnable task) {
        // Tasks here run on the main UI thread, unlike Cocos2d-x, which queues them onto the
        // GLSurfaceView's render thread.
        glHandler.post(task);
    }
}
