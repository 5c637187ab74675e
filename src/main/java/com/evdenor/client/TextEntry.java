/*
 * Keeps one AlertDialog around one EditText and reconfigures it on each open for plain text,
 * masked password text or digits, always with a length limit. Accepting with the positive button
 * or the keyboard's done action calls send, which hands the text and the current password flag to
 * activity.textEntered. The settings of one opening stay in effect until the next open.
 */
package com.evdenor.client;

import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

/**
 * Text entry popup the game opens (showTextEntry / showNumberEntry). Accepting it, with its button
 * or the keyboard's done action, sends the text to the game; "Cancelar" sends nothing. One popup
 * is kept and reused.
 */
class TextEntry {
  private final GkzActivity activity;
  private final EditText input;
  private final AlertDialog dialog;
  /** Whether the open popup hides what is typed; sent back with the text. */
  private boolean password;

  TextEntry(GkzActivity activity) {
    this.activity = activity;
    input = new EditText(activity);
    input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    dialog = new AlertDialog.Builder(activity)
        .setView(input)
        .setPositiveButton("Aceptar", (d, w) -> send())
        .setNegativeButton("Cancelar", null)
        .create();
    // Unlike the positive button, the done action does not close the dialog by itself, so it is
    // dismissed explicitly after sending. Other actions return false, so the keyboard handles them
    // as usual.
    input.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId != EditorInfo.IME_ACTION_DONE) {
        return false;
      }
      send();
      dialog.dismiss();
      return true;
    });
    // The keyboard comes up with the popup.
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
  }

  void show(String title, boolean password, int maxLen) {
    // Only the variation differs: password mode masks what is typed, and in both modes the length
    // filter set in open still applies.
    open(title, password, maxLen, password
        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
        : InputType.TYPE_CLASS_TEXT);
  }

  void showNumber(String title, int maxLen) {
    open(title, false, maxLen, InputType.TYPE_CLASS_NUMBER);
  }

  void hide() {
    dialog.dismiss();
  }

  private void open(String title, boolean password, int maxLen, int inputType) {
    // Stored before the dialog shows, so send() reports this opening's flag and not the previous
    // one's.
    this.password = password;
    dialog.setTitle(title);
    input.setInputType(inputType);
    // Filters hold for pasted and keyboard-committed text too, not only for typed keys.
    input.setFilters(inputType == InputType.TYPE_CLASS_NUMBER
        ? new InputFilter[]{DigitsKeyListener.getInstance(), new InputFilter.LengthFilter(maxLen)}
        : new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
    // Cleared after the filters are set, so text from the previous opening never shows and is
    // never sent again.
    input.setText("");
    dialog.show();
  }

  private void send() {
    activity.textEntered(input.getText().toString(), password);
  }
}
