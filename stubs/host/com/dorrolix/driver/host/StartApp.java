/*
 * The start command's host (see README): starts the backend replacement with its seed data,
 * launches the manifest's launcher activity under Robolectric pointed at it, writes a PNG of the
 * first screen and prints where things are. Not a test.
 */
package com.dorrolix.driver.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dorrolix.backend.Backend;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Backend backend = Backend.start();
        System.setProperty("webservices.url", backend.baseUrl());
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcherClass =
                    (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Backend replacement: " + backend.baseUrl());
            System.out.println("Launched " + launcherClass.getName() + "; first screen: " + png.getAbsolutePath());
            System.out.println("Log in with a seed driver: driver1@example.com / drive123");
        } finally {
            backend.stop();
        }
    }
}
