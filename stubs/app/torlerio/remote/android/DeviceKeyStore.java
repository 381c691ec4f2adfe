package app.torlerio.remote.android;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Stand-in for the device keystore: Robolectric has no "AndroidKeyStore" provider. This JCA
 * provider of that name holds a KeyStore and an "EC" KeyPairGenerator that honour
 * KeyGenParameterSpec (alias, curve, certificate subject, serial number, validity) and keep each
 * entry for the life of the process, so IdentityStore runs unchanged. The self-signed certificate
 * is built with BouncyCastle.
 */
final class DeviceKeyStore extends Provider {
    static final String NAME = "AndroidKeyStore";
    private static final Map<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private record Entry(PrivateKey key, X509Certificate certificate) {}

    private DeviceKeyStore() {
        super(NAME, "1.0", "Stand-in for the Android device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyPairGenerator.EC", Generator.class.getName());
    }

    /**
     * Registers the provider once per class loader, so a new Robolectric sandbox gets its own.
     */
    static synchronized void install() {
        Provider current = Security.getProvider(NAME);
        if (current != null && current.getClass() == DeviceKeyStore.class) return;
        if (current != null) Security.removeProvider(NAME);
        Security.addProvider(new DeviceKeyStore());
    }

    /**
     * A self-signed SHA256withECDSA certificate for the key pair.
     */
    static X509Certificate selfSigned(KeyPair pair, X500Principal subject, BigInteger serial,
            Date notBefore, Date notAfter) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                subject, serial, notBefore, notAfter, subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
    }

    public static final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException("A KeyGenParameterSpec is required.");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", "SunEC");
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                // Entries live only in this static map for the life of the process, while the
                // device keystore keeps keys across restarts; the spec's purposes and digests are
                // not applied here.
                ENTRIES.put(spec.getKeystoreAlias(), new Entry(pair.getPrivate(), selfSigned(pair,
                        spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter())));
                return pair;
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : new Certificate[] {entry.certificate()};
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            Entry entry = ENTRIES.get(alias);
            return entry == null ? null : entry.certificate().getNotBefore();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Importing a key always throws here, while the device keystore accepts imported key
            // entries.
            throw new UnsupportedOperationException("Keys are created by the key pair generator.");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("Keys are created by the key pair generator.");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate certificate) {
            // The device keystore can store trusted certificate entries; this stub refuses them.
            throw new UnsupportedOperationException("Certificates are created with their keys.");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(ENTRIES.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return ENTRIES.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ENTRIES.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Entry> entry : ENTRIES.entrySet()) {
                if (entry.getValue().certificate().equals(certificate)) return entry.getKey();
            }
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("The device keystore cannot be exported.");
        }

        /**
         * Ignores the stream and password, whereas the device keystore throws
         * IllegalArgumentException if either is non-null.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
