/*
 * Registers a JCA provider named "AndroidKeyStore" whose three services share one static map from
 * alias to key. The two generators put each key they make into that map under the alias of their
 * KeyGenParameterSpec, and every Store instance reads and deletes entries in the same map. Call
 * install before asking the JCA for these services. Each generator must be initialized with a
 * KeyGenParameterSpec before it generates anything.
 */
package com.ixdaren.mobileehr.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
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

/**
 * The "AndroidKeyStore" security provider a device has and Robolectric lacks: an EC key pair
 * generator and an AES key generator taking a KeyGenParameterSpec, and a key store of the private
 * and secret keys they made, kept in memory under their aliases. The keys are plain JDK keys;
 * nothing is tied to the user's authentication.
 */
public final class AndroidKeyStoreProvider extends Provider {

    /**
     * Used both as the provider name and as the KeyStore type, so
     * KeyStore.getInstance("AndroidKeyStore") resolves to Store.
     */
    public static final String NAME = "AndroidKeyStore";

    /**
     * Static, so keys outlive any one Store or generator instance and stay until install clears
     * them or an entry is deleted.
     */
    private static final Map<String, Key> _keys = new ConcurrentHashMap<>();

    /**
     * Private, so instances come only from install.
     */
    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "host stand-in of the Android KeyStore");
        // newInstance is overridden so the JCA gets an object built here rather than one created
        // from the class name.
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        // Only the "EC" algorithm is offered for key pairs.
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
        // Only "AES" is offered for secret keys.
        putService(new Service(this, "KeyGenerator", "AES", SecretKeyGenerator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new SecretKeyGenerator();
            }
        });
    }

    /** Installs the provider once per JVM, with no keys. */
    public static void install() {
        // Cleared on every call, even when the provider is already registered, so keys from an
        // earlier test are gone.
        _keys.clear();
        // Security.addProvider puts the provider last in preference order, so lookups that name no
        // provider still find the JDK's implementations first.
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    /**
     * Lets a test check an alias directly, without loading a KeyStore.
     */
    public static boolean hasKey(String alias) {
        return _keys.containsKey(alias);
    }

    static final class Generator extends KeyPairGeneratorSpi {
        /**
         * Stays null until initialize receives a KeyGenParameterSpec.
         */
        private KeyGenParameterSpec _spec;

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            _spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                // The curve comes from the spec's own algorithm parameters.
                generator.initialize(_spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                // Only the private key is kept, so engineGetKey returns a PrivateKey and the
                // public half exists only in the returned pair.
                _keys.put(_spec.getKeystoreAlias(), pair.getPrivate());
                return pair;
            } catch (Exception e) {
                // Also wraps the NullPointerException thrown when generateKeyPair runs before
                // initialize.
                throw new IllegalStateException(e);
            }
        }
    }

    static final class SecretKeyGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec _spec;

        @Override
        protected void engineInit(SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("needs a KeyGenParameterSpec");
            _spec = (KeyGenParameterSpec) params;
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            try {
                KeyGenerator generator = KeyGenerator.getInstance("AES");
                // Always 256 bits; the spec's key size is not consulted.
                generator.init(256);
                SecretKey key = generator.generateKey();
                // Shares the map with Generator, so reusing an alias replaces the earlier key of
                // either kind.
                _keys.put(_spec.getKeystoreAlias(), key);
                return key;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Returns null when the alias has no key.
            return _keys.get(alias);
        }

        /**
         * No certificates are kept, so the chain, certificate and creation-date queries all answer
         * null.
         */
        @Override
        public Certificate[] engineGetCertificateChain(String alias) { return null; }

        @Override
        public Certificate engineGetCertificate(String alias) { return null; }

        @Override
        public Date engineGetCreationDate(String alias) { return null; }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Entries come only from the two generators.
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

        /**
         * Removes the entry from the shared map, so hasKey then returns false.
         */
        @Override
        public void engineDeleteEntry(String alias) { _keys.remove(alias); }

        /**
         * Enumerates the ConcurrentHashMap's live key view.
         */
        @Override
        public Enumeration<String> engineAliases() { return Collections.enumeration(_keys.keySet()); }

        @Override
        public boolean engineContainsAlias(String alias) { return _keys.containsKey(alias); }

        @Override
        public int engineSize() { return _keys.size(); }

        /**
         * Every entry in the map is a key.
         */
        @Override
        public boolean engineIsKeyEntry(String alias) { return _keys.containsKey(alias); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { return false; }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override
        public void engineStore(OutputStream stream, char[] password) { }

        /**
         * Does nothing, but KeyStore still needs load (for example load(null)) before its other
         * methods can be used.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) { }
    }
}
