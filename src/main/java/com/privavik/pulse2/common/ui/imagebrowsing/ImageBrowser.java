/*
 * A vertically scrolling panel that holds image thumbnails in a wrapping row layout and runs one
 * background load at a time to fill it. startLoading cancels the jobs of its family and schedules
 * a new job that runs the given loader. While that job runs, its monitor is kept in
 * loadingMonitor. Resizing and reflow keep the inner composite as wide as the visible area and as
 * tall as its wrapped rows.
 */
package com.privavik.pulse2.common.ui.imagebrowsing;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ImageBrowser extends ScrolledComposite implements ControlListener {
	public static final Object IMAGE_BROWSER_JOB_FAMILY = ImageBrowser.class
			.getName().intern();

	private Composite imagesParent;
	IProgressMonitor loadingMonitor;

	private FormToolkit toolkit;

	public ImageBrowser(FormToolkit toolkit, Composite parent) {
		super(parent, SWT.V_SCROLL);
		this.setAlwaysShowScrollBars(false);
		// With both expand flags off, the content keeps whatever size reflow sets on it.
		this.setExpandHorizontal(false);
		this.setExpandVertical(false);

		toolkit.adapt(this);

		this.toolkit = toolkit;

		// create the composite holding the thumbnails
		imagesParent = toolkit.createComposite(this);
		RowLayout layout = new RowLayout();
		layout.justify = false;
		layout.type = SWT.HORIZONTAL;
		layout.wrap = true;
		layout.pack = true;
		layout.spacing = 5;
		imagesParent.setLayout(layout);
		setContent(imagesParent);

		addControlListener(this);
	}

	public void startLoading(final IRunnableWithProgress loader) {
		//cancel any currently running job first
		Job.getJobManager().cancel(IMAGE_BROWSER_JOB_FAMILY);

		// A job that is already running is not stopped by cancel; it ends when the loader notices
		// that its monitor is cancelled.
		Job job = new Job("Loading images...") {
			
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				loadingMonitor = monitor;
				try {
					loader.run(monitor);
				} catch (InvocationTargetException e) {
					return new Status(Status.ERROR,
							"com.privavik.pulse.tools.explorer.ui",
							Status.OK, "Error loading images", e);
				} catch (InterruptedException e) {
				} finally {
					loadingMonitor = null;
				}
				return Status.OK_STATUS;
			}

			// Families are compared by identity: the interned class name, and a string literal
			// that matches any identical literal because Java interns literals.
			@Override
			public boolean belongsTo(Object family) {
				// also part of the explorer tree selection job family
				if (family == ImageBrowser.IMAGE_BROWSER_JOB_FAMILY
						|| family == "DEPENDENT_ON_EXPLORER_TREE_SELECTION_JOB_FAMILY") {
					return true;
				}
				return super.belongsTo(family);
			}
		};
		job.setUser(false);
		job.setSystem(false);
		job.schedule();
	}

	public Composite getImagesComposite() {
		return imagesParent;
	}

	public void dispose() {
		super.dispose();
	}

	/**
	 * Measures at the width beside the scroll bar with free height so the RowLayout wraps and the
	 * scrolled content gets its full height.
	 */
	public void reflow() {
		// For example, with a client area 400 pixels wide, the rows are wrapped to fit 400 pixels
		// and the height is whatever those rows need.
		Point size = imagesParent
				.computeSize(getClientArea().width, SWT.DEFAULT);
		imagesParent.setSize(size);
		// The scroll bar that the new height shows narrows the client area: measure once more.
		if (getClientArea().width < size.x)
			imagesParent.setSize(imagesParent.computeSize(getClientArea().width, SWT.DEFAULT));
	}

	public FormToolkit getFormToolkit() {
		return toolkit;
	}

	public void controlMoved(ControlEvent e) {
	}

	public void controlResized(ControlEvent e) {
		reflow();
	}

}
