/*
 * Keeps name/password pairs in a single encrypted preferences entry: every read goes through
 * all(), which decrypts and parses the whole list, and every change loads that list, edits it and
 * passes it to write(), which re-encrypts it and replaces the entry. key() fetches or creates the
 * Keystore AES key on each call, so the first write creates it. has, hasName, save and remove all
 * start from all(), so a store that fails to decrypt reads as empty and the next write overwrites
 * it.
 */
package com.evdenor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Saved accounts, kept encrypted (AES-GCM with a key held in the Android
 * Keystore) in private shared preferences, at most MAX_ACCOUNTS of them.
 */
final class AccountStore {
  /**
   * Enforced twice: parsing drops lines beyond this count, and save() rejects new names once full
   * while still allowing updates to existing names.
   */
  static final int MAX_ACCOUNTS = 10;
  private static final String PREFS = "cuentas";
  private static final String DATA = "datos";
  private static final String KEY_ALIAS = "gkz-accounts";
  /**
   * all() reads this many leading bytes as the IV, while write() prepends whatever cipher.getIV()
   * returns, so the two lengths must agree.
   */
  private static final int IV_BYTES = 12;

  static final class Account {
    final String name;
    final String password;

    Account(String name, String password) {
      this.name = name;
      this.password = password;
    }
  }

  private final SharedPreferences prefs;

  AccountStore(Context context) {
    prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  List<Account> all() {
    List<Account> out = new ArrayList<>();
    // Null means nothing has been saved yet, or write() removed the entry after the last account
    // was deleted.
    String stored = prefs.getString(DATA, null);
    if (stored == null) {
      return out;
    }
    try {
      // Blob layout is the IV followed by the ciphertext with its authentication tag appended.
      byte[] blob = Base64.decode(stored, Base64.NO_WRAP);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key(),
          new GCMParameterSpec(128, blob, 0, IV_BYTES));
      // doFinal checks the tag, so an altered blob or a replaced key throws and lands in the catch
      // below.
      byte[] plain = cipher.doFinal(blob, IV_BYTES, blob.length - IV_BYTES);
      String text = new String(plain, StandardCharsets.UTF_8);
      // Only the byte array is wiped; the decoded String still holds the text.
      Arrays.fill(plain, (byte) 0);
      for (String line : text.split("\n")) {
        int tab = line.indexOf('\t');
        // The first tab must be neither the first nor the last character, so name and password are
        // both non-empty: "ana\tpw" gives tab 3, name "ana" and password "pw", while "\tpw" is
        // skipped. isValid keeps tabs out of both fields, so the first tab is always the
        // separator.
        if (tab > 0 && tab < line.length() - 1 && out.size() < MAX_ACCOUNTS) {
          out.add(new Account(line.substring(0, tab), line.substring(tab + 1)));
        }
      }
    } catch (Exception e) {
      // Corrupted or key-invalidated store: treat as empty.
      out.clear();
    }
    return out;
  }

  /** True when exactly this account+password is already remembered. */
  boolean has(String name, String password) {
    for (Account saved : all()) {
      if (saved.name.equals(name) && saved.password.equals(password)) {
        return true;
      }
    }
    return false;
  }

  boolean hasName(String name) {
    for (Account saved : all()) {
      if (saved.name.equals(name)) {
        return true;
      }
    }
    return false;
  }

  boolean save(String name, String password) {
    // Names allow up to 10 characters without spaces; passwords allow up to 20 and may contain
    // spaces.
    if (!isValid(name, 10, false) || !isValid(password, 20, true)) {
      return false;
    }
    List<Account> all = all();
    for (int i = 0; i < all.size(); i++) {
      // A known name is replaced in place, keeping its position, and this works even when the
      // store is full.
      if (all.get(i).name.equals(name)) {
        all.set(i, new Account(name, password));
        return write(all);
      }
    }
    if (all.size() >= MAX_ACCOUNTS) {
      return false;
    }
    all.add(new Account(name, password));
    return write(all);
  }

  void remove(String name) {
    List<Account> all = all();
    // Walks backwards so that removing an entry does not shift the indices still to be visited.
    for (int i = all.size() - 1; i >= 0; i--) {
      if (all.get(i).name.equals(name)) {
        all.remove(i);
      }
    }
    write(all);
  }

  private boolean write(List<Account> all) {
    // An empty list deletes the entry instead of encrypting empty text, so all() returns through
    // its null branch.
    if (all.isEmpty()) {
      prefs.edit().remove(DATA).apply();
      return true;
    }
    StringBuilder text = new StringBuilder();
    for (Account account : all) {
      text.append(account.name).append('\t').append(account.password).append('\n');
    }
    byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // No IV is supplied, so the cipher generates a fresh one for each write.
      cipher.init(Cipher.ENCRYPT_MODE, key());
      byte[] iv = cipher.getIV();
      byte[] sealed = cipher.doFinal(plain);
      byte[] blob = new byte[iv.length + sealed.length];
      System.arraycopy(iv, 0, blob, 0, iv.length);
      System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
      // apply() updates the in-memory preferences at once, so an immediate all() sees the new
      // blob.
      prefs.edit().putString(DATA, Base64.encodeToString(blob, Base64.NO_WRAP)).apply();
      return true;
    } catch (Exception e) {
      return false;
    } finally {
      // Runs on both success and failure, wiping the plaintext bytes either way.
      Arrays.fill(plain, (byte) 0);
    }
  }

  private static SecretKey key() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Android Keystore must be loaded with a null parameter before aliases can be queried.
    keyStore.load(null);
    if (keyStore.containsAlias(KEY_ALIAS)) {
      return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
    }
    KeyGenerator generator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
    // The key is limited to GCM without padding, matching the "AES/GCM/NoPadding" transformation
    // used in all() and write().
    generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setKeySize(256)
        .build());
    return generator.generateKey();
  }

  private static boolean isValid(String value, int max, boolean spaces) {
    if (value == null || value.isEmpty() || value.length() > max) {
      return false;
    }
    // The accepted range runs from space (32) or '!' (33) up to '~' (126), so "ana maria" fails as
    // a name but passes as a password.
    int min = spaces ? 32 : 33;
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      if (c < min || c > '~') {
        return false;
      }
    }
    return true;
  }

}
