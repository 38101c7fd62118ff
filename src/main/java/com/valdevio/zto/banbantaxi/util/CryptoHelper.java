/*
 * Keeps one RSA key pair in the Android keystore under a fixed alias and uses it to turn strings
 * into Base64 RSA ciphertext and back. Constructing an instance opens the keystore, reads its
 * aliases and generates the pair if the alias is missing. encrypt uses the public key from the
 * pair's certificate and decrypt uses the private key, both in PKCS#1 mode. The keystore and
 * context are static and reassigned by every construction, and getInstance caches one shared
 * instance. Failures are printed and reported to callers as null.
 */
package com.valdevio.zto.banbantaxi.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * RSA 암호화/복호화 헬퍼 클래스
 */
public class CryptoHelper {
    /**
     * Shared by all instances and set only in the constructor; if obtaining it fails, it stays
     * null and encrypt and decrypt fall into their catch blocks and return null.
     */
    private static KeyStore keyStore;
    /**
     * Refilled by loadAliases; refreshed again after key creation so it includes a newly generated
     * alias.
     */
    private ArrayList<String> aliases;
    private static CryptoHelper instance;
    /**
     * Needed by createKeyIfAbsent, which builds the key spec from it.
     */
    private static Context appContext;

    public CryptoHelper(Context context) {
        appContext = context;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            // The keystore must be loaded before any alias or entry lookup; the Android keystore
            // takes no input stream, hence null.
            keyStore.load(null);
            loadAliases();

            // Runs on every construction but generates a pair only the first time, while the alias
            // is absent.
            createKeyIfAbsent("com.valdevio.zto.banbantaxi.keystore.alias");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String decrypt(String encryptedText) {
        try {
            // A null protection parameter is passed; the cast assumes the alias holds a
            // private-key entry, which is how createKeyIfAbsent creates it.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.valdevio.zto.banbantaxi.keystore.alias", null);
            PrivateKey privateKey = privateKeyEntry.getPrivateKey();
            // With PKCS#1 padding one RSA block holds at most the key size in bytes minus 11, so a
            // 2048-bit key takes at most 245 bytes of UTF-8 plaintext.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);

            // Base64.DEFAULT decoding accepts the line breaks that encrypt's Base64.DEFAULT output
            // contains.
            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT)), cipher);

            ArrayList<Byte> values = new ArrayList<>();
            int byteValue;
            // The cipher only yields plaintext once the whole block has been read, so bytes are
            // collected one by one until end of stream.
            while((byteValue = cipherInputStream.read()) != -1) {
                values.add((byte) byteValue);
            }

            // Unboxes the collected bytes into a primitive array for the String constructor.
            byte[] bytes = new byte[values.size()];
            for(int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public String encrypt(String plainText) {
        try {
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry("com.valdevio.zto.banbantaxi.keystore.alias", null);
            // The public key comes from the self-signed certificate generated together with the
            // pair.
            PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
            cipherOutputStream.write(plainText.getBytes("UTF-8"));
            // Closing runs the final cipher step; without it the output stream would hold no
            // ciphertext.
            cipherOutputStream.close();

            // Base64.DEFAULT wraps lines and appends a newline, which decrypt tolerates.
            return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Lazily creates the single shared instance under the class lock; later calls ignore their
     * context argument. The application context is used so no activity is held.
     */
    public static synchronized CryptoHelper getInstance(Context context) {
        if (instance == null) {
            instance = new CryptoHelper(context.getApplicationContext());
        }

        return instance;
    }

    private void createKeyIfAbsent(String alias) {
        try {
            if (!keyStore.containsAlias(alias)) {
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                // The generated certificate is valid from now until one year later.
                end.add(Calendar.YEAR, 1);
                KeyPairGenerator kpg;
                // The subject and serial number are both derived from the alias, so the same alias
                // always produces the same values.
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(appContext)
                        .setAlias(alias)
                        .setSubject(new X500Principal(String.format("CN=%s", alias)))
                        .setSerialNumber(BigInteger.valueOf(Math.abs(alias.hashCode())))
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpg.initialize(spec);
                kpg.generateKeyPair();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Refreshes the list even when generation threw, so it reflects whatever the keystore now
        // contains.
        loadAliases();
    }

    private void loadAliases() {
        // The first call creates the list and later calls clear it, so repeated loads do not
        // duplicate entries.
        if (aliases == null) {
            aliases = new ArrayList<>();
        } else {
            aliases.clear();
        }

        try {
            Enumeration enumeration = keyStore.aliases();

            while(enumeration.hasMoreElements()) {
                aliases.add((String) enumeration.nextElement());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
