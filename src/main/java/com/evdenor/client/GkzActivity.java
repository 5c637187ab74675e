package com.evdenor.client;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * SDL activity that layers the touch controls, the player menu and the
 * saved-accounts panel over the game surface and bridges them to the
 * native game.
 */
public class GkzActivity extends SDLActivity {
  /**
   * These action and button codes are passed to onNativeMouse. Button 0 is used for releases.
   */
  static final int ACTION_DOWN = 0;
  static final int ACTION_UP = 1;
  static final int ACTION_MOVE = 2;
  static final int BUTTON_PRIMARY = 1;
  static final int BUTTON_SECONDARY = 2;

  /** Last position passed to walkStart/walkTo; walkStop releases there. */
  private float walkX;
  private float walkY;
  private TouchControls controls;
  private TextEntry textEntry;
  private PlayerMenu playerMenu;
  private AccountStore accountStore;
  private AccountsPanel accountsPanel;
  private final Handler handler = new Handler(Looper.getMainLooper());
  /** Last single-finger touch point outside the buttons. */
  float lastWorldX = -1f;
  float lastWorldY = -1f;
  /** Tap detection: a quick, still touch is reported as a world tap. */
  private float tapStartX;
  private float tapStartY;
  private long tapStartAt;
  private static final long TAP_MAX_MS = 350;
  /** When set, world touches hold the secondary mouse button instead. */
  boolean rightClickMode = false;
  /** Whether a right-click-mode press is waiting for its release. */
  private boolean rightClickDown = false;
  static native void nativeAutoPot(boolean enabled);
  static native void nativeAssignSkillSlot(int slot);
  static native void nativeSkillButton(boolean down, boolean second);
  static native void nativeQuickLogin(String name, String password);
  static native void nativeWorldTap();
  static native void nativePlayerCommand(int action, int x, int y);
  static native void nativeRequestNearbyPlayers();
  static native void nativeTextEntered(String text, boolean password);
  static native boolean nativeInGame();
  static native boolean nativeHelperActive();
  static native boolean nativeRightPanelOpen();
  static native boolean nativeMenuOpen();
  static native boolean nativeSkillListOpen();
  static native boolean nativeLoginScreen();

