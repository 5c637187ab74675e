/*
 * Tests AccountStore and AccountsPanel against the running activity, using the real store so every
 * check reads back what save wrote. Panel tests save accounts, then advance 200 ms so the scene
 * watcher's poll shows the panel. They drive it by tapping or long-pressing rows and answer the
 * confirmation dialog through ShadowAlertDialog. Offer tests call GkzActivity.offerSaveAccount and
 * check whether a dialog appears and what the store holds afterwards.
 */
package com.evdenor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 10 and 11: the saved-accounts panel and the offer to save, on the real AccountStore. */
public class AccountsTest extends ActivityTestBase {

  private AccountStore store() {
    // Returns a new AccountStore on every call, so each check reads what was persisted rather than
    // one instance's memory.
    return new AccountStore(activity);
  }

  private ViewGroup names(AccountsPanel panel) {
    // panel > LinearLayout > [title, hint, ScrollView > names]
    ViewGroup inner = (ViewGroup) panel.getChildAt(0);
    // Child 2 of the inner layout is the ScrollView, and its only child holds one row per account;
    // changing the panel's build order breaks this path.
    return (ViewGroup) ((ViewGroup) inner.getChildAt(2)).getChildAt(0);
  }

  @Test
  public void panelListsAccountsAndATapLogsIn() {
    AccountsPanel panel = find(AccountsPanel.class);
    assertFalse(panel.isShowing());
    store().save("ana", "clave uno");
    store().save("bob", "dos");
    // Saving alone does not show the panel; the poll 200 ms later does.
    advance(200);
    assertTrue(panel.isShowing());
    assertEquals(2, names(panel).getChildCount());
    assertEquals("bob", ((TextView) names(panel).getChildAt(1)).getText().toString());

    tap(names(panel).getChildAt(0));
    assertFalse(panel.isShowing());
    // The last game call carries the name and password separated by a space, and the password
    // keeps its own space.
    assertEquals("quickLogin ana clave uno", game().get(game().size() - 1));
    // Still on the login screen: the next poll shows the panel again; in game it stays hidden.
    advance(200);
    assertTrue(panel.isShowing());
    ShadowGkzActivity.loginScreen = false;
    advance(200);
    assertFalse(panel.isShowing());
  }

  @Test
  public void longPressAsksThenRemovesAndTheLastRemovalHidesThePanel() {
    AccountsPanel panel = find(AccountsPanel.class);
    store().save("ana", "uno");
    store().save("bob", "dos");
    advance(200);

    names(panel).getChildAt(0).performLongClick();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // idle runs the work posted by the dialog button before the store and the rows are checked.
    idle();
    assertFalse(store().hasName("ana"));
    assertEquals(1, names(panel).getChildCount());
    assertTrue(panel.isShowing());

    names(panel).getChildAt(0).performLongClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertTrue(store().hasName("bob"));

    names(panel).getChildAt(0).performLongClick();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(store().all().isEmpty());
    // The last removal hides the panel at once, without waiting for a poll.
    assertFalse(panel.isShowing());
  }

  @Test
  public void offerToSaveAsksForANewNameAndSavesOnGuardar() {
    GkzActivity.offerSaveAccount("ana", "uno");
    idle();
    AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(ask.isShowing());
    ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    assertTrue(store().has("ana", "uno"));
  }

  @Test
  public void offerToSaveUpdatesKnownNamesSilentlyAndSkipsExactMatchesAndAFullStore() {
    store().save("ana", "uno");
    GkzActivity.offerSaveAccount("ana", "uno");
    idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    GkzActivity.offerSaveAccount("ana", "nueva");
    idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertTrue(store().has("ana", "nueva"));

    // Starts at 1 because "ana" already fills one slot, so the loop brings the store to exactly
    // MAX_ACCOUNTS.
    for (int i = 1; i < AccountStore.MAX_ACCOUNTS; i++) {
      assertTrue(store().save("user" + i, "pw"));
    }
    GkzActivity.offerSaveAccount("otro", "pw");
    idle();
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(store().hasName("otro"));
  }

  @Test
  public void storeRefusesBadNamesAndPasswordsButKeepsSpacesInPasswords() {
    AccountStore store = store();
    // Refused: names with a space or tab, a password with a tab, an 11-character name, a
    // 21-character password and empty values. A 10-character name is accepted further down.
    assertFalse(store.save("ana maria", "pw"));
    assertFalse(store.save("ana\tb", "pw"));
    assertFalse(store.save("ana", "p\tw"));
    assertFalse(store.save("abcdefghijk", "pw"));
    assertFalse(store.save("ana", "123456789012345678901"));
    assertFalse(store.save("", "pw"));
    assertFalse(store.save("ana", ""));
    assertTrue(store.all().isEmpty());
    assertTrue(store.save("abcdefghij", "clave con espacio"));
    assertTrue(store.has("abcdefghij", "clave con espacio"));
  }

  @Test
  public void storeCapRefusesNewNamesButUpdatesKnownOnes() {
    AccountStore store = store();
    for (int i = 0; i < AccountStore.MAX_ACCOUNTS; i++) {
      assertTrue(store.save("user" + i, "pw"));
    }
    assertFalse(store.save("otro", "pw"));
    assertTrue(store.save("user3", "nueva"));
    assertTrue(store.has("user3", "nueva"));
    assertEquals(AccountStore.MAX_ACCOUNTS, store.all().size());
  }

  @Test
  public void storedValueIsSealedAndACorruptedOneReadsAsNoAccounts() {
    store().save("ana", "secreta");
    String stored = activity.getSharedPreferences("cuentas", Context.MODE_PRIVATE)
        .getString("datos", null);
    // Checks both the raw value and its Base64 decoding, so the password is stored neither as
    // plain text nor as plain Base64.
    assertFalse(new String(android.util.Base64.decode(stored, 0)).contains("secreta"));
    assertFalse(stored.contains("secreta"));

    char[] broken = stored.toCharArray();
    // Flips one middle character, writing B over an A and A over anything else, so the value
    // always changes. Reading it back must then yield no accounts rather than an exception.
    broken[broken.length / 2] = broken[broken.length / 2] == 'A' ? 'B' : 'A';
    activity.getSharedPreferences("cuentas", Context.MODE_PRIVATE).edit()
        .putString("datos", new String(broken)).commit();
    assertTrue(store().all().isEmpty());
  }
}
