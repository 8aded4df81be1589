/*
 * A fixed-size canvas that draws a thumbnail centred inside a width-by-height box with a one-pixel
 * frame in the border colour. While the pointer is over the thumbnail, it pops up the full image
 * in a borderless tool shell. Painting and mouse moves share the same centring arithmetic, so the
 * hit area matches what is drawn. The popup shell is kept in m_shell; only one is open at a time,
 * and it closes on mouse exit, when the pointer leaves the thumbnail area, and when the canvas is
 * disposed.
 */
package com.privavik.pulse2.common.ui.imagebrowsing;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class ImageThumbnail extends Canvas implements MouseTrackListener,
		MouseMoveListener {
	public int width = 100;
	public int height = 80;

	private Image image;
	private Image thumbnail;
	private Color border;
	private Shell m_shell;

	private FormToolkit toolkit;

	public ImageThumbnail(final ImageBrowser browser, Image image,
			Image thumbnail, int width, int height) {
		// NO_BACKGROUND leaves clearing to paintImage, which fills the whole control first.
		super(browser.getImagesComposite(), SWT.NO_BACKGROUND);
		this.width = width;
		this.height = height;
		this.thumbnail = thumbnail;
		browser.getFormToolkit().adapt(this);
		this.toolkit = browser.getFormToolkit();
		border = browser
				.getFormToolkit()
				.getColors()
				.getColor(
						"org.eclipse.ui.forms.BORDER");
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				paintImage(e.gc);
			}

		});
		this.addMouseMoveListener(this);
		this.addMouseTrackListener(this);
		// A popup open when a reload disposes the thumbnail closes with it.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				closePopout();
			}
		});
		this.image = image;
		this.image.getBackground();

		// The row layout slot is two pixels larger than the box, to hold the border around a
		// thumbnail that fills it.
		RowData rd = new RowData();
		rd.height = height + 2;
		rd.width = width + 2;
		setLayoutData(rd);

	}

	protected void paintImage(GC gc) {
		Rectangle bounds = thumbnail.getBounds();
		// For example, a 60x80 thumbnail in a 100x80 box is drawn at (21,1), and its frame starts
		// one pixel up and left, at (20,0).
		int xDisplayImageLocation = (width - bounds.width) / 2 + 1;
		int yDisplayImageLocation = (height - bounds.height) / 2 + 1;

		gc.setBackground(getBackground());
		gc.fillRectangle(0, 0, width + 2, height + 2);

		gc.drawImage(thumbnail, 0, 0, bounds.width, bounds.height,
				xDisplayImageLocation, yDisplayImageLocation, bounds.width,
				bounds.height);

		gc.setForeground(border);
		gc.drawRectangle(xDisplayImageLocation - 1, yDisplayImageLocation - 1,
				bounds.width + 1, bounds.height + 1);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.swt.widgets.Control#computeSize(int, int)
	 */
	public Point computeSize(int wHint, int hHint) {
		// Hints are ignored; the size always matches the RowData set in the constructor.
		return new Point(width + 2, height + 2);
	}

	public void mouseEnter(MouseEvent e) {
	}

	public void mouseExit(MouseEvent e) {
		closePopout();
	}

	public void mouseHover(MouseEvent e) {
	}

	public void mouseMove(MouseEvent e) {
		Rectangle bounds = thumbnail.getBounds();
		int xDisplayImageLocation = (width - bounds.width) / 2 + 1;
		int yDisplayImageLocation = (height - bounds.height) / 2 + 1;

		// The right and bottom limits are inclusive, so the pixel just past the image still counts
		// as inside.
		if (e.x >= xDisplayImageLocation
				&& e.x <= xDisplayImageLocation + bounds.width) {
			if (e.y >= yDisplayImageLocation
					&& e.y <= yDisplayImageLocation + bounds.height) {
				createPopout();
			} else {
				closePopout();
			}
		} else {
			closePopout();
		}
	}

	private void createPopout() {
		if (m_shell != null)
			return;
		// No popup opens unless this canvas's shell is the active one.
		if (getDisplay().getActiveShell() != getShell())
			return;

		Rectangle bounds = thumbnail.getBounds();

		// p starts at the top centre of the thumbnail in display coordinates. The popup is then
		// moved left by half its width plus 3 and up by its height plus 5, so a 200x150 image
		// moves it 103 left and 155 up.
		Point p = toDisplay(
				(width - bounds.width) / 2 + bounds.width / 2,
				(height - bounds.height) / 2);
		Rectangle popupBounds = image.getBounds();
		p.x -= popupBounds.width / 2 + 3;
		p.y -= popupBounds.height + 5;

		// keep the popup inside the right edge of the shell
		Point shellRight = getShell().toDisplay(getShell().getBounds().width, 0);

		// Clamping keeps the popup's left edge at least its width plus 13 pixels left of the
		// shell's right edge.
		p.x = Math.min(p.x, shellRight.x - popupBounds.width - 13);

		m_shell = new Shell(getDisplay().getActiveShell(), SWT.NO_TRIM
				| SWT.TOOL);
		m_shell.setBounds(p.x, p.y, popupBounds.width + 2,
				popupBounds.height + 2);

		FillLayout layout = new FillLayout();
		m_shell.setBackground(toolkit.getColors().getColor(
				"org.eclipse.ui.forms.BORDER"));
		// The shell is two pixels larger than the image, and the one-pixel margins let its
		// border-coloured background show as a frame.
		layout.marginWidth = 1;
		layout.marginHeight = 1;
		layout.spacing = 0;
		m_shell.setLayout(layout);

		new Label(m_shell, SWT.NONE).setImage(image);
		m_shell.setVisible(true);
	}

	private void closePopout() {
		if (m_shell != null) {
			m_shell.dispose();
			m_shell = null;
		}
	}
}
