package app.torlerio.remote.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.nsd.NsdManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app in its host, Robolectric, the way a device would: the real MainActivity with the
 * stand-ins registered, the stand-in host on [::1], the permission granted as a user grants it,
 * the host's DNS-SD record reported whenever a search listens, and the surface handed over when the
 * session screen shows. It taps nothing. After start.seconds (20 by default) it prints the screen's
 * text and writes target/screenshot.png.
 *
 *     mvn test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dstart.seconds=20
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void run() throws Exception {
        DeviceKeyStore.install();
        DeviceMedia.registerDecoder();
        long seconds = Long.parseLong(System.getProperty("start.seconds", "20"));
        try (StandInHost host = new StandInHost().start()) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String[] nearby = {Manifest.permission.NEARBY_WIFI_DEVICES};
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(nearby);
            activity.onRequestPermissionsResult(1, nearby, new int[] {PackageManager.PERMISSION_GRANTED});
            NsdManager nsd = activity.getSystemService(NsdManager.class);
            Set<NsdManager.DiscoveryListener> reported = new HashSet<>();
            boolean surfaceHanded = false;
            long end = System.currentTimeMillis() + seconds * 1000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                List<NsdManager.DiscoveryListener> listeners =
                        shadowOf(nsd).getDiscoveryListeners(StandInHost.SERVICE_TYPE);
                if (listeners != null && !reported.containsAll(listeners)) {
                    reported.addAll(listeners);
                    host.announce(nsd);
                }
                boolean sessionShows = activity.sessionScreen.getVisibility() == View.VISIBLE;
                if (sessionShows && !surfaceHanded) DeviceMedia.handSurface(activity.desktopView);
                surfaceHanded = sessionShows;
                Thread.sleep(10);
            }
            View screen = activity.getWindow().getDecorView();
            StringBuilder text = new StringBuilder();
            collect(screen, text);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), text);
            System.out.println("=== screen ===\n" + text + "==============");
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            try (FileOutputStream output = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        }
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView label && label.getText().length() > 0) {
            text.append(label.getText()).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }
}
