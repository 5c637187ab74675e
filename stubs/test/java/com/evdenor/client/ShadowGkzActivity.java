// Stand-in for the native game (libmain) behind GkzActivity's native methods, which is not in this
// repository. Its public scene flags are what the game would report; each other call is logged
// under the tag "game" with its arguments.
package com.evdenor.client;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Each GkzActivity action call here only writes one log line, its name and then its arguments
 * separated by spaces, while each scene query returns a static field shared by all instances,
 * which tests set and reset() puts back to the login screen.
 */
@Implements(GkzActivity.class)
public class ShadowGkzActivity extends ShadowActivity {
  public static final String TAG = "game";

  public static boolean loginScreen = true;
  public static boolean inGame;
  public static boolean helperActive;
  public static boolean rightPanelOpen;
  public static boolean menuOpen;
  public static boolean skillListOpen;

  /** The game as it starts: on its login screen. */
  public static void reset() {
    loginScreen = true;
    inGame = helperActive = rightPanelOpen = menuOpen = skillListOpen = false;
  }

  private static void call(String name, Object... args) {
    StringBuilder line = new StringBuilder(name);
    for (Object arg : args) {
      line.append(' ').append(arg);
    }
    Log.i(TAG, line.toString());
  }

  @Implementation
  protected static void nativeAutoPot(boolean enabled) {
    call("autoPot", enabled);
  }

  @Implementation
  protected static void nativeAssignSkillSlot(int slot) {
    call("assignSkillSlot", slot);
  }

  @Implementation
  protected static void nativeSkillButton(boolean down, boolean second) {
    call("skillButton", down, second);
  }

  @Implementation
  protected static void nativeQuickLogin(String name, String password) {
    call("quickLogin", name, password);
  }

  @Implementation
  protected static void nativeWorldTap() {
    call("worldTap");
  }

  @Implementation
  protected static void nativePlayerCommand(int action, int x, int y) {
    call("playerCommand", action, x, y);
  }

  @Implementation
  protected static void nativeRequestNearbyPlayers() {
    call("requestNearbyPlayers");
  }

  @Implementation
  protected static void nativeTextEntered(String text, boolean password) {
    call("textEntered", text, password);
  }

  @Implementation
  protected static boolean nativeInGame() {
    return inGame;
  }

  @Implementation
  protected static boolean nativeHelperActive() {
    return helperActive;
  }

  @Implementation
  protected static boolean nativeRightPanelOpen() {
    return rightPanelOpen;
  }

  @Implementation
  protected static boolean nativeMenuOpen() {
    return menuOpen;
  }

  @Implementation
  protected static boolean nativeSkillListOpen() {
    return skillListOpen;
  }

  @Implementation
  protected static boolean nativeLoginScreen() {
    return loginScreen;
  }
}
