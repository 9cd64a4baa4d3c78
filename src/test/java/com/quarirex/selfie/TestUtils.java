/*
 * Test helpers shared by the activity tests. They include a polling loop that drives Robolectric's
 * main looper until a condition holds, and a way to get an activity's options menu without a real
 * action bar. They also write and read small JPEG fixtures with AWT.
 */
package com.quarirex.selfie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Menu;
import android.widget.PopupMenu;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Helpers of the tests: waiting for work on other threads, and JPEG files to work on.
 */
public class TestUtils {

    /**
     * Runs the main looper until the condition holds, while background threads (AsyncTask, the
     * camera and speech threads) go on.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The condition gets about 4000 rounds of at least 5 ms each, so one not met within
        // roughly 20 seconds fails the test.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 4000) {
                fail("timed out");
            }
            // Idling before sleeping runs main-thread callbacks that background work posted, such
            // as onPostExecute.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle drains anything that was posted after the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The options menu the activity makes, in a menu of the framework's own kind.
     */
    public static Menu optionsMenu(Activity activity) {
        // A PopupMenu supplies a real menu implementation that onCreateOptionsMenu can inflate
        // into.
        Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * A plain JPEG of one colour, with a white square in its middle.
     */
    public static File writeJpeg(File file, int width, int height, Color color) throws IOException {
        // Creates the parent folders, so fixtures can go straight into the app's own folders.
        file.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(Color.WHITE);
        // The square is half of each side and centred; for example, 64x48 gives a 32x24 square at
        // (16, 12).
        graphics.fillRect(width / 4, height / 4, width / 2, height / 2);
        graphics.dispose();
        ImageIO.write(image, "jpg", file);
        return file;
    }

    public static BufferedImage readJpeg(File file) throws IOException {
        return ImageIO.read(file);
    }
}
