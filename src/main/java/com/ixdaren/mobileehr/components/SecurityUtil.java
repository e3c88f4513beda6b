package com.ixdaren.mobileehr.components;

import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.ixdaren.mobileehr.app.App;
import com.ixdaren.mobileehr.common.MWLogSubType;
import com.ixdaren.mobileehr.dataaccess.DataLayerHelper;
import com.ixdaren.mobileehr.utilities.LogUtil;
import com.ixdaren.mobileehr.utilities.PopupManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Fingerprint login support. A key pair whose private key can only be used after the user touches
 * the fingerprint sensor is kept in the Android KeyStore under the login association key; a
 * Signature initialised with that key is what FingerprintManager unlocks.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public final class SecurityUtil {

    private static final String TAG = LogUtil.makeTag(SecurityUtil.class);
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String SECRET_KEY_NAME_SUFFIX = "_SecretKey";
    private static final int GCM_TAG_LENGTH_IN_BITS = 128;

    /**
     * Creates (or replaces) the key pair stored under keyName.
     */
    public static void generateKeyPairAndSaveInKeyStore(String keyName)
            throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        LogUtil.logInformation(TAG, "generateKeyPairAndSaveInKeyStore(): keyName=" + keyName);

        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEY_STORE);
        keyPairGenerator.initialize(new KeyGenParameterSpec.Builder(keyName, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                // The private key is usable only right after a fingerprint is recognized.
                .setUserAuthenticationRequired(true)
                .build());
        keyPairGenerator.generateKeyPair();
    }

    /**
     * Returns a Signature ready to sign with the private key stored under keyName, or null when
     * there is no such key or it cannot be used.
     */
    public static Signature initSignature(String keyName) {
        try {
            KeyStore keyStore = loadKeyStore();
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyName, null);
            if (privateKey == null) {
                LogUtil.logWarning(TAG, "initSignature(): Warning - no key in the KeyStore for keyName=" + keyName);
                return null;
            }

            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(privateKey);
            return signature;
        } catch (KeyPermanentlyInvalidatedException e) {
            // A fingerprint was added or all were removed since the key was made, so the key can
            // never be unlocked again. The stored association is dropped so that the user is
            // asked again at the next login.
            LogUtil.logWarning(TAG, "initSignature(): Warning - key permanently invalidated for keyName=" + keyName + " - clearing the fingerprint login association");
            try {
                DataLayerHelper.clearFingerprintLoginPreference();
            } catch (Exception ex) {
                LogUtil.logException(TAG, "initSignature(): Error clearing fingerprint login association - " + ex.getMessage(), ex);
            }
            return null;
        } catch (Exception e) {
            LogUtil.logException(TAG, "initSignature(): Error initializing Signature for keyName=" + keyName + " - " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Encrypts text with a new AES key stored in the KeyStore beside keyName, so that a secret
     * such as a password is not kept in plain text. Returns Base64 of the IV and the cipher text.
     */
    public static String encrypt(String keyName, String text) throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(keyName + SECRET_KEY_NAME_SUFFIX, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, keyGenerator.generateKey());
        byte[] iv = cipher.getIV();
        byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(ByteBuffer.allocate(1 + iv.length + cipherText.length)
                .put((byte) iv.length).put(iv).put(cipherText).array(), Base64.NO_WRAP);
    }

    /**
     * Decrypts what encrypt returned for the same keyName.
     */
    public static String decrypt(String keyName, String encryptedText) throws GeneralSecurityException, IOException {
        SecretKey key = (SecretKey) loadKeyStore().getKey(keyName + SECRET_KEY_NAME_SUFFIX, null);
        ByteBuffer bytes = ByteBuffer.wrap(Base64.decode(encryptedText, Base64.NO_WRAP));
        byte[] iv = new byte[bytes.get()];
        bytes.get(iv);
        Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH_IN_BITS, iv));
        return new String(cipher.doFinal(bytes.array(), bytes.position(), bytes.remaining()), StandardCharsets.UTF_8);
    }

    public static void deleteFromKeyStore(String keyName)
            throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        LogUtil.logInformation(TAG, "deleteFromKeyStore(): keyName=" + keyName);
        KeyStore keyStore = loadKeyStore();
        if (keyStore.containsAlias(keyName))
            keyStore.deleteEntry(keyName);
    }

    private static KeyStore loadKeyStore()
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        return keyStore;
    }

    /**
     * The callback for one fingerprint request. On success it runs onSuccess and then
     * runAfterUserPrompts; an error other than a cancel by the app runs runAfterUserPrompts too.
     * runAfterUserPrompts (null when nothing follows) runs at most once. When it is given, the
     * "touch the sensor" popup the caller shows is dismissed once the request ends.
     */
    public static FingerprintManager.AuthenticationCallback makeAuthenticationCallback(
            final String actionName, final AppCompatActivity activity, final Callable<Void> onSuccess,
            final Runnable runAfterUserPrompts, final FingerprintManager fingerprintManager,
            final CancellationSignal canceler) {

        return new FingerprintManager.AuthenticationCallback() {

            private boolean _hasRunAfterUserPrompts = false;

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                LogUtil.logInformation(MWLogSubType.Activity, TAG, "onAuthenticationSucceeded(): Fingerprint recognized for action '" + actionName + "'");
                releaseCallback();

                // A success that arrives after the caller canceled the request (e.g. the activity
                // was paused) is not acted on.
                if (canceler != null && canceler.isCanceled()) {
                    LogUtil.logWarning(TAG, "onAuthenticationSucceeded(): Warning - request for action '" + actionName + "' was already canceled - ignored");
                    return;
                }

                dismissTouchSensorPopup();
                try {
                    onSuccess.call();
                } catch (Exception e) {
                    LogUtil.logException(TAG, "onAuthenticationSucceeded(): Error performing action '" + actionName + "' - " + e.getMessage(), e);
                }
                runAfterUserPromptsOnce();
            }

            @Override
            public void onAuthenticationFailed() {
                // The finger was not recognized; the sensor keeps listening.
                LogUtil.logInformation(TAG, "onAuthenticationFailed(): Fingerprint not recognized for action '" + actionName + "'");
                showToast("Fingerprint not recognized.  Please try again.");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                LogUtil.logInformation(TAG, "onAuthenticationHelp(): helpCode=" + helpCode + ", helpString='" + helpString + "' for action '" + actionName + "'");
                if (helpString != null)
                    showToast(helpString.toString());
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                releaseCallback();

                // A cancel comes from the app itself (onPause, the clear button, a new request),
                // which carries on by its own means.
                if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                    LogUtil.logInformation(TAG, "onAuthenticationError(): Request for action '" + actionName + "' canceled");
                    return;
                }

                LogUtil.logError(TAG, "onAuthenticationError(): Error - errorCode=" + errorCode + ", errString='" + errString + "' for action '" + actionName + "'");
                if (errString != null)
                    showToast(errString.toString());
                dismissTouchSensorPopup();
                runAfterUserPromptsOnce();
            }

            private void runAfterUserPromptsOnce() {
                if (runAfterUserPrompts == null || _hasRunAfterUserPrompts)
                    return;
                _hasRunAfterUserPrompts = true;
                runAfterUserPrompts.run();
            }

            private void dismissTouchSensorPopup() {
                // Only the flow with follow-up prompts shows the popup; a programmatic dismiss
                // leaves its response unset, so its own dismiss listener does not run
                // runAfterUserPrompts again.
                if (runAfterUserPrompts != null && PopupManager.isShowing())
                    PopupManager.dismiss();
            }

            private void showToast(String message) {
                if (activity != null && !activity.isFinishing())
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }

            /**
             * FingerprintManager keeps the last callback, and with it the activity, until the
             * next request. A request with the app-wide empty callback, canceled at once, takes
             * its place.
             */
            private void releaseCallback() {
                if (fingerprintManager == null || App.EmptyAuthenticationCallback == null)
                    return;
                try {
                    CancellationSignal releaseSignal = new CancellationSignal();
                    fingerprintManager.authenticate(null, releaseSignal, 0, App.EmptyAuthenticationCallback, null);
                    releaseSignal.cancel();
                } catch (Exception e) {
                    LogUtil.logWarning(TAG, "releaseCallback(): Warning - could not release the callback for action '" + actionName + "' - " + e.getMessage());
                }
            }
        };
    }
}
