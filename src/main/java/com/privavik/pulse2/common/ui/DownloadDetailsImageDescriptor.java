/*
 * Builds a fixed 48 by 48 image that draws a base image at the top-left corner and, when an
 * overlay is given, draws the overlay centred on top.
 */
package com.privavik.pulse2.common.ui;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class DownloadDetailsImageDescriptor extends CompositeImageDescriptor {

	public DownloadDetailsImageDescriptor(ImageDescriptor base, ImageDescriptor overlay) {
		this.base = base;
		this.overlay = overlay;
	}
	
	@Override
	protected void drawCompositeImage(int width, int height) {
		drawImage(base.getImageData(), 0, 0);
		if(overlay != null) {
			ImageData data = overlay.getImageData();
			// A 16 by 16 overlay lands at 24 - 8 = 16 on each axis.
			drawImage(data, DEFAULT_WIDTH/2-data.width/2, DEFAULT_HEIGHT/2-data.height/2);
		}
	}
	
	@Override
	protected Point getSize() {
		return new Point(DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}
	
	private ImageDescriptor base;
	private ImageDescriptor overlay;
	private static final int DEFAULT_WIDTH = 48;
	private static final int DEFAULT_HEIGHT = 48;
}
