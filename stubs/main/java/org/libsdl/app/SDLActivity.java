// Stand-in for SDL's Java layer (SDLActivity), the engine and renderer that the game is built on.
// It has only the members that GkzActivity uses, and logs under the tag "SDL" what the game would
// receive.
package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

public class SDLActivity extends Activity {
  static final String TAG = "SDL";

  protected static SDLActivity mSingleton;
  protected static RelativeLayout mLayout;
  protected static SDLSurface mSurface;

  protected SDLSurface createSDLSurface(Context context) {
    return new SDLSurface(context);
  }

  protected String[] getLibraries() {
    return new String[]{"SDL3", "main"};
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mSingleton = this;
    for (String library : getLibraries()) {
      try {
        System.loadLibrary(library);
      } catch (UnsatisfiedLinkError e) {
        // Real SDL stops with an error dialog here; this stub only logs and goes on.
        Log.w(TAG, "library not here: " + library);
      }
    }
    mSurface = createSDLSurface(this);
    mLayout = new RelativeLayout(this);
    mLayout.addView(mSurface);
    setContentView(mLayout);
  }

  /**
   * In SDL these are native calls into the engine; here they only log.
   */
  public static void onNativeKeyDown(int keycode) {
    Log.i(TAG, "keyDown " + keycode);
  }

  public static void onNativeKeyUp(int keycode) {
    Log.i(TAG, "keyUp " + keycode);
  }

  public static void onNativeMouse(int button, int action, float x, float y, boolean relative) {
    Log.i(TAG, "mouse " + button + " " + action + " " + x + " " + y);
  }
}
