/*
 * Drives the text entry popup through GkzActivity's static show and hide calls, running pending
 * work with idle after each call. Each test then finds the popup as Robolectric's latest
 * AlertDialog and the EditText inside its window. What reached the game is read from game(), whose
 * last line has the form "textEntered <text> <password flag>".
 */
package com.evdenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: the text entry popup, through the calls the game makes. */
public class TextEntryTest extends ActivityTestBase {

  /**
   * Robolectric keeps the latest shown AlertDialog even after it is dismissed, so isShowing can
   * still be checked once the popup has closed.
   */
  private static AlertDialog popup() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static EditText input() {
    return find(popup().getWindow().getDecorView(), EditText.class);
  }

  @Test
  public void acceptedPasswordReachesTheGameWithItsFlag() {
    GkzActivity.showTextEntry("Contraseña", true, 20);
    idle();
    assertTrue(popup().isShowing());
    assertEquals("Contraseña", shadowOf(popup()).getTitle().toString());
    // Password mode is one bit of the input type, so it is tested with a mask rather than with
    // equality.
    assertTrue((input().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0);
    input().setText("mi clave");
    popup().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    // The text arrives as typed, with true because showTextEntry was called with the password flag
    // set.
    assertEquals("textEntered mi clave true", game().get(game().size() - 1));
    assertFalse(popup().isShowing());
  }

  @Test
  public void numberEntryKeepsDigitsUpToItsLengthAndDoneSendsIt() {
    GkzActivity.showNumberEntry("Cantidad", 3);
    idle();
    input().setText("1a2345");
    // With a length of 3, the letter is dropped and input stops after three digits: "1a2345" keeps
    // 1, 2 and 3.
    assertEquals("123", input().getText().toString());
    // The keyboard's Done action sends the text as the OK button does; the flag is false for
    // number entry.
    input().onEditorAction(EditorInfo.IME_ACTION_DONE);
    idle();
    assertEquals("textEntered 123 false", game().get(game().size() - 1));
    assertFalse(popup().isShowing());

    // The same popup opens again, empty, for text.
    AlertDialog first = popup();
    GkzActivity.showTextEntry("Nombre", false, 10);
    idle();
    // The one dialog is reused, so its earlier "123" must be cleared, and the limit of 10 replaces
    // 3, keeping 10 of the 12 letters.
    assertSame(first, popup());
    assertEquals("", input().getText().toString());
    input().setText("abcdefghijkl");
    assertEquals("abcdefghij", input().getText().toString());
  }

  @Test
  public void cancelAndHideCloseWithoutSending() {
    GkzActivity.showTextEntry("Nombre", false, 10);
    idle();
    input().setText("ana");
    popup().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertFalse(popup().isShowing());

    GkzActivity.showTextEntry("Nombre", false, 10);
    idle();
    GkzActivity.hideTextEntry();
    idle();
    assertFalse(popup().isShowing());
    // Neither cancel nor hide sends anything, so no textEntered line appears anywhere in the game
    // log.
    assertFalse(String.join("\n", game()).contains("textEntered"));
  }
}
