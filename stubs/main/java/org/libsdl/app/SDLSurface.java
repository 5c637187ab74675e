// Stand-in for SDL's Java layer (SDLSurface), the surface the game draws on. It logs under the
// tag "SDL" each touch that SDL would hand the game.
package org.libsdl.app;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;

public class SDLSurface extends SurfaceView implements View.OnTouchListener {

  public SDLSurface(Context context) {
    super(context);
    setOnTouchListener(this);
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Real SDLSurface passes touches to native code; this stub only logs them.
    Log.i(SDLActivity.TAG, "touch " + event.getActionMasked() + " " + event.getX() + " "
        + event.getY());
    return true;
  }
}
