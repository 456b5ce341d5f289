/*
 * Drives MainActivity under Robolectric and checks that the main screen's switches, spinners and
 * seek bars control the sounds played by MainFragment's LoopPool objects through the shadowed
 * SoundPool. Each test starts the activity with start() and flips controls. It marks sounds loaded
 * with loaded(), since the shadow does not report a load by itself. It then polls with await(),
 * because a playback may not show at once. Preferences are written before start() so the new
 * fragment holds them, and LoopPool's private pool and period fields are read by reflection.
 */
package com.evremex.simplesolfeggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so tearDown can shut the activity down; tests that destroy it themselves either start a
     * new one or set this to null.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void tearDown() {
        // Null when a test already destroyed the activity, which would otherwise be destroyed
        // twice.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    // ---- helpers ----

    private MainFragment start() {
        // setup() takes the activity through create, start, resume and visible, so MainFragment's
        // views exist when this returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return main();
    }

    private MainFragment main() {
        // The main screen lives in the content container; after the settings screen is popped this
        // finds the fragment shown again.
        return (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private void idle() {
        // Runs posted main-thread work, such as a Spinner's item-selected callback or a committed
        // fragment transaction, which setSelection and commit leave queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endDrag(int id, int progress) {
        SeekBar seek = view(id);
        seek.setProgress(progress);
        // Calls the listener's stop-tracking hook directly, as an ended drag would; setProgress
        // alone does not reach it.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
    }

    private static Object field(LoopPool p, String name) {
        try {
            // Looks the private field up by name, so renaming it in LoopPool makes these helpers
            // fail; the reflective exception becomes an AssertionError so the test fails plainly.
            Field f = LoopPool.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(p);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ShadowSoundPool sound(LoopPool p) {
        return shadowOf((SoundPool) field(p, "pool"));
    }

    private static int period(LoopPool p) {
        return (Integer) field(p, "nDelayMillSec");
    }

    /** Marks the sound loaded, as the host does when it has decoded it. */
    private static void loaded(LoopPool p, int raw) {
        sound(p).notifyResourceLoaded(raw, true);
    }

    private static List<ShadowSoundPool.Playback> plays(LoopPool p, int raw) {
        return sound(p).getResourcePlaybacks(raw);
    }

    private static void await(BooleanSupplier c) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s in all, then asserts once more so that a
        // timeout fails the test.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(c.getAsBoolean());
    }

    private static boolean played(LoopPool p, int raw) {
        return !plays(p, raw).isEmpty();
    }

    private static float lastVolume(LoopPool p, int raw) {
        List<ShadowSoundPool.Playback> all = plays(p, raw);
        // Left volume of the most recent playback; this throws if nothing has played.
        return all.get(all.size() - 1).leftVolume;
    }

    private static void prefs(String key, int value) {
        Context c = RuntimeEnvironment.getApplication();
        // Uses the same preferences file name the app reads, committed at once so a following
        // start() sees the value.
        c.getSharedPreferences(c.getString(R.string.pre_name), Context.MODE_PRIVATE)
                .edit().putInt(key, value).commit();
    }

    // ---- the screens and their controls ----

    @Test
    public void startShowsMainScreenAsksForAdAndCapsWideLayout() {
        start();
        assertNotNull(view(R.id.spin_mode));
        assertNotNull(view(R.id.button_refresh));
        assertNotNull(view(R.id.seek_solfeggio));
        assertNotNull(view(R.id.sol_switch_9));
        // A light grey ad view shows that the main screen requested an ad.
        assertEquals(Color.LTGRAY, ((ColorDrawable) view(R.id.adView).getBackground()).getColor());

        View lm = view(R.id.layout_main);
        // -1 is MATCH_PARENT as inflated; after resume a width over 1000 is expected to be cut to
        // 1000, here 1500 to 1000.
        assertEquals(-1, lm.getLayoutParams().width);
        lm.getLayoutParams().width = 1500;
        controller.pause().resume();
        assertEquals(1000, lm.getLayoutParams().width);
    }

    @Test
    public void solfeggioSwitchLoadsPlaysLoopsAndReleases() throws InterruptedException {
        MainFragment f = start();
        ((Switch) view(R.id.sol_switch_4)).setChecked(true);
        // The pool for switch 4 exists only while the switch is on; nothing plays until its sound
        // is marked loaded.
        LoopPool p = f.pool[4];
        assertFalse(played(p, R.raw.r528));
        loaded(p, R.raw.r528);
        await(() -> played(p, R.raw.r528));
        // Manual mode is expected to play a tone at 0.5 with a loop period of 5000.
        assertEquals(0.5f, lastVolume(p, R.raw.r528), 1e-6);
        assertEquals(5000, period(p));

        ((Switch) view(R.id.sol_switch_4)).setChecked(false);
        // Switching off releases the pool and clears its slot.
        assertNull(f.pool[4]);
        assertFalse(p.isLoaded());
    }

    @Test
    public void noiseSwitchPlaysChosenTypeAndReloadsOnNewType() throws InterruptedException {
        MainFragment f = start();
        ((Spinner) view(R.id.spin_noise)).setSelection(2);
        ((Switch) view(R.id.sw_noise)).setChecked(true);
        // Spinner position 2 selects pn8smono, expected at volume 0.9 with period 8000.
        LoopPool pink = f.pNoise;
        loaded(pink, R.raw.pn8smono);
        await(() -> played(pink, R.raw.pn8smono));
        assertEquals(0.9f, lastVolume(pink, R.raw.pn8smono), 1e-6);
        assertEquals(8000, period(pink));

        ((Spinner) view(R.id.spin_noise)).setSelection(3);
        // The new selection reaches the fragment only once the looper runs; it releases the old
        // pool and puts a new one in pNoise.
        idle();
        LoopPool pinkSw = f.pNoise;
        assertFalse(pink.isLoaded());
        loaded(pinkSw, R.raw.pn8swmono);
        await(() -> played(pinkSw, R.raw.pn8swmono));

        ((Switch) view(R.id.sw_noise)).setChecked(false);
        assertNull(f.pNoise);
        assertFalse(pinkSw.isLoaded());
    }

    @Test
    public void noiseVolumeDragRestartsNoiseAtNewVolume() throws InterruptedException {
        MainFragment f = start();
        ((Switch) view(R.id.sw_noise)).setChecked(true);
        LoopPool p = f.pNoise;
        loaded(p, R.raw.wn8smono);
        await(() -> played(p, R.raw.wn8smono));
        // Cleared so the await below sees only the playback caused by the drag.
        sound(p).clearPlayed();

        // Progress 2 on the noise bar is expected to restart the noise at volume 0.3.
        endDrag(R.id.seek_noise, 2);
        await(() -> played(p, R.raw.wn8smono));
        assertEquals(0.3f, lastVolume(p, R.raw.wn8smono), 1e-6);
    }

    @Test
    public void solfeggioVolumeDragRestartsEveryToneAtNewVolume() throws InterruptedException {
        MainFragment f = start();
        ((Switch) view(R.id.sol_switch_0)).setChecked(true);
        ((Switch) view(R.id.sol_switch_9)).setChecked(true);
        loaded(f.pool[0], R.raw.r174);
        loaded(f.pool[9], R.raw.r4096);
        await(() -> played(f.pool[0], R.raw.r174) && played(f.pool[9], R.raw.r4096));
        sound(f.pool[0]).clearPlayed();
        sound(f.pool[9]).clearPlayed();

        // Progress 9 on the solfeggio bar is expected to restart both tones at volume 1.0.
        endDrag(R.id.seek_solfeggio, 9);
        await(() -> played(f.pool[0], R.raw.r174) && played(f.pool[9], R.raw.r4096));
        assertEquals(1.0f, lastVolume(f.pool[0], R.raw.r174), 1e-6);
        assertEquals(1.0f, lastVolume(f.pool[9], R.raw.r4096), 1e-6);
    }

    @Test
    public void refreshOnlyTellsInManualMode() {
        start();
        view(R.id.button_refresh).performClick();
        // Manual is the mode on a fresh start, and there refresh only shows this toast.
        assertEquals("No need this button in 'Manual' mode.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackingLoadsSilentlyAndRefreshStartsEachAfterItsDelay() throws InterruptedException {
        // Saved delays for this test: tone 1 gets 8, noise gets 500.
        prefs("delay_solfeggio_1", 8);
        prefs("delay_noise", 500);
        MainFragment f = start();
        ((Spinner) view(R.id.spin_mode)).setSelection(1);
        // Runs the mode spinner's callback so that tracking mode is active before the switches
        // turn on.
        idle();
        ((Switch) view(R.id.sol_switch_1)).setChecked(true);
        ((Switch) view(R.id.sw_noise)).setChecked(true);
        LoopPool tone = f.pool[1];
        LoopPool noise = f.pNoise;
        loaded(tone, R.raw.r285);
        loaded(noise, R.raw.wn8smono);
        // In tracking mode a loaded sound stays silent until refresh.
        Thread.sleep(100);
        assertFalse(played(tone, R.raw.r285) || played(noise, R.raw.wn8smono));

        view(R.id.button_refresh).performClick();
        Thread.sleep(100);
        // Still silent 100 ms after refresh; each then starts once its own delay has passed.
        assertFalse(played(tone, R.raw.r285) || played(noise, R.raw.wn8smono));
        await(() -> played(noise, R.raw.wn8smono));
        await(() -> played(tone, R.raw.r285));
        // Expected 5800 and 8500 here, against 5000 and 8000 for the same sounds in manual mode,
        // with saved delays 8 and 500.
        assertEquals(5800, period(tone));
        assertEquals(8500, period(noise));

        // Refresh twice before the delay: one loop each, which the next stop ends.
        view(R.id.button_refresh).performClick();
        view(R.id.button_refresh).performClick();
        sound(tone).clearPlayed();
        sound(noise).clearPlayed();
        await(() -> played(tone, R.raw.r285) && played(noise, R.raw.wn8smono));
        Thread.sleep(300);
        assertEquals(1, plays(tone, R.raw.r285).size());
        assertEquals(1, plays(noise, R.raw.wn8smono).size());

        // Switched off and on before the delay: the new sounds wait for the next refresh.
        view(R.id.button_refresh).performClick();
        ((Switch) view(R.id.sol_switch_1)).setChecked(false);
        ((Switch) view(R.id.sol_switch_1)).setChecked(true);
        ((Switch) view(R.id.sw_noise)).setChecked(false);
        ((Switch) view(R.id.sw_noise)).setChecked(true);
        loaded(f.pool[1], R.raw.r285);
        loaded(f.pNoise, R.raw.wn8smono);
        // Even after 1200 ms, the pools made after the pending refresh have not played.
        Thread.sleep(1200);
        assertFalse(played(f.pool[1], R.raw.r285) || played(f.pNoise, R.raw.wn8smono));
    }

    @Test
    public void settingsShowSavedDelaysAndSaveEndedDragsForMainScreen() {
        prefs("delay_noise", 120);
        prefs("delay_solfeggio_2", 4);
        start();
        // The settings item replaces MainFragment and puts the change on the back stack.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        idle();
        assertEquals(120, ((SeekBar) view(R.id.seek_delay_noise)).getProgress());
        assertEquals(4, ((SeekBar) view(R.id.seek_delay_2)).getProgress());
        // The main fragment's views are gone while settings show.
        assertNull(view(R.id.sol_switch_0));

        endDrag(R.id.seek_delay_7, 15);
        ((SeekBar) view(R.id.seek_delay_8)).setProgress(9);
        // Back pops the settings screen, and the returned MainFragment's fields hold the saved
        // delays.
        activity.onBackPressed();
        idle();
        MainFragment f = main();
        assertEquals(15, f.delaySolfeggio[7]);
        assertEquals(0, f.delaySolfeggio[8]);
        assertEquals(4, f.delaySolfeggio[2]);
        assertEquals(120, f.delayNoise);
    }

    @Test
    public void leavingSavesAndStartingAgainRestoresAndReloads() {
        start();
        ((Spinner) view(R.id.spin_noise)).setSelection(1);
        ((Switch) view(R.id.sw_noise)).setChecked(true);
        ((Switch) view(R.id.sol_switch_5)).setChecked(true);
        ((Spinner) view(R.id.spin_mode)).setSelection(1);
        idle();
        endDrag(R.id.seek_noise, 3);
        endDrag(R.id.seek_solfeggio, 6);
        // Destroying saves the controls' state; the next start() builds a new activity that
        // restores it and reloads only the sounds whose switches were on.
        controller.pause().stop().destroy();

        MainFragment f = start();
        assertTrue(((Switch) view(R.id.sw_noise)).isChecked());
        assertTrue(((Switch) view(R.id.sol_switch_5)).isChecked());
        assertFalse(((Switch) view(R.id.sol_switch_4)).isChecked());
        assertEquals(1, f.nNoise);
        assertEquals(1, f.nMode);
        assertEquals(3, ((SeekBar) view(R.id.seek_noise)).getProgress());
        assertEquals(6, ((SeekBar) view(R.id.seek_solfeggio)).getProgress());
        assertNotNull(f.pool[5]);
        assertNull(f.pool[4]);
        assertNotNull(f.pNoise);
    }

    @Test
    public void destroyReleasesEverySound() {
        MainFragment f = start();
        ((Switch) view(R.id.sw_noise)).setChecked(true);
        ((Switch) view(R.id.sol_switch_3)).setChecked(true);
        LoopPool tone = f.pool[3];
        LoopPool noise = f.pNoise;
        controller.pause().stop().destroy();
        // Nulled so that tearDown does not destroy the activity again.
        controller = null;
        assertNull(f.pool[3]);
        assertNull(f.pNoise);
        // Destroy released both pools and cleared the fragment's references to them.
        assertFalse(tone.isLoaded() || noise.isLoaded());
    }

    // ---- refresh and LoopPool rules ----

    @Test
    public void refreshModesRestartOnlyTheirGroup() throws InterruptedException {
        MainFragment f = start();
        ((Switch) view(R.id.sol_switch_6)).setChecked(true);
        ((Switch) view(R.id.sw_noise)).setChecked(true);
        LoopPool tone = f.pool[6];
        LoopPool noise = f.pNoise;
        loaded(tone, R.raw.r741);
        loaded(noise, R.raw.wn8smono);
        await(() -> played(tone, R.raw.r741) && played(noise, R.raw.wn8smono));

        sound(tone).clearPlayed();
        sound(noise).clearPlayed();
        // Mode 1 restarts only the noise; the tone keeps playing with no new playback.
        f.refresh(1);
        await(() -> played(noise, R.raw.wn8smono));
        assertFalse(played(tone, R.raw.r741));
        assertTrue(tone.isPlaying());

        sound(noise).clearPlayed();
        // Mode 2 restarts only the tones, leaving the noise playing.
        f.refresh(2);
        await(() -> played(tone, R.raw.r741));
        assertFalse(played(noise, R.raw.wn8smono));
        assertTrue(noise.isPlaying());

        sound(tone).clearPlayed();
        // Mode 0 restarts both groups.
        f.refresh(0);
        await(() -> played(tone, R.raw.r741) && played(noise, R.raw.wn8smono));
    }

    @Test
    public void loopPoolPlaysOnlyWhenLoadedAndTakesVolumeOnNextRepeat() throws InterruptedException {
        LoopPool p = new LoopPool();
        p.setVolume(0.2f);
        // The load call's volume, 0.7, is the one later played, not the 0.2 set before it.
        assertTrue(p.load(RuntimeEnvironment.getApplication(), R.raw.r396, false, 100, 0.7f));
        p.play();
        // Play before the sound is loaded does nothing and is not remembered: after loading, no
        // playback appears until play is called again.
        assertFalse(p.isPlaying());
        loaded(p, R.raw.r396);
        Thread.sleep(50);
        assertFalse(played(p, R.raw.r396));

        p.play();
        await(() -> played(p, R.raw.r396));
        assertEquals(0.7f, lastVolume(p, R.raw.r396), 1e-6);
        // The new volume shows on a later repeat of the loop without another play call.
        p.setVolume(0.3f);
        await(() -> lastVolume(p, R.raw.r396) == 0.3f);

        p.release();
        // After release, play neither starts the loop nor leaves the pool loaded.
        p.play();
        assertFalse(p.isPlaying() || p.isLoaded());
    }
}
