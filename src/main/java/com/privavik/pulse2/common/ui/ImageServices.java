/*
 * Produces images resized to a given width and height and caches them in the plug-in's image
 * registry. The key joins a binary signature of the image bytes with the target size. Scaling
 * draws the source onto a new 32-bit canvas whose alpha starts fully transparent, with
 * high-quality interpolation when advanced drawing can be turned on. Images placed in the registry
 * belong to it, so callers must not dispose them.
 */
package com.privavik.pulse2.common.ui;

import com.privavik.pulse2.common.util.BinarySignatureService;

import java.io.ByteArrayInputStream;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class ImageServices {

	/**
	 * The bytes are decoded only on a cache miss. A decoded image that already has the requested
	 * size is cached and returned as is. Otherwise the scaled copy is cached and the decoded
	 * original is disposed. A duplicate key makes put throw IllegalArgumentException, which is
	 * ignored.
	 */
	public static Image createScaled(byte[] image, int width, int height) {
		ImageRegistry reg = CommonUIActivator.getDefault().getImageRegistry();
		String key = getKey(image, width, height);
		Image result = reg.get(key);
		if (result != null)
			return result;

		Image base = new Image(Display.getDefault(), new ByteArrayInputStream(image));
		if (base.getBounds().width == width && base.getBounds().height == height) {
			try {
				reg.put(key, base);
			} catch (IllegalArgumentException e) {
				// already there?
			}
			return base;
		}
		result = createScaledInteral(base, width, height);
		try {
			reg.put(key, result);
		} catch (IllegalArgumentException e) {
			// already there?
		}
		base.dispose();
		return result;
	}

	/**
	 * Returns base itself when it already has the requested size, without caching it, so the
	 * caller keeps ownership of it. The key is built from the raw pixel data rather than encoded
	 * file bytes.
	 */
	public static Image createScaled(Image base, int width, int height) {
		if (base.getBounds().width == width && base.getBounds().height == height)
			return base;
		ImageRegistry reg = CommonUIActivator.getDefault().getImageRegistry();
		String key = getKey(base.getImageData().data, width, height);
		Image result = reg.get(key);
		if (result != null)
			return result;
		result = createScaledInteral(base, width, height);
		reg.put(key, result);
		return result;
	}

	private static Image createScaledInteral(Image image, int width, int height) {
		if (image == null || image.isDisposed())
			return null;

		if (image.getBounds().width == width && image.getBounds().height == height)
			return image;

		// 32-bit direct palette. The canvas starts fully transparent under its white fill, so any
		// area the drawn image does not cover, or covers with transparent pixels, stays transparent.
		PaletteData pd = new PaletteData(0xFF, 0xFF00, 0xFF0000);
		int transparentPixelValue = pd.getPixel(new RGB(0xFF, 0xFF, 0xFF));
		ImageData id = new ImageData(width, height, 32, pd);
		// Java zero-fills this array, so every pixel starts fully transparent. For 16 by 16 that
		// is 256 alpha bytes.
		id.alphaData = new byte[width * height];
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				id.setPixel(x, y, transparentPixelValue);

		Image scaled = new Image(Display.getDefault(), id);
		GC gc = new GC(scaled);
		// Quality settings are applied only when advanced mode was off and could be switched on.
		// If the platform refuses it, the image is drawn with default quality.
		if (gc.getAdvanced() == false) {
			gc.setAdvanced(true);
			if (gc.getAdvanced()) {
				gc.setAlpha(0xFF);
				gc.setAntialias(SWT.ON);
				gc.setInterpolation(SWT.HIGH);
			}
		}

		// Stretches the whole source over the whole target, so the aspect ratio is not kept.
		gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, width, height);
		gc.dispose();
		return scaled;
	}

	private static String getKey(byte[] image, int width, int height) {
		String signature = BinarySignatureService.calculateBinarySignature(image);
		StringBuffer sb = new StringBuffer();
		sb.append(signature);
		sb.append('-');
		sb.append(width);
		sb.append('-');
		sb.append(height);
		return sb.toString();
	}

}
