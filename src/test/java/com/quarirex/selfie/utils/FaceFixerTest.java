/*
 * Tests FaceFixer's filters and face effects on JPEG files. Each call takes an input path and an
 * output path and returns null on success or a message on failure; the tests decode the output
 * with readJpeg. Plain images from writeJpeg check filters against known colour numbers, and the
 * face photo from the test resources checks the effects that need a face. Colours are compared
 * with a tolerance of 6 per channel to allow for JPEG loss.
 */
package com.quarirex.selfie.utils;

import static com.quarirex.selfie.TestUtils.readJpeg;
import static com.quarirex.selfie.TestUtils.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class FaceFixerTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    Context mContext;
    File mOut;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // One output path is shared within a test; each call overwrites it and is read back before
        // the next.
        mOut = new File(mFolder.getRoot(), "out.jpg");
    }

    /** The astronaut's face, cut from the public-domain photo that Debian's python3-skimage ships. */
    public static File facePhoto(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (InputStream in = FaceFixerTest.class.getResourceAsStream("/images/face.jpg")) {
            // REPLACE_EXISTING lets the same target be written again without error.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private File plain(Color color) throws Exception {
        // Files are named after the colour's RGB, so each colour gets its own 200 by 160 file and
        // the same colour rewrites the same file.
        return writeJpeg(new File(mFolder.getRoot(), color.getRGB() + ".jpg"), 200, 160, color);
    }

    public static void assertColor(int r, int g, int b, int rgb) {
        Color color = new Color(rgb);
        String message = "expected " + r + "," + g + "," + b + " got " + color;
        // Each channel may differ by up to 6.
        assertEquals(message, r, color.getRed(), 6);
        assertEquals(message, g, color.getGreen(), 6);
        assertEquals(message, b, color.getBlue(), 6);
    }

    /** The mean change of the colour channels between two images over a rectangle. */
    static double meanChange(BufferedImage a, BufferedImage b, int left, int top, int width, int height) {
        // Example: if every pixel differs by 3 in red only, each pixel adds 3 and the mean is 3 /
        // 3 = 1.0. An empty rectangle divides 0 by 0 and gives NaN.
        double sum = 0;
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                Color p = new Color(a.getRGB(x, y));
                Color q = new Color(b.getRGB(x, y));
                sum += Math.abs(p.getRed() - q.getRed()) + Math.abs(p.getGreen() - q.getGreen())
                        + Math.abs(p.getBlue() - q.getBlue());
            }
        }
        return sum / (3.0 * width * height);
    }

    @Test
    public void filtersChangeKnownPixels() throws Exception {
        File gray = plain(new Color(100, 100, 100));

        assertNull(FaceFixer.filterSepia(gray.getPath(), mOut.getPath()));
        // Gray 100 becomes 135, 120 and 94, which fits the common sepia matrix, whose rows sum to
        // about 1.351, 1.203 and 0.937.
        assertColor(135, 120, 94, readJpeg(mOut).getRGB(5, 5));

        assertNull(FaceFixer.filterBlackAndWhite(plain(new Color(200, 0, 0)).getPath(), mOut.getPath()));
        // Pure red 200 gives 60, which fits a red weight of 0.3 in the gray mix.
        assertColor(60, 60, 60, readJpeg(mOut).getRGB(5, 5));

        // Vignetting: the centre keeps its brightness, the corners fall to 40%.
        assertNull(FaceFixer.filterVignetting(gray.getPath(), mOut.getPath()));
        BufferedImage vignetted = readJpeg(mOut);
        // In the 200 by 160 image, the centre pixel (100, 80) comes out at 255 from an input of
        // 100, and corner (0, 0) at 40.
        assertColor(255, 255, 255, vignetted.getRGB(100, 80));
        assertColor(40, 40, 40, vignetted.getRGB(0, 0));

        // Circles: 8 px cells, each a circle of its mean colour on black.
        assertNull(FaceFixer.filterCircles(gray.getPath(), mOut.getPath()));
        BufferedImage circles = readJpeg(mOut);
        // (4, 4) is the middle of the first cell and keeps the mean of 100; (8, 8) is the corner
        // of the next cell, outside its circle, so it is black.
        assertColor(100, 100, 100, circles.getRGB(4, 4));
        assertColor(0, 0, 0, circles.getRGB(8, 8));
    }

    @Test
    public void faceEffectsNeedAFace() throws Exception {
        File face = facePhoto(new File(mFolder.getRoot(), "face.jpg"));

        assertNull(FaceFixer.fixFaceWrapper(mContext, face.getPath(), mOut.getPath()));
        BufferedImage beauty = readJpeg(mOut);
        assertEquals(160, beauty.getWidth());

        // The mouth and nose, found by the mcs cascades, keep the detail that a cheek loses.
        BufferedImage in = readJpeg(face);
        // The 20 by 22 area at (70, 72) must change less on average than the 10 by 10 area at (53,
        // 74).
        assertTrue(meanChange(in, beauty, 70, 72, 20, 22) < meanChange(in, beauty, 53, 74, 10, 10));

        File fat = new File(mFolder.getRoot(), "fat.jpg");
        File shrunk = new File(mFolder.getRoot(), "shrunk.jpg");
        assertNull(FaceFixer.faceEffectIncrease(mContext, face.getPath(), fat.getPath()));
        assertNull(FaceFixer.faceEffectDecrease(mContext, face.getPath(), shrunk.getPath()));
        // The face's middle stays; its sides are pushed out or pulled in.
        assertNotEquals(in.getRGB(55, 70), readJpeg(fat).getRGB(55, 70));
        assertNotEquals(readJpeg(fat).getRGB(55, 70), readJpeg(shrunk).getRGB(55, 70));

        File none = plain(Color.GRAY);
        // A plain gray image has no face, so both the beauty fix and the effect return the message
        // instead of writing output.
        assertEquals("No face found in the picture", FaceFixer.fixFaceWrapper(mContext, none.getPath(), mOut.getPath()));
        assertEquals("No face found in the picture",
                FaceFixer.faceEffectIncrease(mContext, none.getPath(), mOut.getPath()));
    }

    @Test
    public void unreadableOrUnwritableFilesGiveAMessage() throws Exception {
        File missing = new File(mFolder.getRoot(), "missing.jpg");
        // A missing input gives the same message from a filter and from a face call.
        assertEquals("Cannot read the image", FaceFixer.filterSepia(missing.getPath(), mOut.getPath()));
        assertEquals("Cannot read the image", FaceFixer.fixFaceWrapper(mContext, missing.getPath(), mOut.getPath()));

        File unwritable = new File(new File(mFolder.getRoot(), "no-such-folder"), "out.jpg");
        // The output's folder does not exist, so the write fails with a message and leaves no file
        // behind.
        assertEquals("Cannot write the image", FaceFixer.filterCircles(plain(Color.RED).getPath(), unwritable.getPath()));
        assertTrue(!unwritable.exists());
        assertNotNull(StorageUtils.getAssetsPath(mContext));
    }
}
