// Stand-in for the Unity engine's player view: the engine is not part of this project. It is a
// plain view where the game would be drawn, and it records the activity that shows it.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    /** The activity showing the Unity view; the native plug-ins read it. */
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }
}
