/*
 * Tests PlayerMenu through the activity. GkzActivity.showPlayerList and showPlayerMenu open the
 * menu, and the helpers read its title and rows by walking the panel's children by index. Game
 * calls are checked in the log under the game tag.
 */
package com.evdenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 13 and 14: the nearby players and the menu for one player. */
public class PlayerMenuTest extends ActivityTestBase {

  private View panel() {
    return find(PlayerMenu.class).getChildAt(0);
  }

  private String title() {
    return ((TextView) ((ViewGroup) panel()).getChildAt(0)).getText().toString();
  }

  /** The panel's lines: panel > [title, ScrollView > items]. */
  private ViewGroup items() {
    return (ViewGroup) ((ViewGroup) ((ViewGroup) panel()).getChildAt(1)).getChildAt(0);
  }

  private String item(int index) {
    return ((TextView) items().getChildAt(index)).getText().toString();
  }

  @Test
  public void jugadoresAsksTheGameAndAPlayersActionGoesBack() {
    enterGame();
    tap(control(JUGADORES));
    assertEquals("requestNearbyPlayers", game().get(game().size() - 1));

    // The middle line has one field and is skipped, and the trailing newline adds nothing, so two
    // rows remain with "bob" second.
    GkzActivity.showPlayerList("ana\t10\t20\nsin posicion\nbob\t30\t40\n");
    advance(20);
    assertTrue(find(PlayerMenu.class).isShowing());
    assertEquals("Jugadores cercanos", title());
    assertEquals(2, items().getChildCount());
    assertEquals("bob", item(1));

    tap(items().getChildAt(1));
    assertEquals("bob", title());
    assertEquals("Grupo", item(1));
    advance(20);
    // Row 1 is "Grupo", so its index 1 goes back to the game along with bob's 30 and 40.
    tap(items().getChildAt(1));
    assertFalse(find(PlayerMenu.class).isShowing());
    assertEquals("playerCommand 1 30 40", game().get(game().size() - 1));
  }

  @Test
  public void emptyListShowsTheNoneLine() {
    GkzActivity.showPlayerList("");
    idle();
    assertEquals(1, items().getChildCount());
    assertEquals("No hay jugadores cerca", item(0));
  }

  @Test
  public void menuOpensAtTheTouchedPlayerInsideTheScreen() {
    enterGame();
    touch(MotionEvent.ACTION_DOWN, 900, 300);
    // This world tap sets the point where the menu opens, so its top-left lands at 900, 300.
    touch(MotionEvent.ACTION_UP, 900, 300);
    GkzActivity.showPlayerMenu(7, 8, "ana");
    advance(20);
    assertEquals(900f, centre(panel())[0] - panel().getWidth() / 2f, 0.5f);
    assertEquals(300f, centre(panel())[1] - panel().getHeight() / 2f, 0.5f);

    // Near the bottom-right corner the panel is pulled back so its right and bottom edges meet
    // 1920 and 1080.
    touch(MotionEvent.ACTION_DOWN, 1900, 1070);
    touch(MotionEvent.ACTION_UP, 1900, 1070);
    GkzActivity.showPlayerMenu(7, 8, "ana");
    advance(20);
    float[] c = centre(panel());
    assertEquals(1920f, c[0] + panel().getWidth() / 2f, 0.5f);
    assertEquals(1080f, c[1] + panel().getHeight() / 2f, 0.5f);
  }

  @Test
  public void touchInsideKeepsTheMenuAndOutsideClosesIt() {
    enterGame();
    GkzActivity.showPlayerMenu(7, 8, "ana");
    advance(20);
    float[] c = centre(panel());
    // Two pixels inside the top edge counts as inside, so the menu stays open and no world tap is
    // reported.
    touch(MotionEvent.ACTION_DOWN, c[0], panel().getTop() + 2);
    touch(MotionEvent.ACTION_UP, c[0], panel().getTop() + 2);
    assertTrue(find(PlayerMenu.class).isShowing());
    assertFalse(game().contains("worldTap"));

    touch(MotionEvent.ACTION_DOWN, 50, 500);
    // A press outside closes the menu on the down alone.
    assertFalse(find(PlayerMenu.class).isShowing());
  }
}
