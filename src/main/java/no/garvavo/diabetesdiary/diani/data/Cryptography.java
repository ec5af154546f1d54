/*
 * Keeps one key under a fixed alias in the Android keystore and uses it to turn strings into
 * Base64 ciphertext and back. On API 23 and up the keystore holds an AES key used in GCM mode.
 * There, encrypt hands the cipher's fresh IV to the app's data manager, and decrypt reads that IV
 * back, so the stored IV always belongs to the latest encrypt call. On older devices the keystore
 * holds an RSA pair instead. A random 16-byte AES key is wrapped with its public key, saved as
 * Base64 through the data manager, and unwrapped with the private key on every use. The
 * constructor creates the key if it is absent and only logs failures.
 */
package no.garvavo.diabetesdiary.diani.data;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import no.garvavo.diabetesdiary.diani.App;

import timber.log.Timber;

public class Cryptography {

    /**
     * Both key kinds live under this one alias, and initializeKey checks only for its presence,
     * not for the key's kind.
     */
    private static final String KEY_ALIAS = "cryptographyAlias";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    /**
     * Matches the GCM block mode and no-padding restriction set on the keystore key in
     * generateKey.
     */
    private static final String AES_MODE = "AES/GCM/NoPadding";
    /**
     * Older-device path, run through the "BC" provider with the unwrapped AES key; it takes no IV.
     */
    private static final String AES_MODE_2 = "AES/ECB/PKCS7Padding";
    /**
     * Used only to wrap and unwrap the 16-byte AES key on older devices.
     */
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";

    /**
     * Stays null if KeyStore.getInstance threw during construction, and then later key lookups
     * fail.
     */
    private KeyStore keyStore;
    /**
     * In-memory cache of the persisted IV; setIV updates the cache and storage together.
     */
    private byte[] iv;

    /**
     * Exceptions are logged, not rethrown, so a failed setup only shows up later as exceptions
     * from encrypt or decrypt.
     */
    public Cryptography(Context context) {
        try {
            initializeKey(context);
        } catch (Exception e) {
            Timber.e(e, "Exception in initializingKey");
        }
    }

    private void initializeKey(Context context)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException,
            NoSuchProviderException, InvalidAlgorithmParameterException {
        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android keystore is loaded with no stream or password.
        keyStore.load(null);
        // Generating only when the alias is absent keeps the same key across runs, so earlier
        // ciphertext stays decryptable.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            generateKey(context);
        }
    }

    private void generateKey(Context context)
            throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            // The key can only be used for encrypt and decrypt with GCM and no padding, which is
            // why encrypt uses AES_MODE on this path.
            keyGenerator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            keyGenerator.generateKey();
        } else {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            // The self-signed certificate for the RSA pair is valid from now until 30 years ahead.
            end.add(Calendar.YEAR, 30);
            KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context)
                    .setAlias(KEY_ALIAS)
                    .setSubject(new X500Principal("CN=" + KEY_ALIAS))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            keyPairGenerator.initialize(keyPairGeneratorSpec);
            keyPairGenerator.generateKeyPair();
        }
    }

    private SecretKey getSecretKey() throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (SecretKey)keyStore.getKey(KEY_ALIAS, null);
        } else {
            // Older devices: a random AES key is stored wrapped with the keystore RSA key pair
            String encryptedKey = App.getDataManager().getEncryptedKey();
            // On first use a key is created and persisted; later calls reuse the stored wrapped
            // key.
            if (encryptedKey == null) {
                // 16 random bytes give an AES-128 key.
                byte[] key = new byte[16];
                SecureRandom secureRandom = new SecureRandom();
                secureRandom.nextBytes(key);
                // Wrapped with the keystore public key, so only the keystore private key can
                // recover it.
                encryptedKey = Base64.encodeToString(rsaEncrypt(key), Base64.DEFAULT);
                App.getDataManager().setEncryptedKey(encryptedKey);
            }

            byte[] encryptedKeyBytes = Base64.decode(encryptedKey, Base64.DEFAULT);
            // Unwrapped on every call; the plain key is not cached.
            byte[] secretKeyBytes = rsaDecrypt(encryptedKeyBytes);
            return new SecretKeySpec(secretKeyBytes, "AES");
        }
    }

    private KeyStore.PrivateKeyEntry getPrivateKeyEntry()
            throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException {
        return (KeyStore.PrivateKeyEntry)keyStore.getEntry(KEY_ALIAS, null);
    }

    /**
     * Loads lazily and returns null when nothing is stored, which decrypt checks before starting.
     */
    private byte[] getIV(){
        if(iv == null){
            iv = App.getDataManager().getInitializationVector();
        }
        return iv;
    }

    /**
     * Persisting the IV lets a later process run decrypt what this one encrypted.
     */
    private void setIV(byte [] value){
        iv = value;
        App.getDataManager().setInitializationVector(value);
    }

    public String encrypt(String plainText) throws Exception {
        Cipher cipher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cipher = Cipher.getInstance(AES_MODE);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
            // Each call lets the cipher pick a new IV and overwrites the stored one, so only the
            // latest ciphertext matches it.
            setIV(cipher.getIV());
        } else {
            cipher = Cipher.getInstance(AES_MODE_2, "BC");
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        }
        // Example: "abc" is 3 UTF-8 bytes. GCM appends a 16-byte tag, giving 19 bytes and 28
        // Base64 chars. ECB with PKCS7 pads to 16 bytes, giving 24 chars. DEFAULT adds a trailing
        // line break, and decrypt decodes with the same flag.
        return Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
    }

    public String decrypt(String encryptedText) throws Exception {
        Cipher cipher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getIV() == null) {
                throw new UnsupportedOperationException("Cannot decrypt without Initialization Vector");
            }
            cipher = Cipher.getInstance(AES_MODE);
            // The tag length in bits must match the tag the encrypt path appended, or doFinal
            // fails authentication.
            GCMParameterSpec spec = new GCMParameterSpec(128, getIV());
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), spec);
        } else {
            cipher = Cipher.getInstance(AES_MODE_2, "BC");
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
        }

        // On the GCM path doFinal checks the tag, so a different IV or altered text throws here.
        byte[] decryptedBytes = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT));
        return new String(decryptedBytes, "UTF-8");
    }

    private byte[] rsaEncrypt(byte[] secret) throws Exception{
        Cipher inputCipher = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        inputCipher.init(Cipher.ENCRYPT_MODE, getPrivateKeyEntry().getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, inputCipher);
        cipherOutputStream.write(secret);
        // Closing runs the cipher's doFinal; before close the output holds no complete ciphertext.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Reads the plaintext one byte at a time into a boxed list, then copies it into an array of
     * the exact length.
     */
    private byte[] rsaDecrypt(byte[] encrypted) throws Exception {
        Cipher output = Cipher.getInstance(RSA_MODE, "AndroidOpenSSL");
        output.init(Cipher.DECRYPT_MODE, getPrivateKeyEntry().getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        // read returns 0–255 per byte and -1 at the end, and the cast restores each signed byte.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i);
        }

        return bytes;
    }
}