  /** Opens the text entry popup over the game. */
  public static void showTextEntry(String title, boolean password, int maxLen) {
    // mSingleton is null until the activity exists. Native code may call this from another thread,
    // so the view work is posted to the UI thread. The popup is created on first use.
    GkzActivity activity = (GkzActivity) mSingleton;
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (activity.textEntry == null) activity.textEntry = new TextEntry(activity);
      activity.textEntry.show(title, password, maxLen);
    });
  }

  /** Numeric variant of showTextEntry. */
  public static void showNumberEntry(String title, int maxLen) {
    GkzActivity activity = (GkzActivity) mSingleton;
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (activity.textEntry == null) activity.textEntry = new TextEntry(activity);
      activity.textEntry.showNumber(title, maxLen);
    });
  }

  /** Closes the text entry popup, if there is one. */
  public static void hideTextEntry() {
    GkzActivity activity = (GkzActivity) mSingleton;
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      if (activity.textEntry != null) activity.textEntry.hide();
    });
  }

  /** Presses the key after delayMs and releases it 120 ms later. */
  void tapKey(int keycode, int delayMs) {
    // Both the press and the release run on the main-thread handler, 120 ms apart.
    handler.postDelayed(() -> {
      onNativeKeyDown(keycode);
      handler.postDelayed(() -> onNativeKeyUp(keycode), 120);
    }, delayMs);
  }

  @Override
  protected SDLSurface createSDLSurface(Context context) {
    return new GkzSurface(context);
  }

  @Override
  protected String[] getLibraries() {
    // Loaded in this order, so the shared C++ runtime is available before SDL3 and main.
    return new String[]{"c++_shared", "SDL3", "main"};
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When SDL did not build its layout, no overlays are added and the scene watcher never starts.
    if (mLayout == null) {
      return;
    }
    controls = new TouchControls(this);
    // Views added later draw on top, so the accounts panel ends up above the player menu and the
    // controls.
    mLayout.addView(controls);
    controls.setVisibility(View.GONE); // only during gameplay (polled below)
    playerMenu = new PlayerMenu(this);
    mLayout.addView(playerMenu);      // above the controls
    accountStore = new AccountStore(this);
    accountsPanel = new AccountsPanel(this, accountStore);
    mLayout.addView(accountsPanel);
    handler.post(sceneWatcher);
  }

  /**
   * Polls the game every 200 ms, until the activity is destroyed, and shows the overlays that fit
   * its scene.
   */
  private final Runnable sceneWatcher = new Runnable() {
    @Override
    public void run() {
      if (isDestroyed()) return;
      // If the native methods are not linked yet, both flags stay false and the overlays are
      // hidden.
      boolean inGame = false;
      boolean login;
      try {
        inGame = nativeInGame();
        login = nativeLoginScreen();
      } catch (UnsatisfiedLinkError e) {
        login = false;
      }
      if (accountsPanel != null) {
        accountsPanel.setLoginScreen(login);
      }
      if (controls != null) {
        int wanted = inGame ? View.VISIBLE : View.GONE;
        if (controls.getVisibility() != wanted) {
          controls.setVisibility(wanted);
          // Auto-pot is synced only on the switch into gameplay, not on every poll.
          if (inGame) controls.syncAutoPot();
        }
        // Leaving gameplay closes the player menu.
        if (!inGame && playerMenu != null && playerMenu.isShowing()) {
          playerMenu.hide();
        }
        if (inGame) {
          // These calls have no UnsatisfiedLinkError guard. They are reached only after
          // nativeInGame() returned true.
          controls.setHelperActive(nativeHelperActive());
          controls.setPanels(nativeRightPanelOpen(), nativeMenuOpen());
          controls.setSkillListOpen(nativeSkillListOpen());
        }
      }
      handler.postDelayed(this, 200);
    }
  };

  /**
   * Pointer hub: a touch outside the open player menu closes it, still
   * world taps are reported, and in right-click mode single-finger world
   * touches drive the secondary mouse button.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if (playerMenu != null && playerMenu.isShowing()) {
      if (playerMenu.contains(ev.getX(), ev.getY())) {
        // Touches inside the open menu go straight to it, skipping tap tracking and right-click
        // handling.
        return super.dispatchTouchEvent(ev);
      }
      // A touch outside the menu closes it.
      if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) playerMenu.hide();
    }
    boolean onButton = controls != null
        && controls.getVisibility() == View.VISIBLE
        && controls.isOnButton(ev.getX(), ev.getY())
        || (accountsPanel != null && accountsPanel.contains(ev.getX(), ev.getY()));
    // A still tap outside the buttons and the accounts panel is reported as a world tap.
    if (!onButton && !rightClickMode && ev.getPointerCount() == 1) {
      trackTap(ev);
    }
    if (!onButton && ev.getPointerCount() == 1) {
      lastWorldX = ev.getX();
      lastWorldY = ev.getY();
      // Right-click mode: the world finger holds the secondary button
      // while it drags.
      if (rightClickMode) {
        // In right-click mode, every single-finger world event is consumed and never reaches the
        // SDL surface. A release is sent only if a press was sent.
        switch (ev.getActionMasked()) {
          case MotionEvent.ACTION_DOWN:
            rightClickDown = true;
            mouse(BUTTON_SECONDARY, ACTION_DOWN, lastWorldX, lastWorldY);
            return true;
          case MotionEvent.ACTION_MOVE:
            mouse(BUTTON_SECONDARY, ACTION_MOVE, lastWorldX, lastWorldY);
            return true;
          case MotionEvent.ACTION_UP:
          case MotionEvent.ACTION_CANCEL:
            if (rightClickDown) {
              rightClickDown = false;
              mouse(0, ACTION_UP, lastWorldX, lastWorldY);
            }
            return true;
          default:
            return true;
        }
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /** Forwards the auto-pot toggle to the game. */
  void autoPot(boolean enabled) {
    try {
      nativeAutoPot(enabled);
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /** Forwards a skill-slot assignment to the game. */
  void assignSkillSlot(int slot) {
    try {
      nativeAssignSkillSlot(slot);
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /** Forwards a skill button press to the game. */
  void skillButton(boolean down, boolean second) {
    try {
      nativeSkillButton(down, second);
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /** Records the touch-down and reports a world tap if the gesture is tap-like. */
  private void trackTap(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        tapStartX = ev.getX();
        tapStartY = ev.getY();
        tapStartAt = ev.getEventTime();
        break;
      case MotionEvent.ACTION_UP:
        // Slop is 16 dp, for example 48 px at density 3. The finger must move less than that on
        // both axes and lift within 350 ms.
        float slop = 16 * getResources().getDisplayMetrics().density;
        if (Math.abs(ev.getX() - tapStartX) < slop
            && Math.abs(ev.getY() - tapStartY) < slop
            && (ev.getEventTime() - tapStartAt) < TAP_MAX_MS) {
          try { nativeWorldTap(); } catch (UnsatisfiedLinkError ignored) {}
        }
        break;
      default:
        break;
    }
  }

  /** Logs in with a remembered account. */
  void quickLogin(String name, String password) {
    try {
      nativeQuickLogin(name, password);
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /** Sends what the player typed in the text entry popup to the game. */
  void textEntered(String text, boolean password) {
    try {
      nativeTextEntered(text, password);
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /** Offers (on the main thread) to remember an account the game logged in with. */
  public static void offerSaveAccount(String name, String password) {
    // The checks run in order. An exact match does nothing. A known name with a new password is
    // updated silently. A full store gets no prompt. Anything else asks first. Each check decrypts
    // the store again.
    GkzActivity activity = (GkzActivity) mSingleton;
    if (activity == null || activity.accountStore == null) {
      return;
    }
    activity.runOnUiThread(() -> {
      AccountStore store = activity.accountStore;
      if (store.has(name, password)) {
        return;
      }
      if (store.hasName(name)) {
        store.save(name, password); // known name, new password: update without asking
        return;
      }
      // save() would refuse a new name at the cap anyway, so no prompt is shown.
      if (store.all().size() >= AccountStore.MAX_ACCOUNTS) {
        return;
      }
      new AlertDialog.Builder(activity)
          .setTitle("Guardar cuenta")
          .setMessage("¿Guardar " + name + " en este celular? La próxima vez entrás con un toque.")
          .setPositiveButton("Guardar", (d, w) -> store.save(name, password))
          .setNegativeButton("No", null)
          .show();
    });
  }

  /** Asks the game for the nearby players. */
  void requestNearbyPlayers() {
    try {
      nativeRequestNearbyPlayers();
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /** Forwards a player-menu command to the game. */
  void playerCommand(int action, int targetX, int targetY) {
    try {
      nativePlayerCommand(action, targetX, targetY);
    } catch (UnsatisfiedLinkError ignored) {
    }
  }

  /** Called from native code to show the menu for one player. */
  public static void showPlayerMenu(int x, int y, String name) {
    GkzActivity activity = (GkzActivity) mSingleton;
    if (activity == null || activity.playerMenu == null) {
      return;
    }
    // The menu is a view, so it must be touched only on the UI thread.
    activity.runOnUiThread(() -> activity.playerMenu.showPlayer(x, y, name));
  }

  /** Called from native code with an encoded list of players. */
  public static void showPlayerList(String encoded) {
    GkzActivity activity = (GkzActivity) mSingleton;
    if (activity == null || activity.playerMenu == null) {
      return;
    }
    activity.runOnUiThread(() -> activity.playerMenu.showList(encoded));
  }

  /** Presses the primary button where the walk starts. */
  void walkStart(float x, float y) {
    walkX = x;
    walkY = y;
    // walkStop() releases at the last point passed here or to walkTo(), because the up event needs
    // a position.
    mouse(BUTTON_PRIMARY, ACTION_DOWN, walkX, walkY);
  }

  /** Drags the held primary button to the new point. */
  void walkTo(float x, float y) {
    walkX = x;
    walkY = y;
    mouse(BUTTON_PRIMARY, ACTION_MOVE, walkX, walkY);
  }

  /** Releases the button at the last walk position. */
  void walkStop() {
    mouse(0, ACTION_UP, walkX, walkY);
  }

  void keyDown(int code) {
    onNativeKeyDown(code);
  }

  void keyUp(int code) {
    onNativeKeyUp(code);
  }

  /**
   * Injects a mouse event with its position mapped into the fixed-size
   * buffer (see GkzSurface).
   */
  private static void mouse(int button, int action, float x, float y) {
    // Coordinates are mapped only when the surface is a GkzSurface. Otherwise view coordinates
    // pass through unchanged.
    if (mSurface instanceof GkzSurface) {
      GkzSurface surface = (GkzSurface) mSurface;
      x = surface.toBufferX(x);
      y = surface.toBufferY(y);
    }
    onNativeMouse(button, action, x, y, false);
  }

}
