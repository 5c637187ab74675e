/*
 * Builds a full-screen overlay holding one framed panel whose rows show either the nearby players
 * or the actions for one player. showList parses the game's encoded list into tappable rows, and a
 * tap calls showPlayer, which refills the same rows with ACTIONS. Picking an action hides the
 * overlay and passes the action's index and the player's x and y to activity.playerCommand. Both
 * paths end in open, which sets the title and places the panel at activity.lastWorldX/lastWorldY
 * clamped to the screen, or centres it when lastWorldX is negative. The panel and its row
 * container are built once and refilled on every call.
 */
package com.evdenor.client;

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

/**
 * Menu over the game: the nearby players, and the actions for one player. The game sends the
 * nearby players (showPlayerList) as one player a line, "name<TAB>x<TAB>y", x and y naming that
 * player in the game; lines that do not parse are skipped. A chosen action goes back to the game
 * with its code, its place in ACTIONS, and the player's x and y.
 */
class PlayerMenu extends FrameLayout {
  private static final int GOLD_BRIGHT = Color.rgb(255, 214, 120);
  private static final int GOLD = Color.rgb(201, 162, 77);
  /**
   * Order matters: each label's index is the action code sent to playerCommand, so reordering or
   * inserting entries changes what the game receives.
   */
  private static final String[] ACTIONS = {"Comerciar", "Grupo", "Privado"};

  private final GkzActivity activity;
  private final LinearLayout panel;
  private final TextView title;
  private final LinearLayout items;
  /**
   * Screen density is read once, so dp() converts a size with one multiply and a round.
   */
  private final float density;

  PlayerMenu(GkzActivity activity) {
    super(activity);
    this.activity = activity;
    density = activity.getResources().getDisplayMetrics().density;

    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Like AccountsPanel: only the panel takes touches; the rest of the screen reaches the game.
    setClickable(false);

    panel = new LinearLayout(activity);
    panel.setOrientation(LinearLayout.VERTICAL);
    panel.setPadding(dp(10), dp(8), dp(10), dp(10));
    panel.setBackground(frame(Color.argb(215, 14, 11, 8), dp(10)));
    // Clickable so touches on the panel's padding and title are consumed here instead of passing
    // through to the game below.
    panel.setClickable(true);

    title = new TextView(activity);
    title.setTextColor(GOLD_BRIGHT);
    title.setTypeface(Typeface.SERIF, Typeface.BOLD);
    title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    title.setGravity(Gravity.CENTER);
    title.setPadding(0, 0, 0, dp(4));
    panel.addView(title);

    items = new LinearLayout(activity);
    items.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(items);
    // The rows sit in a ScrollView, so a long player list scrolls inside the panel rather than
    // growing past the screen.
    panel.addView(scroll);

    addView(panel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    // Starts hidden; only open() makes the overlay visible.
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
    // Compares against the panel's screen position with both edges inclusive, so callers must pass
    // raw screen x and y, not coordinates relative to this view.
    int[] location = new int[2];
    panel.getLocationOnScreen(location);
    return x >= location[0] && x <= location[0] + panel.getWidth()
        && y >= location[1] && y <= location[1] + panel.getHeight();
  }

  void hide() {
    setVisibility(GONE);
  }

  /** The actions for one player; x and y are where the game has that player. */
  void showPlayer(int x, int y, String name) {
    // Clearing first lets the same row container be reused, whether it last held the list or
    // another player's actions.
    items.removeAllViews();
    for (int i = 0; i < ACTIONS.length; i++) {
      // A per-iteration copy of the index, because the lambda can only capture an effectively
      // final value and i changes each pass.
      int action = i;
      addItem(ACTIONS[i]).setOnClickListener(v -> {
        // The overlay is hidden before the command is sent, so it is already gone when the game
        // reacts.
        hide();
        activity.playerCommand(action, x, y);
      });
    }
    open(name);
  }

  /** The nearby players, encoded as the class comment says; a tap opens that player's menu. */
  void showList(String encoded) {
    items.removeAllViews();
    // split drops trailing empty strings, so a final newline adds no line. An empty input gives
    // one empty line, which fails the three-field check and leaves the list empty.
    for (String line : encoded.split("\n")) {
      String[] fields = line.split("\t");
      // Requires exactly three fields and a non-empty name, so "sin posicion", "ana\t1" and a line
      // with a fourth field are all skipped.
      if (fields.length != 3 || fields[0].isEmpty()) {
        continue;
      }
      int x;
      int y;
      // Both coordinates must parse; a line with a non-numeric x or y is dropped whole rather than
      // half-used.
      try {
        x = Integer.parseInt(fields[1]);
        y = Integer.parseInt(fields[2]);
      } catch (NumberFormatException e) {
        continue;
      }
      String name = fields[0];
      // A tap rebuilds this same panel as that player's action menu, using the x, y and name
      // captured from this line.
      addItem(name).setOnClickListener(v -> showPlayer(x, y, name));
    }
    if (items.getChildCount() == 0) {
      // This placeholder row gets no click listener, so tapping it does nothing.
      addItem("No hay jugadores cerca");
    }
    open("Jugadores cercanos");
  }

  /** Shows the panel at the last world touch, kept inside the screen, or centred without one. */
  private void open(String text) {
    title.setText(text);
    LayoutParams params = (LayoutParams) panel.getLayoutParams();
    // A negative lastWorldX is taken to mean there has been no world touch, so the panel is
    // centred.
    if (activity.lastWorldX < 0) {
      params.gravity = Gravity.CENTER;
      params.leftMargin = 0;
      params.topMargin = 0;
    } else {
      // Measured without constraints so its natural size is known before the first layout pass;
      // the clamp below needs that size.
      panel.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
      params.gravity = Gravity.TOP | Gravity.START;
      // Clamped so the whole panel stays on screen. With a root 1920 wide, a panel 600 wide and a
      // touch at x 1900, the margin becomes min(1900, 1320) = 1320, which puts the right edge at
      // 1920.
      params.leftMargin = inside(activity.lastWorldX,
          getRootView().getWidth() - panel.getMeasuredWidth());
      params.topMargin = inside(activity.lastWorldY,
          getRootView().getHeight() - panel.getMeasuredHeight());
    }
    panel.setLayoutParams(params);
    setVisibility(VISIBLE);
  }

  /**
   * Rounds the value, then clamps it into 0..max. If the panel is larger than the screen, max is
   * negative and the result is 0.
   */
  private static int inside(float value, int max) {
    return Math.max(0, Math.min(Math.round(value), max));
  }

  /**
   * Each row is fixed at 170 by 44 dp on a single line, so a long name is cut with an ellipsis
   * instead of widening the panel.
   */
  private TextView addItem(String text) {
    TextView item = new TextView(getContext());
    item.setText(text);
    item.setGravity(Gravity.CENTER);
    item.setTextColor(Color.rgb(240, 228, 200));
    item.setTypeface(Typeface.SERIF, Typeface.BOLD);
    item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    item.setSingleLine(true);
    item.setEllipsize(TextUtils.TruncateAt.END);
    item.setBackground(frame(Color.argb(200, 40, 30, 14), dp(6)));
    LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(dp(170), dp(44));
    itemParams.setMargins(0, dp(3), 0, dp(3));
    items.addView(item, itemParams);
    return item;
  }

  private GradientDrawable frame(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(radius);
    // The border is at least 2 px, because dp(1.5) can round to 1 on low densities and a 1 px gold
    // line would be hard to see.
    drawable.setStroke(Math.max(2, dp(1.5f)), GOLD);
    return drawable;
  }

  private int dp(float value) {
    return Math.round(value * density);
  }
}
