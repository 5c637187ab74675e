/*
 * Base for the activity tests. Before each test it installs AndroidKeyStoreStub, resets
 * ShadowGkzActivity and builds GkzActivity. Its helpers drive the main looper, read back calls
 * logged under the game tag and under "SDL", find views by type and send touches through the
 * activity's dispatchTouchEvent. Tests change ShadowGkzActivity's static flags, then advance time
 * so the 200 ms scene watcher notices them.
 */
package com.evdenor.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts GkzActivity as Robolectric builds it from the manifest, and drives it with touches. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityTestBase {
  // TouchControls' children, in the order it adds them.
  static final int JOYSTICK = 0;
  /**
   * Indices 2 to 6 are the five skill slots, reached as SLOT_1 + n; indices 11 and 12 are reached
   * as Q + 1 and Q + 2.
   */
  static final int SWORD = 1;
  static final int SLOT_1 = 2;
  static final int RECOGER = 7;
  static final int AUTO = 8;
  static final int AUTO_POT = 9;
  static final int Q = 10;
  static final int CHAT = 13;
  static final int JUGADORES = 14;
  static final int ITEMS = 15;
  static final int RIGHT_CLICK = 16;

  GkzActivity activity;

  @Before
  public void start() {
    AndroidKeyStoreStub.install();
    // Reset before the activity is built, because tests change ShadowGkzActivity's static flags
    // and the new activity starts polling them.
    ShadowGkzActivity.reset();
    activity = Robolectric.setupActivity(GkzActivity.class);
    // idle runs the work posted during creation before the test body begins.
    idle();
  }

  /** Runs what is due on the main thread now. */
  static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets time pass; the scene watcher polls every 200 ms. */
  static void advance(long millis) {
    // idleFor runs every task that falls due within the span, so advance(200) covers one
    // scene-watcher poll.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  static List<String> calls(String tag) {
    List<String> out = new ArrayList<>();
    // Messages come in logging order, so tests take the last entry as the most recent call.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
      out.add(item.msg);
    }
    return out;
  }

  static List<String> game() {
    return calls(ShadowGkzActivity.TAG);
  }

  static List<String> sdl() {
    return calls("SDL");
  }

  /** The x and y of the last mouse event the SDL stand-in logged for this button and action. */
  static float[] lastMouse(int button, int action) {
    // Lines read "mouse button action x y". The loop overwrites found on each match, so the last
    // match wins, and null means nothing matching was logged. The f[0] check runs first, so
    // shorter non-mouse lines are never indexed past their fields.
    float[] found = null;
    for (String line : sdl()) {
      String[] f = line.split(" ");
      if (f[0].equals("mouse") && f[1].equals("" + button) && f[2].equals("" + action)) {
        found = new float[]{Float.parseFloat(f[3]), Float.parseFloat(f[4])};
      }
    }
    return found;
  }

  <T extends View> T find(Class<T> type) {
    return find(activity.getWindow().getDecorView(), type);
  }

  static <T extends View> T find(View view, Class<T> type) {
    // Searches depth-first, starting with the root itself, and returns the first match in child
    // order, or null when none matches.
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        T found = find(((ViewGroup) view).getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  View control(int index) {
    return find(TouchControls.class).getChildAt(index);
  }

  /** Puts the game stand-in in game and lets the scene watcher see it. */
  void enterGame() {
    ShadowGkzActivity.loginScreen = false;
    ShadowGkzActivity.inGame = true;
    advance(200);
  }

  void touch(int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, with no meta state. Dispatching through the activity
    // sends the event along the window's normal route, overlays included.
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    activity.dispatchTouchEvent(event);
    // Recycled because obtain takes the event from a shared pool.
    event.recycle();
  }

  static float[] centre(View view) {
    int[] at = new int[2];
    view.getLocationOnScreen(at);
    // Gives the centre in screen coordinates, the same space touch() uses.
    return new float[]{at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
  }

  void press(View view) {
    float[] c = centre(view);
    touch(MotionEvent.ACTION_DOWN, c[0], c[1]);
  }

  void release(View view) {
    float[] c = centre(view);
    touch(MotionEvent.ACTION_UP, c[0], c[1]);
  }

  void tap(View view) {
    press(view);
    release(view);
    // This only idles and does not advance time, so timers such as the minimum key hold stay
    // pending until a test advances.
    idle();
  }

  /** A field of TouchControls' private button class (label, highlighted). */
  static Object field(View button, String name) throws ReflectiveOperationException {
    // getDeclaredField searches only the button's own class, not its superclasses.
    Field field = button.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(button);
  }
}
