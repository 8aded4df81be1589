/*
 * Shortcuts for a composite image descriptor: a main image in a chosen style with no overlay, or a
 * main image with an overlay, both in normal style.
 */
package com.privavik.pulse2.common.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.maynstall.common.ui.survey.MaynstallCompositeImageDescriptor;

public class PulseCompositeImageDescriptor extends MaynstallCompositeImageDescriptor {

	public PulseCompositeImageDescriptor(ImageDescriptor main, Style mainStyle) {
		super(main, mainStyle, null, null);
	}
	
	public PulseCompositeImageDescriptor(ImageDescriptor main, ImageDescriptor overlay) {
		super(main, Style.NORMAL, overlay, Style.NORMAL);
	}
}
