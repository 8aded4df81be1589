/*
 * Tests two composite image descriptors by rendering solid-colour squares and probing single
 * pixels. DownloadDetailsImageDescriptor centres the overlay on a 48x48 canvas.
 * PulseCompositeImageDescriptor puts the overlay in the bottom-right corner, or, with Style.NORMAL
 * and no overlay, keeps the base's size.
 */
package com.privavik.pulse2.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.maynstall.common.ui.survey.MaynstallCompositeImageDescriptor.Style;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.junit.jupiter.api.Test;

public class CompositeImageDescriptorsTest {

	private static final RGB RED = new RGB(255, 0, 0);

	private static final RGB BLUE = new RGB(0, 0, 255);

	@Test
	public void drawsTheOverlayCentredOrInTheCorner() {
		ImageDescriptor red = square(48, RED);
		ImageDescriptor blue = square(16, BLUE);
		ImageData centred = new DownloadDetailsImageDescriptor(red, blue).getImageData(100);
		assertEquals(48, centred.width);
		assertEquals(48, centred.height);
		// Red at 15,15 and 32,32, just outside the blue, pins the 16-pixel overlay to 16..31 on
		// each axis: (48 - 16) / 2 = 16.
		check(centred, RED, 2, 2, 15, 15, 32, 32, 47, 47);
		check(centred, BLUE, 24, 24, 16, 16, 31, 31);

		ImageData corner = new PulseCompositeImageDescriptor(red, blue).getImageData(100);
		assertEquals(48, corner.width);
		check(corner, RED, 2, 2, 24, 24, 31, 31);
		// In the corner placement 48 - 16 = 32, so blue covers 32..47 while 31,31 stays red.
		check(corner, BLUE, 32, 32, 47, 47);

		ImageData alone = new PulseCompositeImageDescriptor(square(20, BLUE), Style.NORMAL).getImageData(100);
		assertEquals(20, alone.width);
		assertEquals(20, alone.height);
		check(alone, BLUE, 0, 0, 19, 19);
	}

	@Test
	public void keeps48x48AroundASmallerBaseAndNoOverlay() {
		ImageData data = new DownloadDetailsImageDescriptor(square(32, RED), null).getImageData(100);
		assertEquals(48, data.width);
		assertEquals(48, data.height);
		// The 32-pixel base sits at the top-left, covering 0..31, and the canvas beyond it stays
		// transparent.
		check(data, RED, 0, 0, 24, 24, 31, 31);
		assertEquals(0, data.getAlpha(40, 40));
		assertEquals(0, data.getAlpha(47, 10));
	}

	private static ImageDescriptor square(int size, RGB rgb) {
		// A 24-bit direct palette with no alpha data, so every pixel reads as opaque.
		ImageData data = new ImageData(size, size, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				data.setPixel(x, y, data.palette.getPixel(rgb));
			}
		}
		return ImageDescriptor.createFromImageData(data);
	}

	/**
	 * Asserts that the opaque pixels at the given x,y pairs have the colour rgb.
	 */
	private static void check(ImageData data, RGB rgb, int... points) {
		for (int i = 0; i < points.length; i += 2) {
			String at = "(" + points[i] + "," + points[i + 1] + ")";
			assertEquals(rgb, data.palette.getRGB(data.getPixel(points[i], points[i + 1])), at);
			assertEquals(255, data.getAlpha(points[i], points[i + 1]), at);
		}
	}
}
