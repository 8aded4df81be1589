/*
 * Checks that ImageServices.createScaled scales PNG bytes and existing images to a target size and
 * registers each result, so equal input returns the same Image instance. assertScaled checks the
 * 100x80 bounds and that the centre pixel keeps the source colour.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.ByteArrayInputStream;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.junit.jupiter.api.Test;

public class ImageServicesTest {

	private static final RGB RED = new RGB(200, 30, 60);

	private static final RGB WHITE = new RGB(255, 255, 255);

	private static void assertScaled(Image image) {
		assertEquals(new Rectangle(0, 0, 100, 80), image.getBounds());
		ImageData data = image.getImageData();
		// Centre pixel (50, 40) of the 100x80 result; the palette turns the pixel value back into
		// an RGB.
		assertEquals(RED, data.palette.getRGB(data.getPixel(50, 40)));
	}

	@Test
	void scaledImagesCachedBySignature() throws Exception {
		TestHost.start();
		byte[] small = TestHost.png(40, 20, RED);
		Image scaled = ImageServices.createScaled(small, 100, 80);
		assertScaled(scaled);
		// Equal content, another array: served from the registry.
		assertSame(scaled, ImageServices.createScaled(small.clone(), 100, 80));
		// White pixels of the source stay opaque.
		assertEquals(255, ImageServices.createScaled(TestHost.png(40, 20, WHITE), 100, 80).getImageData().getAlpha(50, 40));
		// Already at the target size, yet still expected to come back with the same instance on a
		// second call.
		byte[] full = TestHost.png(100, 80, RED);
		Image kept = ImageServices.createScaled(full, 100, 80);
		assertScaled(kept);
		assertSame(kept, ImageServices.createScaled(full, 100, 80));

		Image base = new Image(TestHost.start(), new ByteArrayInputStream(TestHost.png(30, 30, RED)));
		try {
			// Asking for the image's own size returns the image itself, not a copy.
			assertSame(base, ImageServices.createScaled(base, 30, 30));
			Image fromImage = ImageServices.createScaled(base, 100, 80);
			assertScaled(fromImage);
			assertSame(fromImage, ImageServices.createScaled(base, 100, 80));
		} finally {
			// Only the image the test created is disposed here.
			base.dispose();
		}
	}
}
