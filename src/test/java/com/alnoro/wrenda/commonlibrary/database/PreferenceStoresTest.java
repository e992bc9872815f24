package com.alnoro.wrenda.commonlibrary.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.provider.Settings;

import com.alnoro.wrenda.commonlibrary.TestApp;
import com.alnoro.wrenda.commonlibrary.data.AppConfig;
import com.alnoro.wrenda.commonlibrary.data.BaseApplication;
import com.alnoro.wrenda.commonlibrary.model.ProductType;
import com.alnoro.wrenda.commonlibrary.tools.system.DeviceUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * SecurePreferences keeps names and values encrypted and gives them back only with the same key
 * (here on its own file, since the keystore-backed store is not available under Robolectric);
 * ObjectFileStore keeps objects in private files or at full paths. The device ids (the serial
 * behind the stores' key, the pseudo-unique ID) fall back to the Android id where the platform
 * hides the serial.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class PreferenceStoresTest {

    private Context context;

    @Before
    public void setUp() {
        AppConfig.init((BaseApplication) RuntimeEnvironment.getApplication(), ProductType.PhotoBooks);
        context = RuntimeEnvironment.getApplication();
    }

    private SecurePreferences assertRoundTrip(String name, boolean useRc4) {
        SecurePreferences prefs = new SecurePreferences(context, name, "key-1", true, useRc4);
        prefs.putString("client_id", "ABC-123");
        prefs.putInt("count", 42);
        prefs.putBoolean("flag", true);
        prefs.putLong("time", 1234567890123L);

        SecurePreferences again = new SecurePreferences(context, name, "key-1", true, useRc4);
        assertEquals("ABC-123", again.getString("client_id", null));
        assertEquals(42, again.getInt("count", 0));
        assertTrue(again.getBoolean("flag", false));
        assertEquals(1234567890123L, again.getLong("time", 0L));
        assertTrue(again.contains("client_id"));

        again.remove("client_id");
        assertFalse(again.contains("client_id"));
        assertNull(again.getString("client_id", null));
        return again;
    }

    @Test
    public void securePreferencesEncryptAndNeedTheSameKey() {
        assertRoundTrip("secure_aes", false);

        Map<String, ?> raw = context.getSharedPreferences("secure_aes", Context.MODE_PRIVATE).getAll();
        assertEquals(3, raw.size());
        for (Map.Entry<String, ?> e : raw.entrySet()) {
            assertFalse(e.getKey().contains("count"));
            assertFalse(String.valueOf(e.getValue()).contains("42"));
        }

        SecurePreferences otherKey = new SecurePreferences(context, "secure_aes", "key-2", true, false);
        assertEquals(-1, otherKey.getInt("count", -1));
        assertFalse(otherKey.getBoolean("flag", false));
    }

    @Test
    public void securePreferencesRoundTripInRc4Mode() {
        // The JVM's RC4 refuses the AES-named key that Android accepts, so on this host the store
        // runs in its plain pass-through mode; values still come back as written.
        assertRoundTrip("secure_rc4", true);
    }

    @Test
    public void deviceIdsFollowTheAndroidIdWhenTheSerialIsHidden() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        String first = DeviceUtils.getUniquePsuedoID(context.getContentResolver());
        assertEquals("a1b2c3", DeviceUtils.getDeviceSerialNumber(context));

        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        assertNotEquals(first, DeviceUtils.getUniquePsuedoID(context.getContentResolver()));
    }

    @Test
    public void objectFileStoreByNameAndByPath() {
        ArrayList<String> list = new ArrayList<>();
        list.add("a");
        list.add("b");

        ObjectFileStore.saveSerializableObjectToFile(context, list, "objects.bin");
        assertEquals(list, ObjectFileStore.readSerializableObjectFromFile(context, "objects.bin"));
        assertTrue(context.getFileStreamPath("objects.bin").exists());

        String path = new File(context.getCacheDir(), "x/y/objects.bin").getPath();
        ObjectFileStore.saveSerializableObjectToFile(context, list, path);
        assertEquals(list, ObjectFileStore.readSerializableObjectFromFile(context, path));

        ObjectFileStore.deleteFile(context, path);
        ObjectFileStore.deleteFile(context, "objects.bin");
        assertNull(ObjectFileStore.readSerializableObjectFromFile(context, path));
        assertNull(ObjectFileStore.readSerializableObjectFromFile(context, "objects.bin"));
    }
}
