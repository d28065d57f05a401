/*
 * Checks the static bridge methods that native code calls against a launched player activity:
 * margins, z-order, screen size in pixels, display-cutout insets and the secure-window flag. The
 * bridge finds its activity through UnityPlayer.currentActivity, which the Unity view sets when it
 * is created. So each test first launches the activity, and tearDown clears the field afterwards.
 * The last test shows that with no activity, or with one that is not the player activity, getters
 * answer 0 and setters leave the window alone.
 */
package com.melviria.unityview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;


import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UnityViewManagerTest {

    @After
    public void tearDown() {
        // The field is static and outlives each test; left set, the next test would see a finished
        // activity, and the no-activity test expects null from its start.
        UnityPlayer.currentActivity = null;
    }

    /** Starts the activity that the manifest names as the launcher, as Android's launcher does. */
    public static HSETUUnityPlayerActivity launch() {
        // FileProvider keeps the roots of the first test's data folder; each test has a new one.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Context context = RuntimeEnvironment.getApplication();
        // Resolving through the launch intent checks that the manifest still names this activity
        // as the launcher, not just that the class can be started.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(HSETUUnityPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume, so the Unity view exists and currentActivity is
        // set before any bridge call.
        return Robolectric.buildActivity(HSETUUnityPlayerActivity.class, intent).setup().get();
    }

    private static View unityView(Activity activity) {
        // The player activity sets the Unity view as its whole content, so it is the first child
        // of the content frame.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launcherActivityShowsUnityViewAndIsCurrent() {
        HSETUUnityPlayerActivity activity = launch();
        assertSame(activity, UnityPlayer.currentActivity);
        assertEquals(UnityPlayer.class, unityView(activity).getClass());
        assertEquals(View.VISIBLE, unityView(activity).getVisibility());
    }

    @Test
    public void marginsInsetTheUnityView() {
        HSETUUnityPlayerActivity activity = launch();
        // Arguments are left 10, top 20, right 30 and bottom 40, in pixels.
        UnityViewManager.SetMargins_Unity(10, 20, 30, 40);
        // Idling the main looper runs any posted work and the following layout pass before
        // positions are read.
        shadowOf(Looper.getMainLooper()).idle();

        View view = unityView(activity);
        View parent = (View) view.getParent();
        assertEquals(10, view.getLeft());
        assertEquals(20, view.getTop());
        // Right and bottom margins are measured in from the parent's far edges, e.g. right edge at
        // width minus 30.
        assertEquals(parent.getWidth() - 30, view.getRight());
        assertEquals(parent.getHeight() - 40, view.getBottom());
    }

    @Test
    public void bringToFrontPutsTheUnityViewAboveItsSiblings() {
        HSETUUnityPlayerActivity activity = launch();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View unity = content.getChildAt(0);
        // The new sibling is added after the Unity view, so the Unity view is no longer last in
        // drawing order.
        content.addView(new View(activity));

        UnityViewManager.BringToFront_Unity();

        // The last child is drawn on top of the others.
        assertSame(unity, content.getChildAt(content.getChildCount() - 1));
    }

    @Test
    public void screenSizeIsTheDisplaysInPixels() {
        launch();
        assertEquals(720, UnityViewManager.GetScreenWidth_Unity());
        assertEquals(1280, UnityViewManager.GetScreenHeight_Unity());
    }

    @Test
    public void notchInsetsAreTheCutoutsSafeInsets() {
        HSETUUnityPlayerActivity activity = launch();
        // The default display has no cutout until one is set, so the insets start at 0.
        assertEquals(0, UnityViewManager.GetNotchTop_Unity());

        // Safe insets are left 5, top 80, right 15, bottom 30; the getters must answer these, not
        // the bounding rectangle of the 120 by 80 top notch.
        DisplayCutout cutout = new DisplayCutout(Insets.of(5, 80, 15, 30), null, new Rect(300, 0, 420, 80), null, null);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setDisplayCutout(cutout);

        assertEquals(80, UnityViewManager.GetNotchTop_Unity());
        assertEquals(30, UnityViewManager.GetNotchBottom_Unity());
        assertEquals(5, UnityViewManager.GetNotchLeft_Unity());
        assertEquals(15, UnityViewManager.GetNotchRight_Unity());
    }

    @Test
    public void preventScreenshotSetsAndClearsTheSecureFlag() {
        HSETUUnityPlayerActivity activity = launch();
        UnityViewManager.SetPreventScreenshot(true);
        // Masking with FLAG_SECURE isolates that one bit, so other window flags cannot affect the
        // check.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        UnityViewManager.SetPreventScreenshot(false);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void callsAnswerZeroAndChangeNothingWithoutThePlayerActivity() {
        // currentActivity is still null here, because tearDown cleared it and nothing has launched
        // yet.
        assertEquals(0, UnityViewManager.GetScreenWidth_Unity());
        assertEquals(0, UnityViewManager.GetNotchBottom_Unity());

        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity in the field shows the calls treat an activity that is not the player
        // activity as if there were none.
        UnityPlayer.currentActivity = other;
        UnityViewManager.SetMargins_Unity(10, 20, 30, 40);
        UnityViewManager.SetPreventScreenshot(true);
        assertEquals(0, UnityViewManager.GetScreenHeight_Unity());
        assertEquals(0, UnityViewManager.GetNotchLeft_Unity());
        // The plain activity's window keeps FLAG_SECURE clear, so the setter did nothing to it.
        assertEquals(0, other.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }
}
