package com.evdenor.client;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.libsdl.app.SDLSurface;

/**
 * Surface whose buffer is at most TARGET_HEIGHT pixels on the short side,
 * with the long side scaled to keep the screen's aspect. Touches are mapped
 * from view space into that buffer.
 */
public class GkzSurface extends SDLSurface {
  /** Buffer height used when the screen's short side is larger than this. */
  static final int TARGET_HEIGHT = 600;

  final int bufferWidth;
  final int bufferHeight;

  private final Matrix toBuffer = new Matrix();

  public GkzSurface(Context context) {
    super(context);
    Rect screen = screenBounds(context);
    // The long side is always taken as the width, whatever the current orientation.
    int width = Math.max(screen.width(), screen.height());
    int height = Math.min(screen.width(), screen.height());
    if (height > TARGET_HEIGHT) {
      bufferHeight = TARGET_HEIGHT;
      // Example: on a 2400x1080 screen, height becomes 600 and width 2400 * 600 / 1080 = 1333.3,
      // rounded to 1333.
      bufferWidth = Math.round(width * (TARGET_HEIGHT / (float) height));
      // The buffer is smaller than the view, and the system scales it up to fill the view.
      getHolder().setFixedSize(bufferWidth, TARGET_HEIGHT);
    } else {
      // Small screens keep their native resolution, fixed too so that touches map into it.
      bufferWidth = width;
      bufferHeight = height;
      getHolder().setFixedSize(bufferWidth, bufferHeight);
    }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // Take the whole space the parent offers.
    setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
        MeasureSpec.getSize(heightMeasureSpec));
  }

  /** Maps an on-screen coordinate into the fixed-size mouse buffer. */
  float toBufferX(float x) {
    // Example: in a 2400 px wide view with a 1333 px buffer, x = 1200 maps to 666.5. Before
    // layout, when width is 0, the value is returned unchanged.
    return getWidth() > 0 ? x * bufferWidth / getWidth() : x;
  }

  float toBufferY(float y) {
    return getHeight() > 0 ? y * bufferHeight / getHeight() : y;
  }

  @Override
  public boolean onTouch(View v, MotionEvent ev) {
    // Scale the touch into buffer space before SDL handles it.
    if (getWidth() > 0 && getHeight() > 0 && getWidth() != bufferWidth) {
      // A copy is transformed so the caller's event is left unchanged. The copy is recycled even
      // if SDL throws.
      MotionEvent mapped = MotionEvent.obtain(ev);
      toBuffer.setScale(bufferWidth / (float) getWidth(), bufferHeight / (float) getHeight());
      mapped.transform(toBuffer);
      try {
        return super.onTouch(v, mapped);
      } finally {
        mapped.recycle();
      }
    }
    return super.onTouch(v, ev);
  }

  private static Rect screenBounds(Context context) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // API 30 and later read the maximum window bounds. Older versions read the real display size.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      return wm.getMaximumWindowMetrics().getBounds();
    }
    DisplayMetrics metrics = new DisplayMetrics();
    wm.getDefaultDisplay().getRealMetrics(metrics);
    return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
  }
}
