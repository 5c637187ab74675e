// Stand-in for the device's Android Keystore, which Robolectric has none of: a JCA provider named
// "AndroidKeyStore" with a KeyStore and an AES KeyGenerator, holding real AES keys in memory under
// their aliases, with only what AccountStore calls.
package com.evdenor.client;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

public final class AndroidKeyStoreStub extends Provider {
  private static final String NAME = "AndroidKeyStore";
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  private AndroidKeyStoreStub() {
    super(NAME, "1.0", "In-memory stand-in for the device keystore");
    put("KeyStore." + NAME, Store.class.getName());
    put("KeyGenerator.AES", Generator.class.getName());
  }

  /**
   * Installs the provider afresh, as a device has it from boot. One left by an earlier Robolectric
   * sandbox knows another KeyGenParameterSpec class, so it is replaced, and its keys go with it.
   */
  public static void install() {
    Security.removeProvider(NAME);
    KEYS.clear();
    Security.addProvider(new AndroidKeyStoreStub());
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
      SecretKey key = KEYS.get(alias);
      return key == null ? null : new KeyStore.SecretKeyEntry(key);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      // Importing a key throws here, while the real Keystore accepts keys given with
      // KeyProtection.
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }

  public static final class Generator extends KeyGeneratorSpi {
    private String alias;
    private int keySize;

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      // Only the alias and key size are read from the spec; purposes, block modes, padding and
      // user authentication, which the real Keystore enforces on each key, are ignored.
      KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
      alias = spec.getKeystoreAlias();
      keySize = spec.getKeySize();
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      try {
        KeyGenerator jdk = KeyGenerator.getInstance("AES", "SunJCE");
        jdk.init(keySize);
        // The key is a plain SunJCE key whose bytes can be read, unlike a real Keystore key, whose
        // getEncoded gives null.
        SecretKey key = jdk.generateKey();
        KEYS.put(alias, key);
        return key;
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
