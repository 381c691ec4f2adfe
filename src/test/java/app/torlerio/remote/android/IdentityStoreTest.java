package app.torlerio.remote.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdentityStoreTest {
    @Test
    public void identityAndDeviceIdLastAcrossStores() throws Exception {
        DeviceKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        IdentityStore first = new IdentityStore(context);
        IdentityStore second = new IdentityStore(context);
        assertEquals(first.deviceId(), second.deviceId());
        assertEquals(first.deviceId().toLowerCase(Locale.ROOT), first.deviceId());
        assertArrayEquals(first.localIdentity().publicKeyHash(), second.localIdentity().publicKeyHash());
    }

    @Test
    public void pinsAreCaseInsensitiveAndMalformedOnesReadAsNone() {
        Context context = RuntimeEnvironment.getApplication();
        IdentityStore store = new IdentityStore(context);
        byte[] hash = new byte[32];
        Arrays.fill(hash, (byte) 3);
        store.storePin("ABC", hash);
        assertArrayEquals(hash, store.pinnedHash("abc"));
        assertThrows(IllegalArgumentException.class, () -> store.storePin("abc", new byte[31]));
        context.getSharedPreferences("torlerio_remote_identity", Context.MODE_PRIVATE).edit()
                .putString("paired_short", "AAAA").putString("paired_bad", "%%%").commit();
        assertNull(store.pinnedHash("short"));
        assertNull(store.pinnedHash("bad"));
    }

    @Test
    public void pairingCodeIsTheSameOnBothSides() throws Exception {
        byte[] local = new byte[32];
        byte[] remote = new byte[32];
        Arrays.fill(remote, (byte) 0xff);
        String code = IdentityStore.pairingCode(local, remote);
        assertEquals(code, IdentityStore.pairingCode(remote, local));
        assertTrue(code.matches("[0-9]{6}"));
        assertThrows(IllegalArgumentException.class, () -> IdentityStore.pairingCode(local, new byte[16]));
    }
}
