package org.eclipse.maynstall.common.ui.survey;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

/**
 * Stand-in for the Maynstall framework's composite image: the main image, with an optional overlay
 * drawn over its bottom right corner. The size is the main image's size.
 */
public class MaynstallCompositeImageDescriptor extends CompositeImageDescriptor {

	/**
	 * How an image is drawn; NORMAL draws it as it is.
	 */
	public enum Style {
		NORMAL
	}

	private final ImageDescriptor main;

	private final ImageDescriptor overlay;

	public MaynstallCompositeImageDescriptor(ImageDescriptor main, Style mainStyle, ImageDescriptor overlay,
			Style overlayStyle) {
		this.main = main;
		this.overlay = overlay;
	}

	protected void drawCompositeImage(int width, int height) {
		drawImage(main.getImageData(), 0, 0);
		if (overlay != null) {
			ImageData data = overlay.getImageData();
			drawImage(data, width - data.width, height - data.height);
		}
	}

	protected Point getSize() {
		ImageData data = main.getImageData();
		return new Point(data.width, data.height);
	}
}
