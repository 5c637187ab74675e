package com.evdenor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * On-screen touch controls drawn over the game view: a walking joystick plus key, skill and
 * toggle buttons, all with a gold rim that brightens while held or lit.
 *
 * <p>Skill buttons cast on tap; while the skill list is open, a tap assigns the chosen skill
 * to that slot instead (see {@link GkzActivity#assignSkillSlot}).
 */
class TouchControls extends FrameLayout {

  // Rim colours, normal and highlighted.
  private static final int GOLD = Color.rgb(201, 162, 77);
  private static final int GOLD_BRIGHT = Color.rgb(255, 214, 120);

  private final GkzActivity activity;
  private final List<TouchButton> buttons = new ArrayList<>();
  private final List<TouchButton> skillButtons = new ArrayList<>();
  private final float density;
  private Joystick joystick;
  private TouchButton autoPotButton;

  // "Auto pot" starts ON and the choice survives restarts.
  private boolean autoPotOn;
  private SharedPreferences prefs;
  private TouchButton rightButton;
  private TouchButton autoButton;

  /** Shortest time a key stays down, so that a quick tap still registers. */
  private static final long MINIMUM_KEY_MS = 250;
  /** Delay between pressing a skill's key and starting the cast. */
  private static final long SELECT_THEN_CAST_MS = 150;

  /** Skill-assignment mode (the "+N" row): the next tap on a skill button assigns to that
   * slot instead of casting. */
  private boolean skillListOpen;

  TouchControls(GkzActivity activity) {
    super(activity);
    this.activity = activity;
    density = activity.getResources().getDisplayMetrics().density;
    setLayoutParams(new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    setClickable(false);  // Children intercept; empty pad space passes touches through.

    // Movement: bottom-left.
    joystick = new Joystick(activity);
    int joySize = dp(132);
    FrameLayout.LayoutParams jp =
        new FrameLayout.LayoutParams(joySize, joySize, Gravity.START | Gravity.BOTTOM);
    jp.leftMargin = dp(40);
    jp.bottomMargin = dp(46);
    addView(joystick, jp);

    // Main attack button with the sword glyph, bottom-right.
    TouchButton sword = addButton("", 76, Gravity.END | Gravity.BOTTOM, 18, 54, true);
    sword.square = true;
    sword.sword = true;
    sword.onPress = () -> activity.skillButton(true, true);
    sword.onRelease = () -> activity.skillButton(false, true);
    // Skill slots 1-5 in an arc around the attack button.
    int[][] slotPositions = {{102, 50}, {112, 100}, {108, 150}, {58, 144}, {8, 144}};
    for (int i = 0; i < 5; i++) {
      int slot = i + 1;
      int keyCode = KeyEvent.KEYCODE_1 + i; // The number keys 1-5.
      addSkill(slot, keyCode, slotPositions[i][0], slotPositions[i][1]);
    }
    // Pick up, the Auto helper and the auto-pot toggle.
    addKey("Recoger", KeyEvent.KEYCODE_SPACE, 46, Gravity.END | Gravity.BOTTOM, 64, 198);
    autoButton = addKey("Auto", KeyEvent.KEYCODE_MOVE_HOME, 46, Gravity.END | Gravity.BOTTOM,
        10, 198);
    autoPotButton = addButton("Auto Pot", 46, Gravity.END | Gravity.BOTTOM, 156, 250, false);
    autoPotButton.toggle = true;
    autoPotButton.onPress = () -> setAutoPot(!autoPotOn);
    // Q W E key buttons.
    String[] potionLabels = {"Q", "W", "E"};
    int[] potionKeys = {KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E};
    // Right margins 108, 60 and 12 dp give Q, W and E from left to right, 48 dp apart.
    for (int i = 0; i < 3; i++) {
      TouchButton potion = addKey(potionLabels[i], potionKeys[i], 38,
          Gravity.END | Gravity.BOTTOM, 108 - i * 48, 254);
      potion.square = true;
    }

    // Chat, nearby players and items: top-right.
    addKey("Chat", KeyEvent.KEYCODE_ENTER, 42, Gravity.END | Gravity.TOP, 10, 8);
    addButton("Jugadores", 42, Gravity.END | Gravity.TOP, 60, 8, false)
        .onPress = activity::requestNearbyPlayers;
    addKey("Items", KeyEvent.KEYCODE_ALT_LEFT, 42, Gravity.END | Gravity.TOP, 110, 8);

    // Auto-pot defaults to on; the last choice is remembered.
    prefs = activity.getSharedPreferences("controles", Context.MODE_PRIVATE);
    // Runs after prefs and autoPotButton exist, because setAutoPot uses both. It also writes the
    // stored value back and tells the activity the starting state.
    setAutoPot(prefs.getBoolean("autoPot", true));

    // Right-click mode toggle, top-left.
    rightButton = addButton("Der.", 46, Gravity.START | Gravity.TOP, 10, 10, false);
    rightButton.toggle = true;
    rightButton.setVisibility(GONE);  // Only with a window open (see setPanels).
    rightButton.onPress = () -> {
      activity.rightClickMode = !activity.rightClickMode;
      rightButton.highlighted = activity.rightClickMode;
      rightButton.invalidate();
    };
  }

  /** Hides the pad while a window or the chat is open; the right-click button is shown only
   * while a window is open, and its mode is cleared when the window closes. */
  void setPanels(boolean windowOpen, boolean chatOpen) {
    boolean anyPanel = windowOpen || chatOpen;
    for (TouchButton b : buttons) {
      // The right-click button follows windowOpen alone. Every other button hides while any panel
      // is open.
      int want = b == rightButton ? (windowOpen ? VISIBLE : GONE) : (anyPanel ? GONE : VISIBLE);
      if (b.getVisibility() != want) {
        b.setVisibility(want);
      }
    }
    int joystickWant = anyPanel ? GONE : VISIBLE;
    if (joystick.getVisibility() != joystickWant) {
      // Released before hiding, so a joystick hidden mid-push sends walkStop instead of walking
      // on.
      joystick.release();
      joystick.setVisibility(joystickWant);
    }
    // Right-click mode never outlives the window. The button's highlight is cleared along with it.
    if (!windowOpen && activity.rightClickMode) {
      activity.rightClickMode = false;
      rightButton.highlighted = false;
      rightButton.invalidate();
    }
  }

  private void setAutoPot(boolean on) {
    autoPotOn = on;
    autoPotButton.highlighted = on;
    autoPotButton.invalidate();
    // apply() stores the choice in the background. syncAutoPot below re-sends the state without
    // storing it.
    prefs.edit().putBoolean("autoPot", on).apply();
    activity.autoPot(on);
  }

  /** Re-sends the current auto-pot state to the activity. */
  void syncAutoPot() {
    activity.autoPot(autoPotOn);
  }

  /** Switches the 1-5 skill buttons into or out of assignment mode ("+N"). */
  void setSkillListOpen(boolean open) {
    // Repeated calls with the same state do nothing, so the hint counter only counts real
    // openings.
    if (open == skillListOpen) {
      return;
    }
    skillListOpen = open;
    for (int i = 0; i < skillButtons.size(); i++) {
      TouchButton button = skillButtons.get(i);
      button.label = open ? "+" + (i + 1) : String.valueOf(i + 1);
      button.highlighted = open;
      button.invalidate();
    }
    // Explain the mechanic the first three times the list opens.
    if (open) {
      int times = prefs.getInt("skillAssignHint", 0);
      // The counter stops at 3, so the toast shows on the first three openings only.
      if (times < 3) {
        prefs.edit().putInt("skillAssignHint", times + 1).apply();
        Toast.makeText(getContext(),
            "Toc\u00e1 un skill de la lista y despu\u00e9s 1-5 para ponerlo ah\u00ed",
            Toast.LENGTH_LONG).show();
      }
    }
  }

  /** Lights the Auto button while the helper is active. */
  void setHelperActive(boolean active) {
    // Returns early when the state is unchanged, to avoid a redundant redraw.
    if (autoButton == null || autoButton.highlighted == active) {
      return;
    }
    autoButton.highlighted = active;
    autoButton.invalidate();
  }

  /** Whether a screen point hits the visible joystick or a visible button. */
  boolean isOnButton(float screenX, float screenY) {
    if (joystick.getVisibility() == VISIBLE && joystick.contains(screenX, screenY)) {
      return true;
    }
    for (TouchButton button : buttons) {
      if (button.getVisibility() == VISIBLE && button.contains(screenX, screenY)) {
        return true;
      }
    }
    return false;
  }

  private void addSkill(int slot, int keyCode, int rightDp, int bottomDp) {
    TouchButton button = addButton(String.valueOf(slot), 44, Gravity.END | Gravity.BOTTOM,
        rightDp, bottomDp, false);
    button.square = true;
    skillButtons.add(button);

    Runnable startCast = () -> activity.skillButton(true, true);
    button.onPress = () -> {
      button.pressedAt = SystemClock.uptimeMillis();
      // Read once at press time, so the release handles the press the same way even if assignment
      // mode changes in between. An assigning press sends no keyDown, so its release sends no
      // keyUp or cast end.
      button.assigning = skillListOpen;
      if (button.assigning) {
        activity.assignSkillSlot(slot);
        return;
      }
      // Select the skill with its key first, then start the cast.
      activity.keyDown(keyCode);
      // The cast waits SELECT_THEN_CAST_MS so the skill key is down before the cast begins.
      postDelayed(startCast, SELECT_THEN_CAST_MS);
    };
    button.onRelease = () -> {
      if (button.assigning) {
        button.assigning = false;
        return;
      }
      long held = SystemClock.uptimeMillis() - button.pressedAt;
      // A release before the cast has started schedules its end for 160 ms after the press, just
      // after the cast posted at 150 ms. For example, a 40 ms tap posts the end 120 ms later.
      if (held >= SELECT_THEN_CAST_MS) {
        activity.skillButton(false, true);
      } else {
        // The cast has not started yet: end it just after it does.
        postDelayed(() -> activity.skillButton(false, true), 160 - held);
      }
      // A quick tap keeps the skill key down for MINIMUM_KEY_MS in total. For example, held 100 ms
      // means keyUp is posted 150 ms later.
      if (held >= MINIMUM_KEY_MS) {
        activity.keyUp(keyCode);
      } else {
        postDelayed(() -> activity.keyUp(keyCode), MINIMUM_KEY_MS - held);
      }
    };
  }

  /** A key button whose key stays down at least {@link #MINIMUM_KEY_MS}. */
  private TouchButton addKey(String label, int keyCode, int buttonDp,
                             int gravity, int rightDp, int bottomDp) {
    TouchButton button = addButton(label, buttonDp, gravity, rightDp, bottomDp, false);
    button.onPress = () -> {
      button.pressedAt = SystemClock.uptimeMillis();
      activity.keyDown(keyCode);
    };
    button.onRelease = () -> {
      long held = SystemClock.uptimeMillis() - button.pressedAt;
      // Shorter presses post the keyUp for the rest of the 250 ms. For example, held 60 ms gives a
      // 190 ms delay.
      if (held >= MINIMUM_KEY_MS) {
        activity.keyUp(keyCode);
      } else {
        postDelayed(() -> activity.keyUp(keyCode), MINIMUM_KEY_MS - held);
      }
    };
    return button;
  }

  private TouchButton addButton(String label, int sizeDp, int gravity,
                                int rightDp, int bottomDp, boolean big) {
    TouchButton button = new TouchButton(getContext(), label, big);
    int size = dp(sizeDp);
    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, gravity);
    // rightDp and bottomDp are offsets from whichever edges the gravity picks. With START or TOP
    // they become the left or top margin.
    if ((gravity & Gravity.END) == Gravity.END) {
      lp.rightMargin = dp(rightDp);
    } else {
      lp.leftMargin = dp(rightDp);
    }
    if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
      lp.bottomMargin = dp(bottomDp);
    } else {
      lp.topMargin = dp(bottomDp);
    }
    addView(button, lp);
    buttons.add(button);
    return button;
  }

  private int dp(int value) {
    // Rounded to whole pixels. For example, 132 dp at density 2.75 gives 363 px.
    return Math.round(value * density);
  }

  /** A round joystick. While pushed it walks by aiming at a point along the push direction,
   * re-aimed continuously as the thumb moves. */
  private static final class Joystick extends View {

    /** Dead zone as a fraction of the pad radius; reach as a fraction of the root height. */
    private static final float DEAD_ZONE = 0.18f;
    private static final float REACH = 0.22f;
    /** Where the hero stands, as fractions of the root view's width and height. */
    private static final float HERO_X = 0.5f;
    private static final float HERO_Y = 0.43f;

    private final GkzActivity activity;
    private final Paint base = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];
    private float knobX;
    private float knobY;
    private boolean walking;

    Joystick(GkzActivity activity) {
      super(activity);
      this.activity = activity;
      ring.setStyle(Paint.Style.STROKE);
    }

    /**
     * Takes screen coordinates and treats the view as square, using its width for both axes. The
     * hit radius is sqrt(1.4), about 1.18 times the pad radius.
     */
    boolean contains(float screenX, float screenY) {
      getLocationOnScreen(location);
      float radius = getWidth() / 2f;
      float dx = screenX - (location[0] + radius);
      float dy = screenY - (location[1] + radius);
      return dx * dx + dy * dy <= radius * radius * 1.4f;
    }

    void release() {
      if (walking) {
        walking = false;
        activity.walkStop();
      }
      // Recentres the knob even when no walk was active.
      knobX = knobY = 0;
      invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float r = getWidth() / 2f;
      // The stroke is at least 2 px so the rim stays visible on small pads.
      float stroke = Math.max(2f, r * 0.05f);

      base.setColor(Color.argb(110, 12, 10, 8));
      ring.setColor(walking ? GOLD_BRIGHT : GOLD);
      ring.setStrokeWidth(stroke);
      // Drawn at r - stroke so the whole stroke stays inside the view bounds.
      canvas.drawCircle(r, r, r - stroke, base);
      canvas.drawCircle(r, r, r - stroke, ring);

      // Direction chevrons near the top, bottom, left and right edges.
      ring.setStrokeWidth(stroke * 1.2f);
      ring.setStrokeCap(Paint.Cap.ROUND);
      float outer = r * 0.80f;
      float inner = r * 0.66f;
      float spread = r * 0.13f;
      canvas.drawLine(r - spread, r - inner, r, r - outer, ring);
      canvas.drawLine(r + spread, r - inner, r, r - outer, ring);
      canvas.drawLine(r - spread, r + inner, r, r + outer, ring);
      canvas.drawLine(r + spread, r + inner, r, r + outer, ring);
      canvas.drawLine(r - inner, r - spread, r - outer, r, ring);
      canvas.drawLine(r - inner, r + spread, r - outer, r, ring);
      canvas.drawLine(r + inner, r - spread, r + outer, r, ring);
      canvas.drawLine(r + inner, r + spread, r + outer, r, ring);
      // The ring paint is shared with the knob outline below, so the cap is reset to BUTT.
      ring.setStrokeCap(Paint.Cap.BUTT);

      float knobRadius = r * 0.34f;
      knob.setColor(walking ? Color.argb(220, 70, 48, 16) : Color.argb(170, 30, 24, 14));
      float reach = r - knobRadius;
      float cx = r + knobX * reach;
      float cy = r + knobY * reach;
      canvas.drawCircle(cx, cy, knobRadius, knob);
      ring.setStrokeWidth(stroke * 0.8f);
      canvas.drawCircle(cx, cy, knobRadius, ring);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_MOVE: {
          // No snapping to 8 directions: the exact vector of the touch.
          float r = getWidth() / 2f;
          float dx = (event.getX() - r) / r;
          float dy = (event.getY() - r) / r;
          float magnitude = (float) Math.sqrt(dx * dx + dy * dy);
          // Clamped to the unit circle so the knob never leaves the pad. At full push the knob
          // centre sits at r - knobRadius from the centre.
          if (magnitude > 1f) {
            dx /= magnitude;
            dy /= magnitude;
            magnitude = 1f;
          }
          knobX = dx;
          knobY = dy;
          // Inside the dead zone only the knob moves and no walk call is sent. Above it, the
          // target distance is the same however deep the push, because dx and dy are divided by
          // magnitude.
          if (magnitude >= DEAD_ZONE) {
            // Walk toward a point at a fixed distance from the hero along the vector.
            View pane = getRootView();
            float mapHeight = pane.getHeight();
            float mapWidth = pane.getWidth();
            // Both offsets scale with the root height, so the reach is the same pixel distance
            // along either axis. For example, on a 1920x1080 root the hero point is (960, 464.4),
            // the reach is 237.6 px, and a push straight right aims at (1197.6, 464.4).
            float x = mapWidth * HERO_X + dx / magnitude * mapHeight * REACH;
            float y = mapHeight * HERO_Y + dy / magnitude * mapHeight * REACH;
            // The first step past the dead zone calls walkStart. Later moves only re-aim with
            // walkTo until release.
            if (walking) {
              activity.walkTo(x, y);
            } else {
              walking = true;
              activity.walkStart(x, y);
            }
          }
          invalidate();
          return true;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          release();
          return true;
        default:
          // Consuming every action keeps the joystick owning the whole gesture, including extra
          // pointers.
          return true;
      }
    }
  }

  /** A round or rounded-square button: gold rim over a translucent dark fill, drawn warmer
   * and brighter while pressed or highlighted. */
  private static final class TouchButton extends View {

    private final boolean big;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect bounds = new Rect();

    String label;
    Runnable onPress;
    Runnable onRelease;
    boolean square;
    boolean sword;
    boolean highlighted;  // Drawn lit even when not pressed (toggles, assignment mode).
    boolean toggle;       // No haptic feedback on press.
    long pressedAt;
    boolean assigning;  // This press is the picking half of a skill assignment.
    private boolean pressed;
    private final int[] location = new int[2];

    TouchButton(Context context, String label, boolean big) {
      super(context);
      this.label = label;
      this.big = big;
      ring.setStyle(Paint.Style.STROKE);
      text.setTextAlign(Paint.Align.CENTER);
      text.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
    }

    boolean contains(float screenX, float screenY) {
      getLocationOnScreen(location);
      float r = getWidth() / 2f;
      float dx = screenX - (location[0] + r);
      float dy = screenY - (location[1] + r);
      // The round hit radius is sqrt(1.3), about 1.14 r. The square box reaches 1.1 r from the
      // centre on each axis.
      if (!square) {
        // Slightly larger than drawn.
        return dx * dx + dy * dy <= r * r * 1.3f;
      }
      // Square buttons get a square hit box, slightly larger than drawn.
      return Math.abs(dx) <= r * 1.1f && Math.abs(dy) <= r * 1.1f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
      float r = getWidth() / 2f;
      float stroke = Math.max(2f, r * (big ? 0.06f : 0.08f));
      boolean hot = pressed || highlighted;

      fill.setColor(hot ? Color.argb(210, 70, 48, 16) : Color.argb(160, 12, 10, 8));
      ring.setColor(hot ? GOLD_BRIGHT : GOLD);
      ring.setStrokeWidth(stroke);
      if (square) {
        float radius = r * 0.22f;
        canvas.drawRoundRect(
            stroke, stroke, getWidth() - stroke, getHeight() - stroke, radius, radius, fill);
        canvas.drawRoundRect(
            stroke, stroke, getWidth() - stroke, getHeight() - stroke, radius, radius, ring);
      } else {
        canvas.drawCircle(r, r, r - stroke, fill);
        canvas.drawCircle(r, r, r - stroke, ring);
      }

      if (sword) {
        drawSword(canvas, r, hot);
        return;
      }
      // Labels of up to two characters are drawn large. Longer labels start at 0.34 r and then
      // shrink to fit 82% of the width.
      text.setTextSize(label.length() <= 2 ? r * (big ? 0.95f : 0.8f) : r * 0.34f);
      float maxWidth = getWidth() * 0.82f;
      float width = text.measureText(label);
      if (width > maxWidth) {
        text.setTextSize(text.getTextSize() * maxWidth / width);
      }
      text.setColor(hot ? Color.WHITE : Color.argb(235, 240, 225, 190));
      text.getTextBounds(label, 0, label.length(), bounds);
      // The baseline is moved down by half the text bounds height so the label sits roughly
      // centred.
      canvas.drawText(label, r, r + bounds.height() / 2f, text);
    }

    /** The attack button's sword glyph. */
    private void drawSword(Canvas canvas, float r, boolean hot) {
      ring.setColor(hot ? Color.WHITE : GOLD_BRIGHT);
      ring.setStrokeCap(Paint.Cap.ROUND);
      float size = r * 2f;
      // Blade (lower-left to upper-right).
      ring.setStrokeWidth(size * 0.065f);
      canvas.drawLine(size * 0.30f, size * 0.70f, size * 0.74f, size * 0.26f, ring);
      // Crossguard.
      ring.setStrokeWidth(size * 0.055f);
      canvas.drawLine(size * 0.25f, size * 0.53f, size * 0.47f, size * 0.75f, ring);
      // Grip.
      ring.setStrokeWidth(size * 0.07f);
      canvas.drawLine(size * 0.30f, size * 0.70f, size * 0.22f, size * 0.78f, ring);
      // Reset because this ring paint also draws the rim on the next onDraw.
      ring.setStrokeCap(Paint.Cap.BUTT);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          // Marked pressed before onPress runs, so the button is drawn lit for the press.
          pressed = true;
          invalidate();
          if (onPress != null) {
            onPress.run();
          }
          // Toggle buttons skip haptic feedback.
          if (!toggle) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
          }
          return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          pressed = false;
          invalidate();
          if (onRelease != null) {
            onRelease.run();
          }
          return true;
        // Every event is consumed so that this view keeps receiving the rest of the gesture after
        // ACTION_DOWN.
        default:
          return true;
      }
    }
  }
}
