package app.zenvavan.android.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * The "client" preferences: the pairing with the bridge phone and this phone's own settings. The
 * pairing key is kept sealed under a key of the Android keystore, so a copy of the preferences
 * file alone does not carry it.
 */
public final class ClientPrefs {
    private static final String SEALED = "pairing_key_sealed";
    private static final String ALIAS = "zenvavan-client";

    /** The preferences file itself; callers read it as shared, sp or block. */
    public final SharedPreferences shared;

    public ClientPrefs(Context context) {
        shared = context.getSharedPreferences("client", Context.MODE_PRIVATE);
    }

    public SharedPreferences getSp() {
        return shared;
    }

    public SharedPreferences getBlock() {
        return shared;
    }

    /** Paired once a pairing key is stored; forget() unpairs. */
    public boolean getPaired() {
        return shared.contains(SEALED);
    }

    /** Whether the client service should run; on unless the user turned it off. */
    public boolean getEnabled() {
        return shared.getBoolean("enabled", true);
    }

    public void setEnabled(boolean enabled) {
        shared.edit().putBoolean("enabled", enabled).apply();
    }

    /** The bridge phone's name, as its hello gave it. */
    public String getPeer() {
        return shared.getString("peer", null);
    }

    /** Wi-Fi and hotspot names the bridge phone was on at its last hello. */
    public List<String> getNetworks() {
        return lines("networks");
    }

    /** The SIM slot calls go out on; null when none was chosen. */
    public Integer getPreferredSim() {
        int slot = shared.getInt("preferred_sim", -1);
        return slot < 0 ? null : slot;
    }

    /** Addresses to dial, best first. */
    public List<String> getHosts() {
        return lines("hosts");
    }

    /** Keeps the order and drops repeats and blanks, so the first mention of a host counts. */
    public void setHosts(List<String> hosts) {
        Set<String> kept = new LinkedHashSet<>();
        for (String host : hosts) {
            if (host != null && !host.trim().isEmpty()) kept.add(host.trim());
        }
        shared.edit().putString("hosts", String.join("\n", kept)).apply();
    }

    /** Raw contact ids this phone added when copying the bridge's contacts. */
    public Collection<String> getAddedContacts() {
        return shared.getStringSet("added_contacts", new LinkedHashSet<>());
    }

    public void setAddedContacts(Collection<String> ids) {
        shared.edit().putStringSet("added_contacts", new LinkedHashSet<>(ids)).apply();
    }

    /** The pairing key as the bridge's pairing code gave it; null when none is stored or it can't be opened. */
    public String getPairingKey() {
        String sealed = shared.getString(SEALED, null);
        if (sealed == null) return null;
        try {
            byte[] blob = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, blob, 0, 12));
            return new String(cipher.doFinal(blob, 12, blob.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** Seals and stores the key; null removes it. */
    public void setPairingKey(String pairingKey) {
        if (pairingKey == null) {
            shared.edit().remove(SEALED).apply();
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] iv = cipher.getIV();
            byte[] sealed = cipher.doFinal(pairingKey.getBytes(StandardCharsets.UTF_8));
            byte[] blob = Arrays.copyOf(iv, iv.length + sealed.length);
            System.arraycopy(sealed, 0, blob, iv.length, sealed.length);
            shared.edit().putString(SEALED, Base64.encodeToString(blob, Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            throw new IllegalStateException("the keystore refused to seal the pairing key", e);
        }
    }

    /** Drops the pairing: key, peer, hosts and networks. Settings of this phone stay. */
    public void forget() {
        shared.edit().remove(SEALED).remove("peer").remove("hosts").remove("networks").apply();
    }

    private List<String> lines(String name) {
        String text = shared.getString(name, "");
        List<String> list = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (!line.isEmpty()) list.add(line);
        }
        return list;
    }

    /** The keystore key that seals the pairing key, made on first use. */
    private static SecretKey key() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Key key = store.getKey(ALIAS, null);
        if (key instanceof SecretKey) return (SecretKey) key;
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
