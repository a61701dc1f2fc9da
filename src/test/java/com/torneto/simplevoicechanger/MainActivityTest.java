/*
 * Tests the main screen and its dialogs through MainActivity with the shadowed SurfaceView. Each
 * test launches as a returning user, then checks what the draw thread posted or what a tap or
 * dialog button does. Dialog button clicks are followed by later(0), which runs the work they post
 * to the main looper before the assertions.
 */
package com.torneto.simplevoicechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.torneto.simplevoicechanger.promo.MoreGames;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The screen and its dialogs, as a user starts and taps them.
 */
public class MainActivityTest extends ActivityTestCase {

    /** The frame the draw thread last posted once it shows the buttons; what it drew, as text. */
    String drawnScreen() throws Exception {
        final ShadowDrawingSurfaceView.DrawingHolder holder = (ShadowDrawingSurfaceView.DrawingHolder) shadowOf(
                activity.surfaceView).getFakeSurfaceHolder();
        // Early frames may be drawn before the buttons are, so it waits for one whose description
        // names button_record.
        await("a frame with the buttons", () -> holder.getLastFrame() != null
                && shadowOf(holder.getLastFrame()).getDescription().contains("button_record"));
        Canvas frame = holder.getLastFrame();
        ShadowCanvas canvas = shadowOf(frame);
        // The canvas description lists the drawn bitmaps. Each drawn text is appended on its own
        // line, which is why the voice names are matched with a leading newline.
        StringBuilder drawn = new StringBuilder(canvas.getDescription());
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            drawn.append('\n').append(canvas.getDrawnTextEvent(i).text);
        }
        return drawn.toString();
    }

    @Test
    public void startDrawsTheScreen() throws Exception {
        launch();
        String screen = drawnScreen();
        for (String part : new String[] { "drawable/bg", "button_record", "button_info", "button_play", "button_share",
                "button_save", "switch_off" }) {
            assertTrue(part, screen.contains(part));
        }
        for (String name : MainActivity.voiceNames) {
            assertTrue(name, screen.contains("\n" + name));
        }

        controller.pause();
        // Pausing must stop the draw thread and null the field. Resuming must make a new one,
        // since a Java thread can't be restarted.
        assertNull("the draw thread ends on pause", activity.drawThread);
        controller.resume();
        assertTrue("and starts again on resume", activity.drawThread.isAlive());
    }

    @Test
    public void tappingASwitchSelectsAndDeselectsItsEffect() throws Exception {
        launch();
        tap(activity.voiceRects[2]);
        assertEquals(2, activity.selectedVoice);
        tap(activity.voiceRects[5]);
        assertEquals(5, activity.selectedVoice);
        // Tapping the switch already selected clears the selection to -1 instead of keeping it.
        tap(activity.voiceRects[5]);
        assertEquals(-1, activity.selectedVoice);
    }

    @Test
    public void infoDialogClosesOnOkAndRestartsTheTutorial() throws Exception {
        launch();
        tap(activity.infoRect);
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(activity.getString(R.string.info), shadowOf(info).getMessage().toString());
        // Positive closes the dialog and leaves the tutorial off.
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
        assertFalse(info.isShowing());
        assertFalse(activity.firstTime);

        tap(activity.infoRect);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        later(0);
        assertTrue(activity.firstTime);
        assertEquals(0, activity.tutorialStep);
        assertEquals(View.VISIBLE, activity.maskView.getVisibility());
    }

    @Test
    public void moreGamesSkipsInstalledGamesAndOpensTheStore() throws Exception {
        PackageInfo installed = new PackageInfo();
        // The package manager is told this package is installed before launch, so the strip must
        // pass over it when filling slots.
        installed.packageName = "com.torneto.mouseonscreen";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
        launch();

        ImageView first = (ImageView) activity.findViewById(R.id.iv_moregames1);
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(R.drawable.moregames_24, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_moregames8).getVisibility());

        HorizontalScrollView strip = (HorizontalScrollView) activity.findViewById(R.id.horizontalScroll_moreapps);
        // Five seconds of main-looper time let the strip's timed scrolling run without any real
        // wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue("the strip scrolls by itself", strip.getScrollX() > 0);

        first.performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.torneto.snakeonscreen", store.getDataString());

        // a slot id that the layout lacks is passed over and the slots that it holds still fill
        MoreGames.setViewIds(new int[] { android.R.id.empty, R.id.iv_moregames1 });
        MoreGames.setupIcons(activity);
        assertEquals(View.VISIBLE, first.getVisibility());
    }

    @Test
    public void promoDialogOpensThePromotedAppsStorePage() throws Exception {
        launch();
        // The promo dialog is shown directly by its id, 3, with no tap to trigger it.
        activity.showDialog(3);
        AlertDialog promo = (AlertDialog) ShadowDialog.getLatestDialog();
        promo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
        assertEquals("market://details?id=com.torneto.firephonescreen",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
