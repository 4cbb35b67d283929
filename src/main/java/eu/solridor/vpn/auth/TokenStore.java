/*
 * Persists the session in SharedPreferences: the access and refresh tokens as Base64 AES-GCM
 * ciphertext from a Sealer, and the contact, region and country as plain strings. Every public
 * method is synchronized and writes with commit, so values are on disk before the call returns.
 * Any failure to seal or open the tokens wipes the session keys, so callers only ever see a full
 * token pair or no login at all. clear leaves region and country in place, so they outlive a
 * logout.
 */
package eu.solridor.vpn.auth;

import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Хранит в {@link SharedPreferences} пару токенов, контакт, регион и страну.
 * Токены сохраняются только в зашифрованном виде, контакт — открытым текстом.
 * Шифрование спрятано за {@link Sealer}.
 */
public final class TokenStore {

    private static final String ACCESS = "access";
    private static final String REFRESH = "refresh";
    private static final String CONTACT = "contact";

    private final SharedPreferences prefs;
    private final Sealer sealer;

    public TokenStore(SharedPreferences prefs, Sealer sealer) {
        this.prefs = prefs;
        this.sealer = sealer;
    }

    /**
     * Both tokens are sealed while the editor is being built, before anything is written. If
     * sealing fails, no new token is stored and the session is cleared instead.
     */
    public synchronized void save(AuthApi.Tokens tokens, String contact) {
        try {
            SharedPreferences.Editor e = prefs.edit()
                    .putString(ACCESS, sealer.seal(tokens.access))
                    .putString(REFRESH, sealer.seal(tokens.refresh));
            // A null contact keeps the contact saved earlier, which is how a token refresh updates
            // only the tokens.
            if (contact != null) {
                e.putString(CONTACT, contact);
            }
            e.commit();
        } catch (GeneralSecurityException e) {
            clear();
        }
    }

    /** Загруженная пара токенов, или {@code null}, если входа нет или он пропал. */
    public synchronized AuthApi.Tokens load() {
        String access = prefs.getString(ACCESS, null);
        String refresh = prefs.getString(REFRESH, null);
        // If either key is missing, the store counts as logged out rather than returning half a
        // pair.
        if (access == null || refresh == null) {
            return null;
        }
        try {
            return new AuthApi.Tokens(sealer.open(access), sealer.open(refresh));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            clear();
            return null;
        }
    }

    public synchronized String contact() {
        return prefs.getString(CONTACT, null);
    }

    public synchronized void clear() {
        // Only the session keys are removed. Region and country stay for the next sign-in.
        prefs.edit().remove(ACCESS).remove(REFRESH).remove(CONTACT).commit();
    }

    // ---- регион и страна пользователя ----

    private static final String REGION = "region";
    private static final String COUNTRY = "country";

    public synchronized String region() {
        return prefs.getString(REGION, null);
    }

    public synchronized void setRegion(String region) {
        prefs.edit().putString(REGION, region).commit();
    }

    public synchronized String country() {
        return prefs.getString(COUNTRY, null);
    }

    /** Назначить страну вместе с регионом сервера. */
    public synchronized void setCountry(String country) {
        // Country and region are written in one commit, so "UA" stores region "world" together
        // with the country.
        prefs.edit().putString(COUNTRY, country)
                .putString(REGION, Countries.regionFor(country)).commit();
    }

    /** Шифрует куски токена, чтобы на диске они лежали не открытым текстом. */
    public interface Sealer {
        String seal(String plain) throws GeneralSecurityException;

        /**
         * @throws IllegalArgumentException формат Base64 испорчен
         * @throws GeneralSecurityException данные не расшифровались
         */
        String open(String sealed) throws GeneralSecurityException;
    }

    /** Шифровальщик на Android Keystore (AES-GCM). */
    public static final class KeystoreSealer implements Sealer {
        private static final String ALIAS = "sehor_vpn_tokens";

        @Override
        public String seal(String plain) throws GeneralSecurityException {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            // The cipher creates a fresh IV on each seal. The stored bytes are the IV followed by
            // the ciphertext with its GCM tag appended, so open can split them without a separate
            // length field.
            byte[] iv = cipher.getIV();
            byte[] ct = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] packed = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, packed, 0, iv.length);
            System.arraycopy(ct, 0, packed, iv.length, ct.length);
            return Base64.encodeToString(packed, Base64.NO_WRAP);
        }

        @Override
        public String open(String sealed) throws GeneralSecurityException {
            byte[] packed = Base64.decode(sealed, Base64.NO_WRAP);
            // The check guarantees 12 IV bytes and at least one byte after them. Input that is
            // still shorter than the 16-byte tag fails later in doFinal, also as a
            // GeneralSecurityException.
            if (packed.length < 12 + 1) {
                throw new GeneralSecurityException("sealed value too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes and the tag length is 128 bits. This assumes
            // seal produced a 12-byte IV.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    key(),
                    new GCMParameterSpec(128, packed, 0, 12));
            byte[] plain = cipher.doFinal(packed, 12, packed.length - 12);
            return new String(plain, StandardCharsets.UTF_8);
        }

        /**
         * Reuses the key under ALIAS or, on first use, generates a 256-bit AES key for GCM with no
         * padding. IOException from loading the Keystore is wrapped, so callers only handle
         * GeneralSecurityException.
         */
        private static SecretKey key() throws GeneralSecurityException {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                KeyStore.Entry entry = ks.getEntry(ALIAS, null);
                if (entry instanceof KeyStore.SecretKeyEntry) {
                    return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
                }
                KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
                gen.init(new KeyGenParameterSpec.Builder(ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setKeySize(256)
                        .build());
                return gen.generateKey();
            } catch (IOException e) {
                throw new GeneralSecurityException(e);
            }
        }
    }
}
