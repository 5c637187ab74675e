/*
 * Drives the whole activity through touches and ShadowGkzActivity's flags, checking the calls
 * logged under the game tag and under "SDL". The default screen is 1920 by 1080 at a density where
 * 16 dp is 48 px, so most expected positions are screen coordinates scaled into the 1067 by 600
 * buffer. Timing tests rely on advance: the scene watcher reacts within 200 ms, skill casts start
 * after a short delay, and key buttons hold their key for at least 250 ms.
 */
package com.evdenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 9: the start, the surface, the scene watcher and the touch controls. */
public class GkzActivityTest extends ActivityTestBase {

  @Test
  public void startsAsLauncherWithSurfaceAndHiddenOverlays() {
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage("com.evdenor.client");
    ResolveInfo found = activity.getPackageManager().resolveActivity(launch, 0);
    // The launcher intent resolves to this activity, which runs fullscreen with no action bar.
    assertEquals(GkzActivity.class.getName(), found.activityInfo.name);
    assertNull(activity.getActionBar());
    assertTrue((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

    ViewGroup layout = (ViewGroup) find(GkzSurface.class).getParent();
    // Children of the surface's parent, in order: the surface at 0, then the controls, the player
    // menu and the accounts panel; later children draw on top.
    assertTrue(layout.getChildAt(1) instanceof TouchControls);
    assertTrue(layout.getChildAt(2) instanceof PlayerMenu);
    assertTrue(layout.getChildAt(3) instanceof AccountsPanel);
    assertEquals(View.GONE, layout.getChildAt(1).getVisibility());
    // The scene watcher runs: the game going in shows the controls on the next poll.
    enterGame();
    assertEquals(View.VISIBLE, layout.getChildAt(1).getVisibility());
  }

  @Test
  public void surfaceBufferIs600HighAndTouchesAreScaledIntoIt() {
    GkzSurface surface = find(GkzSurface.class);
    // The 1920 by 1080 screen is scaled so its height is 600: 1920 * 600 / 1080 = 1066.7, rounded
    // to 1067.
    assertEquals(1067, surface.bufferWidth);
    assertEquals(600, surface.bufferHeight);
    touch(MotionEvent.ACTION_DOWN, 960, 540);
    // 960 * 1067 / 1920 = 533.5 and 540 * 600 / 1080 = 300.
    assertEquals("touch 0 533.5 300.0", sdl().get(sdl().size() - 1));
  }

  @Test
  @Config(qualifiers = "w470dp-h320dp-land-mdpi")
  public void smallScreenKeepsItsResolutionAndTouches() {
    GkzSurface surface = find(GkzSurface.class);
    // A 470 by 320 screen at density 1 is already under 600 high, so the buffer matches the screen
    // and touches pass through unscaled.
    assertEquals(470, surface.bufferWidth);
    assertEquals(320, surface.bufferHeight);
    touch(MotionEvent.ACTION_DOWN, 100, 50);
    assertEquals("touch 0 100.0 50.0", sdl().get(sdl().size() - 1));
  }

  @Test
  public void sceneWatcherShowsControlsInGameAndHidesThemAfter() throws Exception {
    TouchControls controls = find(TouchControls.class);
    // "autoPot true" is sent once at start and once more on entering the game.
    assertEquals(1, Collections.frequency(game(), "autoPot true"));
    enterGame();
    assertEquals(View.VISIBLE, controls.getVisibility());
    assertEquals(2, Collections.frequency(game(), "autoPot true"));

    ShadowGkzActivity.helperActive = true;
    advance(200);
    assertEquals(true, field(control(AUTO), "highlighted"));

    // The menu is opened in game so the check below shows that leaving the game also closes it.
    GkzActivity.showPlayerMenu(5, 6, "ana");
    idle();
    ShadowGkzActivity.inGame = false;
    advance(200);
    assertEquals(View.GONE, controls.getVisibility());
    assertFalse(find(PlayerMenu.class).isShowing());
  }

  @Test
  public void sceneWatcherStopsWhenTheActivityIsDestroyed() {
    ActivityController<GkzActivity> old = Robolectric.buildActivity(GkzActivity.class).setup();
    TouchControls controls = find(old.get().getWindow().getDecorView(), TouchControls.class);
    // After destroy, entering the game no longer changes the old activity's controls, which shows
    // its polling stopped with it.
    old.destroy();
    enterGame();
    assertEquals(View.GONE, controls.getVisibility());
  }

  @Test
  public void windowHidesPadAndShowsRightClickButtonChatHidesBoth() {
    enterGame();
    ShadowGkzActivity.rightPanelOpen = true;
    advance(200);
    assertEquals(View.GONE, control(JOYSTICK).getVisibility());
    assertEquals(View.GONE, control(SWORD).getVisibility());
    assertEquals(View.VISIBLE, control(RIGHT_CLICK).getVisibility());

    ShadowGkzActivity.rightPanelOpen = false;
    ShadowGkzActivity.menuOpen = true;
    // With only the menu open, both the pad and the right-click button are hidden.
    advance(200);
    assertEquals(View.GONE, control(JOYSTICK).getVisibility());
    assertEquals(View.GONE, control(RIGHT_CLICK).getVisibility());

    ShadowGkzActivity.menuOpen = false;
    advance(200);
    assertEquals(View.VISIBLE, control(JOYSTICK).getVisibility());
    assertEquals(View.VISIBLE, control(SWORD).getVisibility());
  }

  @Test
  public void skillListPutsSlotsInAssignmentModeAndHintsThreeTimes() throws Exception {
    enterGame();
    // Four openings but three toasts: the hint shows on the first three only. While the list is
    // open the slot labels switch to the "+n" form, and they return to digits after it closes.
    for (int opening = 0; opening < 4; opening++) {
      ShadowGkzActivity.skillListOpen = true;
      advance(200);
      assertEquals("+5", field(control(SLOT_1 + 4), "label"));
      ShadowGkzActivity.skillListOpen = false;
      advance(200);
    }
    assertEquals("1", field(control(SLOT_1), "label"));
    assertEquals(3, ShadowToast.shownToastCount());

    ShadowGkzActivity.skillListOpen = true;
    advance(200);
    tap(control(SLOT_1 + 2));
    advance(300);
    assertTrue(game().contains("assignSkillSlot 3"));
    // Keycode 10 is KeyEvent.KEYCODE_3: in assignment mode the slot sends an assignment instead of
    // pressing its key.
    assertFalse(sdl().contains("keyDown 10"));
    assertFalse(sdl().contains("keyUp 10"));
  }

  @Test
  public void joystickWalksTowardThePushAndReleasesThere() {
    enterGame();
    View joystick = control(JOYSTICK);
    float[] c = centre(joystick);
    float r = joystick.getWidth() / 2f;
    // Pushes half the joystick radius to the right, beyond the dead zone.
    touch(MotionEvent.ACTION_DOWN, c[0] + r / 2, c[1]);
    // Hero at (960, 464.4), reach 0.22 * 1080 = 237.6 px to the right, scaled into 1067x600.
    float[] start = lastMouse(GkzActivity.BUTTON_PRIMARY, GkzActivity.ACTION_DOWN);
    // 1197.6 = 960 + 237.6 in screen pixels, then scaled by 1067 / 1920; y is 464.4 * 600 / 1080 =
    // 258.
    assertEquals(1197.6f * 1067 / 1920, start[0], 0.01f);
    assertEquals(258f, start[1], 0.01f);

    touch(MotionEvent.ACTION_MOVE, c[0], c[1] + r / 2);
    float[] moved = lastMouse(GkzActivity.BUTTON_PRIMARY, GkzActivity.ACTION_MOVE);
    // Pushing down instead: x 960 scales to 533.5, and y 464.4 + 237.6 = 702 scales to 390.
    assertEquals(533.5f, moved[0], 0.01f);
    assertEquals(390f, moved[1], 0.01f);

    touch(MotionEvent.ACTION_UP, c[0], c[1] + r / 2);
    // The release is logged with button 0 at the last walk target.
    float[] stop = lastMouse(0, GkzActivity.ACTION_UP);
    assertEquals(533.5f, stop[0], 0.01f);
    assertEquals(390f, stop[1], 0.01f);
  }

  @Test
  public void joystickDeadZoneMovesOnlyTheKnobAndAWindowStopsTheWalk() {
    enterGame();
    View joystick = control(JOYSTICK);
    float[] c = centre(joystick);
    float r = joystick.getWidth() / 2f;
    // A push of 0.1 of the radius stays inside the dead zone, so no press is sent; moving to 0.3
    // leaves the dead zone and starts the walk.
    touch(MotionEvent.ACTION_DOWN, c[0] + r * 0.1f, c[1]);
    assertNull(lastMouse(GkzActivity.BUTTON_PRIMARY, GkzActivity.ACTION_DOWN));
    touch(MotionEvent.ACTION_MOVE, c[0] + r * 0.3f, c[1]);
    assertNotNull(lastMouse(GkzActivity.BUTTON_PRIMARY, GkzActivity.ACTION_DOWN));

    ShadowGkzActivity.rightPanelOpen = true;
    advance(200);
    // Opening a window during the walk sends the release on the next poll, without the finger
    // lifting.
    assertNotNull(lastMouse(0, GkzActivity.ACTION_UP));
  }

  @Test
  public void swordAndSkillSlotCastWithTheirKey() {
    enterGame();
    press(control(SWORD));
    assertEquals("skillButton true true", game().get(game().size() - 1));
    release(control(SWORD));
    assertEquals("skillButton false true", game().get(game().size() - 1));

    press(control(SLOT_1));
    assertTrue(sdl().contains("keyDown " + KeyEvent.KEYCODE_1));
    int before = Collections.frequency(game(), "skillButton true true");
    // The cast count rises only after time passes, so the slot starts its cast after the press
    // rather than at it.
    advance(150);
    assertEquals(before + 1, Collections.frequency(game(), "skillButton true true"));
    advance(150);
    release(control(SLOT_1));
    assertEquals("skillButton false true", game().get(game().size() - 1));
    assertTrue(sdl().contains("keyUp " + KeyEvent.KEYCODE_1));
  }

  @Test
  public void quickSkillTapEndsTheCastAfterItStartsAndKeepsTheKeyDown250Ms() {
    enterGame();
    int casts = Collections.frequency(game(), "skillButton true true");
    press(control(SLOT_1 + 1));
    // Released after 40 ms, before the cast starts. The end is held back until the cast has
    // started, by 160 ms, and the key stays down until 250 ms after the press.
    advance(40);
    release(control(SLOT_1 + 1));
    assertFalse(game().contains("skillButton false true"));
    advance(120);
    assertEquals(casts + 1, Collections.frequency(game(), "skillButton true true"));
    assertTrue(game().contains("skillButton false true"));
    assertFalse(sdl().contains("keyUp " + KeyEvent.KEYCODE_2));
    advance(90);
    assertTrue(sdl().contains("keyUp " + KeyEvent.KEYCODE_2));
  }

  @Test
  public void keyButtonsSendTheirKeysHeldAtLeast250Ms() {
    enterGame();
    int[][] keys = {{RECOGER, KeyEvent.KEYCODE_SPACE}, {AUTO, KeyEvent.KEYCODE_MOVE_HOME},
        {Q, KeyEvent.KEYCODE_Q}, {Q + 1, KeyEvent.KEYCODE_W}, {Q + 2, KeyEvent.KEYCODE_E},
        {CHAT, KeyEvent.KEYCODE_ENTER}, {ITEMS, KeyEvent.KEYCODE_ALT_LEFT}};
    for (int[] key : keys) {
      tap(control(key[0]));
      assertTrue(sdl().contains("keyDown " + key[1]));
      // tap does not advance time, so the key is still down after 240 ms and is released at 250
      // ms.
      advance(240);
      assertFalse(sdl().contains("keyUp " + key[1]));
      advance(10);
      assertTrue(sdl().contains("keyUp " + key[1]));
    }
    // Held past the minimum, the key goes up with the finger.
    press(control(RECOGER));
    // Held past the 250 ms minimum, so the release sends keyUp at once.
    advance(300);
    int ups = Collections.frequency(sdl(), "keyUp " + KeyEvent.KEYCODE_SPACE);
    release(control(RECOGER));
    assertEquals(ups + 1, Collections.frequency(sdl(), "keyUp " + KeyEvent.KEYCODE_SPACE));
  }

  @Test
  public void autoPotTogglesAndIsRemembered() throws Exception {
    enterGame();
    assertEquals(true, field(control(AUTO_POT), "highlighted"));
    tap(control(AUTO_POT));
    assertEquals("autoPot false", game().get(game().size() - 1));
    assertFalse(activity.getSharedPreferences("controles", Context.MODE_PRIVATE).getBoolean("autoPot", true));

    // A new activity reads the stored preference and sends "autoPot false" when it starts.
    Robolectric.setupActivity(GkzActivity.class);
    assertEquals("autoPot false", game().get(game().size() - 1));
  }

  @Test
  public void rightClickModeHoldsTheSecondaryButtonUntilTheWindowCloses() {
    enterGame();
    ShadowGkzActivity.rightPanelOpen = true;
    advance(200);
    tap(control(RIGHT_CLICK));
    int touches = sdl().size();
    // Expected lines: button 2 pressed at the down point, moved to x 1200 * 1067 / 1920, then
    // released as button 0, with y always 300 * 600 / 1080 = 166.67. Exactly three lines are
    // added, so no plain touch line appears.
    touch(MotionEvent.ACTION_DOWN, 960, 300);
    touch(MotionEvent.ACTION_MOVE, 1200, 300);
    touch(MotionEvent.ACTION_UP, 1200, 300);
    assertEquals("mouse 2 0 533.5 " + 300 * 600 / 1080f, sdl().get(touches));
    assertEquals("mouse 2 2 " + 1200 * 1067 / 1920f + " " + 300 * 600 / 1080f,
        sdl().get(touches + 1));
    assertEquals("mouse 0 1 " + 1200 * 1067 / 1920f + " " + 300 * 600 / 1080f,
        sdl().get(touches + 2));
    assertEquals(touches + 3, sdl().size());

    ShadowGkzActivity.rightPanelOpen = false;
    advance(200);
    // Closing the window ends right-click mode, so the next down is sent as a plain touch.
    assertFalse(activity.rightClickMode);
    touch(MotionEvent.ACTION_DOWN, 960, 300);
    assertTrue(sdl().get(sdl().size() - 1).startsWith("touch 0"));
  }

  @Test
  public void rightClickReleaseIsSentOnlyAfterAPress() {
    enterGame();
    touch(MotionEvent.ACTION_DOWN, 960, 300);
    // The mode turns on between the down and the up, so the down was a plain touch and the up has
    // no matching press to release.
    activity.rightClickMode = true;
    touch(MotionEvent.ACTION_UP, 960, 300);
    assertNull(lastMouse(0, GkzActivity.ACTION_UP));
  }

  @Test
  public void quickStillWorldTapIsReported() {
    enterGame();
    touch(MotionEvent.ACTION_DOWN, 960, 300);
    advance(100);
    // Moved 10 px each way within 100 ms, which stays inside the slop and is quick enough to count
    // as a tap.
    touch(MotionEvent.ACTION_UP, 970, 310);
    assertEquals("worldTap", game().get(game().size() - 1));
  }

  @Test
  public void dragSlowPressAndButtonTapAreNotWorldTaps() {
    enterGame();
    // Slop is 16 dp, 48 px at this density.
    touch(MotionEvent.ACTION_DOWN, 960, 300);
    // A 48 px move equals the slop and already counts as a drag, the 350 ms press is too slow, and
    // a tap on a control is not a world tap.
    touch(MotionEvent.ACTION_UP, 1008, 300);
    touch(MotionEvent.ACTION_DOWN, 960, 300);
    advance(350);
    touch(MotionEvent.ACTION_UP, 960, 300);
    tap(control(SWORD));
    assertFalse(game().contains("worldTap"));
  }
}
