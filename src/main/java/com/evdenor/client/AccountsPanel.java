/*
 * Shows saved account names as a scrollable panel at the right edge and keeps it in step with
 * AccountStore. refresh() reads store.all(), rebuilds one row per account and shows the panel only
 * when at least one row exists. Tapping a row hides the panel and passes that row's name and
 * password to the activity's quickLogin; a long press confirms, removes the name and refreshes.
 * setLoginScreen hides or refreshes the panel as the login state changes, and contains() reports
 * whether a screen point hits the visible panel.
 */
package com.evdenor.client;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * Saved-account list shown on the login screen. Tapping a name logs in
 * with that account; a long press offers to remove it.
 */
class AccountsPanel extends FrameLayout {
  private static final int GOLD_BRIGHT = Color.rgb(255, 214, 120);
  private static final int GOLD = Color.rgb(201, 162, 77);

  private final GkzActivity activity;
  private final AccountStore store;
  private final LinearLayout panel;
  private final LinearLayout names;
  /**
   * Cached once, so dp() can convert sizes without looking up display metrics again.
   */
  private final float density;

  AccountsPanel(GkzActivity activity, AccountStore store) {
    super(activity);
    this.activity = activity;
    this.store = store;
    density = activity.getResources().getDisplayMetrics().density;

    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // The full-screen frame does not consume touches itself, so touches outside the panel reach
    // the views beneath it.
    setClickable(false);

    panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(10), dp(8), dp(10), dp(10));
    panel.setBackground(frame(Color.argb(215, 14, 11, 8), dp(10)));
    // The panel itself is clickable, so touches inside its box are consumed instead of falling
    // through to the game.
    panel.setClickable(true);

    TextView title = new TextView(activity);
    title.setText("Cuentas guardadas");
    title.setTextColor(GOLD_BRIGHT);
    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    title.setGravity(Gravity.CENTER);
    panel.addView(title);

    TextView hint = new TextView(activity);
    hint.setText("Tocá para entrar · mantené para borrar");
    hint.setTextColor(Color.rgb(190, 180, 160));
    hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, 0, 0, dp(4));
    panel.addView(hint);

    names = new LinearLayout(activity);
    names.setOrientation(LinearLayout.VERTICAL);
    // Up to 10 rows of 44dp plus margins can exceed the screen height, so the row list scrolls.
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(names);
    panel.addView(scroll);

    LayoutParams panelParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
        LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.END);
    panelParams.rightMargin = dp(24);
    addView(panel, panelParams);
    // Starts hidden; only refresh() makes the panel visible.
    setVisibility(GONE);
  }

  boolean isShowing() {
    return getVisibility() == VISIBLE;
  }

  /** True when the screen point falls inside the visible panel. */
  boolean contains(float x, float y) {
    if (!isShowing()) {
      return false;
    }
    int[] location = new int[2];
    // Compares against the panel's on-screen box rather than the full-screen frame, so callers
    // must pass screen coordinates.
    panel.getLocationOnScreen(location);
    return x >= location[0] && x <= location[0] + panel.getWidth()
        && y >= location[1] && y <= location[1] + panel.getHeight();
  }

  /** Hides the panel off the login screen; on it, refreshes the panel when hidden. */
  void setLoginScreen(boolean loginScreen) {
    if (!loginScreen) {
      if (isShowing()) {
        setVisibility(GONE);
      }
      return;
    }
    // Refreshing only while hidden avoids rebuilding rows on every call. With an empty store, the
    // panel stays hidden and is re-read on each call, so a newly saved account appears on the next
    // call.
    if (!isShowing()) {
      refresh();
    }
  }

  void refresh() {
    List<AccountStore.Account> all = store.all();
    // Old rows are cleared first so that repeated refreshes do not duplicate names.
    names.removeAllViews();
    for (AccountStore.Account account : all) {
      TextView item = new TextView(getContext());
      item.setText(account.name);
      item.setGravity(Gravity.CENTER);
      item.setTextColor(Color.rgb(240, 228, 200));
      item.setTypeface(Typeface.SERIF, Typeface.BOLD);
      item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
      item.setSingleLine(true);
      item.setEllipsize(TextUtils.TruncateAt.END);
      item.setBackground(frame(Color.argb(200, 40, 30, 14), dp(6)));
      LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
          dp(170), dp(44));
      itemParams.setMargins(0, dp(3), 0, dp(3));
      // Hides the panel before logging in, so it does not stay over the game while the login
      // proceeds.
      item.setOnClickListener(v -> {
        setVisibility(GONE);
        activity.quickLogin(account.name, account.password);
      });
      item.setOnLongClickListener(v -> {
        confirmRemove(account.name);
        // Returning true consumes the long press, so the click listener does not also fire a
        // login.
        return true;
      });
      names.addView(item, itemParams);
    }
    setVisibility(all.isEmpty() ? GONE : VISIBLE);
  }

  private void confirmRemove(String name) {
    new AlertDialog.Builder(activity)
        .setTitle("Borrar cuenta")
        .setMessage("¿Borrar " + name + " de este celular?")
        .setPositiveButton("Borrar", (dialog, which) -> {
          // If the last account is removed, refresh() finds an empty list and hides the panel.
          store.remove(name);
          refresh();
        })
        .setNegativeButton("Cancelar", null)
        .show();
  }

  private GradientDrawable frame(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    // The border is at least 2 pixels: at density 0.75, dp(1.5) rounds 1.125 to 1 and the max
    // raises it to 2.
    drawable.setStroke(Math.max(2, dp(1.5f)), GOLD);
    return drawable;
  }

  private int dp(float value) {
    // Rounds to the nearest pixel, so dp(10) at density 2.625 gives 26.25, which becomes 26.
    return Math.round(value * density);
  }
}
