/*
 * Keeps this device's TLS identity and the public-key pins of paired peers. deviceId stores a
 * random lowercase UUID in private shared preferences. localIdentity loads or creates an EC
 * signing key in the Android key store and builds a TLS 1.2 SSLContext, replacing the key if it
 * cannot sign raw ECDSA. Peers are identified by the SHA-256 of their uncompressed public point.
 * Pins are stored per device id as Base64, and pairingCode turns two such hashes into a six-digit
 * code that both sides compute identically.
 */
package app.torlerio.remote.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

final class IdentityStore {
  private static final String PREFS = "torlerio_remote_identity";
  private static final String DEVICE_ID = "device_id";
  private static final String PAIR_PREFIX = "paired_";
  private static final String KEY_ALIAS =
      "torlerio-remote-android-p256-v2";

  /**
   * Bundles the ready SSLContext with this device's own certificate and the 32-byte hash of its
   * public key, which is the value peers pin and feed into pairingCode.
   */
  record LocalIdentity(SSLContext context, byte[] publicKeyHash,
                       X509Certificate certificate) {
  }

  private final SharedPreferences preferences;

  IdentityStore(Context context) {
    preferences = context.getApplicationContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  synchronized String deviceId() {
    String stored = preferences.getString(DEVICE_ID, null);
    if (stored != null) {
      try {
        // Parsing and re-rendering normalises the stored text; an unparsable value falls through
        // and is overwritten by a new id.
        return UUID.fromString(stored).toString().toLowerCase(Locale.ROOT);
      } catch (IllegalArgumentException ignored) {}
    }
    String generated = UUID.randomUUID().toString().toLowerCase(Locale.ROOT);
    // apply writes asynchronously, but the synchronized method means a second caller on this
    // instance reads the cached new value rather than generating another id.
    preferences.edit().putString(DEVICE_ID, generated).apply();
    return generated;
  }

  synchronized LocalIdentity localIdentity() throws Exception {
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    // The Android key store takes no input stream or password, so null loads it.
    keyStore.load(null);
    if (!keyStore.containsAlias(KEY_ALIAS)) createKeyPair();
    PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
    Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
    // A key that cannot sign with NONEwithECDSA is deleted and regenerated with createKeyPair's
    // digest list, which includes DIGEST_NONE.
    if (privateKey != null && !supportsTlsRawEcdsa(privateKey)) {
      keyStore.deleteEntry(KEY_ALIAS);
      createKeyPair();
      privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
      certificate = keyStore.getCertificate(KEY_ALIAS);
    }
    if (privateKey == null || !(certificate instanceof X509Certificate)) {
      throw new IllegalStateException("Unable to read the Android TLS device identity.");
    }

    KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(
        KeyManagerFactory.getDefaultAlgorithm());
    // A null password is accepted here because Android key store entries are not
    // password-protected.
    keyManagers.init(keyStore, null);
    SSLContext context = SSLContext.getInstance("TLSv1.2");
    context.init(keyManagers.getKeyManagers(), new TrustManager[] {
        new PairingTrustManager()
    }, new SecureRandom());
    return new LocalIdentity(
        context, publicKeyHash(certificate.getPublicKey()),
        (X509Certificate) certificate);
  }

  /**
   * Returns null when there is no pin, when the Base64 is malformed, or when it does not decode to
   * exactly 32 bytes. The id is lowercased the same way as in storePin, so lookups ignore case.
   */
  synchronized byte[] pinnedHash(String deviceId) {
    String stored = preferences.getString(PAIR_PREFIX +
        deviceId.toLowerCase(Locale.ROOT), null);
    if (stored == null) return null;
    try {
      byte[] decoded = Base64.decode(stored, Base64.NO_WRAP);
      return decoded.length == 32 ? decoded : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  synchronized void storePin(String deviceId, byte[] publicKeyHash) {
    if (publicKeyHash.length != 32) {
      throw new IllegalArgumentException("Public-key hash must be 32 bytes");
    }
    preferences.edit()
        .putString(PAIR_PREFIX + deviceId.toLowerCase(Locale.ROOT),
            Base64.encodeToString(publicKeyHash, Base64.NO_WRAP))
        .apply();
  }

  /**
   * The key store self-signs the certificate. Validity starts one day before now and lasts about
   * twenty years. The serial is a random non-negative 128-bit number plus one, so it is always at
   * least 1.
   */
  private void createKeyPair() throws Exception {
    long now = System.currentTimeMillis();
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
        KEY_ALIAS, KeyProperties.PURPOSE_SIGN |
                   KeyProperties.PURPOSE_VERIFY)
        .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
        .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
        .setCertificateSubject(new X500Principal(
            "CN=TorleRio Remote Android Device"))
        .setCertificateSerialNumber(new BigInteger(128, new SecureRandom()).abs()
            .add(BigInteger.ONE))
        .setCertificateNotBefore(new Date(now - 24L * 60L * 60L * 1000L))
        .setCertificateNotAfter(new Date(now + 20L * 365L * 24L * 60L *
                                             60L * 1000L))
        .build();
    KeyPairGenerator generator = KeyPairGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
    generator.initialize(spec);
    generator.generateKeyPair();
  }

  private static boolean supportsTlsRawEcdsa(PrivateKey privateKey) {
    try {
      Signature signature = Signature.getInstance("NONEwithECDSA");
      signature.initSign(privateKey);
      // Signs a zero-filled 32-byte buffer only as a probe; any exception means the key is
      // unusable.
      signature.update(new byte[32]);
      return signature.sign().length > 0;
    } catch (Exception ignored) {
      return false;
    }
  }

  static byte[] publicKeyHash(PublicKey publicKey) throws Exception {
    if (!(publicKey instanceof ECPublicKey)) {
      throw new IllegalArgumentException(
          "TorleRio Remote requires a P-256 peer identity");
    }
    ECPublicKey key = (ECPublicKey) publicKey;
    // Builds the uncompressed point encoding 0x04 || X || Y, with each coordinate as 32 big-endian
    // bytes, giving 65 bytes in total.
    byte[] raw = new byte[65];
    raw[0] = 4;
    writeCoordinate(key.getW().getAffineX(), raw, 1);
    writeCoordinate(key.getW().getAffineY(), raw, 33);
    return MessageDigest.getInstance("SHA-256").digest(raw);
  }

  static String pairingCode(byte[] localHash, byte[] remoteHash) throws Exception {
    if (localHash.length != 32 || remoteHash.length != 32) {
      throw new IllegalArgumentException("Pairing hashes must contain 32 bytes");
    }
    // Sort the hashes so both peers derive the same code.
    byte[] first = compareUnsigned(localHash, remoteHash) <= 0 ? localHash : remoteHash;
    // Equal hashes leave first as localHash and second as remoteHash, which have the same content,
    // so the result is unchanged.
    byte[] second = first == localHash ? remoteHash : localHash;
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    digest.update("TorleRio Remote Pairing v1".getBytes(StandardCharsets.UTF_8));
    digest.update(first);
    // Uses the first four digest bytes as an unsigned big-endian value from 0 to 4294967295. For
    // example, 4294967295 % 1000000 gives "967295", and 42 is zero-padded to "000042".
    long value = Integer.toUnsignedLong(ByteBuffer.wrap(digest.digest(second))
        .order(ByteOrder.BIG_ENDIAN).getInt());
    return String.format(Locale.US, "%06d", value % 1_000_000L);
  }

  private static void writeCoordinate(BigInteger value, byte[] output,
                                      int offset) {
    byte[] encoded = value.toByteArray();
    // toByteArray can add a leading zero sign byte, giving 33 bytes, which this drops (source 1,
    // count 32). A 31-byte value is copied to offset+1, leaving one leading zero byte in the
    // output.
    int source = encoded.length > 32 ? encoded.length - 32 : 0;
    int count = Math.min(encoded.length, 32);
    System.arraycopy(encoded, source, output, offset + 32 - count, count);
  }

  private static int compareUnsigned(byte[] left, byte[] right) {
    for (int i = 0; i < Math.min(left.length, right.length); i++) {
      // Masking with 0xff compares the bytes unsigned, so 0x80 sorts after 0x7f.
      int delta = (left[i] & 0xff) - (right[i] & 0xff);
      if (delta != 0) return delta;
    }
    return left.length - right.length;
  }

  private static final class PairingTrustManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      validatePairingCertificate(chain);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException {
      validatePairingCertificate(chain);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      // An empty array names no certificate authorities to the peer.
      return new X509Certificate[0];
    }

    private static void validatePairingCertificate(X509Certificate[] chain)
        throws CertificateException {
      if (chain == null || chain.length == 0) {
        throw new CertificateException(
            "TorleRio Remote requires a P-256 device certificate");
      }
      PublicKey key = chain[0].getPublicKey();
      // Only the field size of the first certificate's curve is checked. The rest of the chain and
      // any issuer signature are not examined.
      if (!(key instanceof ECPublicKey) ||
          ((ECPublicKey) key).getParams().getCurve().getField()
              .getFieldSize() != 256) {
        throw new CertificateException(
            "TorleRio Remote requires a P-256 device certificate");
      }
      // Throws if the current time is outside the certificate's notBefore/notAfter range.
      chain[0].checkValidity();
    }
  }
}
