/*
 * Shows a borderless, draggable tool window that reports the progress of the shared
 * PulseDownloadMonitor, with one row per download worker and a footer of overall totals.
 * createContents builds the header links (add connection, pause/resume, close), a WorkerComposite
 * for each existing worker, and the totals labels, then starts a RefreshJob. Every 250 ms that job
 * runs on the UI thread, updates each WorkerComposite and then the totals, and schedules itself
 * again until close() cancels it. All display text comes from PropertyServices using the dialog's
 * scope, with built-in English defaults.
 */
package com.privavik.pulse2.common.ui.dialogs;

import com.privavik.pulse2.client.common.download.IPulseDownloadWorker;
import com.privavik.pulse2.client.common.download.IPulseDownloadWorker.DownloadState;
import com.privavik.pulse2.client.common.download.PulseDownloadMonitor;
import com.privavik.pulse2.client.common.download.StorageUnit;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialog;
import com.privavik.pulse2.client.common.launcher.IBackgroundOperationDetailsDialogCallback;
import com.privavik.pulse2.client.common.offlineinstaller.OfflineInstallerBundleService;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.common.ui.DownloadDetailsImageDescriptor;
import com.privavik.pulse2.model.properties.PropertyScope;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.progress.UIJob;

/**
 * The shell style has no SWT.TITLE flag, so there is no native title bar to drag or close;
 * setupShellMoveListeners and the Close link provide those actions instead.
 */
public class PulseDownloadMonitorDetailsDialog extends Window implements
		IBackgroundOperationDetailsDialog {

	/**
	 * Prefix for the keys under which combined progress-plus-overlay images are cached in the
	 * shared CommonUIActivator image registry.
	 */
	private static String IMAGE_KEY_PREFIX = "download-details-";

	private IBackgroundOperationDetailsDialogCallback callback;
	private PropertyScope scope;
	private Color white;
	private Font bold;
	/**
	 * Press point of the left button relative to the pressed control, or null when no drag is in
	 * progress; all drag listeners share this one field.
	 */
	private Point dragging = null;

	private Hyperlink addWorkerLink;
	private Label addPipeLabel;
	private Hyperlink closeLink;
	private Composite overallComposite;
	private Label separator;

	private Label timeRemainingLabel;
	private Label requestsRemainingLabel;
	private Label downloadsRemainingLabel;

	/**
	 * Holds one row per worker that already has a row, so the add-connection handler creates rows
	 * only for new workers and RefreshJob knows which rows to update. Lookups use the workers'
	 * equals and hashCode.
	 */
	private Map<IPulseDownloadWorker, WorkerComposite> workersToComposites;

	/**
	 * Created in createContents and cancelled in close(); it stays null if the dialog is closed
	 * before its contents exist, which is why close() checks for null.
	 */
	private RefreshJob refreshJob;
	
	/**
	 * Read once when the class loads, so switching the offline installer on or off later does not
	 * affect dialogs of this class; when true, every row hides its restart link.
	 */
	private static final boolean isOffline = OfflineInstallerBundleService.getInstance().isEnabled();

	public PulseDownloadMonitorDetailsDialog(Shell parentShell,
			PropertyScope scope, IBackgroundOperationDetailsDialogCallback callback) {
		super(parentShell);
		setShellStyle(SWT.BORDER | SWT.TOOL);
		this.callback = callback;
		// A null scope falls back to a SystemOverrideScope, so every later property lookup has a
		// scope to pass.
		this.scope = scope == null ? new SystemOverrideScope() : scope;

		workersToComposites = new HashMap<IPulseDownloadWorker, WorkerComposite>();
	}

	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
	}

	/**
	 * Builds the widget tree top to bottom: the header bar, the separator, one row per current
	 * worker, the separator that marks where new rows go, and the totals row. It returns main,
	 * which getContents() later hands back to the add-connection handler as the parent for new
	 * rows.
	 */
	protected Control createContents(Composite container) {
		white = container.getDisplay().getSystemColor(SWT.COLOR_WHITE);
		Color darkGray = container.getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);

		container.setBackground(white);

		// The bold font copies the name and height of the first FontData of the container font.
		// Because this code creates the font, it must dispose it, which the listener below does.
		FontData[] data = container.getFont().getFontData();
		bold = new Font(container.getDisplay(), data[0].getName(), data[0]
				.getHeight(), SWT.BOLD);
		// Released with the shell's contents when the dialog closes.
		container.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				bold.dispose();
			}
		});

		Composite main = new Composite(container, SWT.NONE);
		main.setLayout(new GridLayout());
		main.setBackground(white);
		// The background composites and labels each get drag listeners, so a press almost anywhere
		// that is not a link can move the shell.
		setupShellMoveListeners(main);

		Composite topBar = new Composite(main, SWT.NONE);
		GridLayout glayout = new GridLayout(2, false);
		glayout.marginHeight = 0;
		glayout.marginWidth = 0;
		topBar.setLayout(glayout);
		GridData gdata = new GridData(SWT.FILL, SWT.FILL, false, false);
		// The 500-pixel width hint on the header sets the minimum width of the window, and the
		// worker rows and totals below stretch to match it.
		gdata.widthHint = 500;
		topBar.setLayoutData(gdata);
		topBar.setBackground(white);
		setupShellMoveListeners(topBar);

		Label label = new Label(topBar, SWT.NONE);
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		label.setText(PropertyServices.getStringProperty(
				"com.privavik.pulse.client.download.details.dialog.title",
				scope, "Pulse Optimized Downloads"));
		label.setBackground(white);
		label.setForeground(darkGray);
		label.setFont(bold);
		setupShellMoveListeners(label);

		final Composite topActions = new Composite(topBar, SWT.NONE);
		// Five columns hold add link, pipe, pause link, pipe and close link; when a worker cannot
		// be added, only the last three are created and they fill the first columns.
		glayout = new GridLayout(5, false);
		glayout.marginHeight = 0;
		glayout.marginWidth = 0;
		topActions.setLayout(glayout);
		topActions.setLayoutData(new GridData(SWT.END, SWT.FILL, false, false));
		topActions.setBackground(white);
		setupShellMoveListeners(topActions);

		// The add link and its pipe exist only if the monitor allowed another worker when the
		// dialog opened. Later code checks addWorkerLink for null before touching either one.
		if(PulseDownloadMonitor.canAddWorker()) {
			addWorkerLink = new Hyperlink(topActions, SWT.NONE);
			addWorkerLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false,
					false));
			String addLabel = PropertyServices
					.getStringProperty(
							"com.privavik.pulse.client.download.details.add.connection.label",
							scope, "Add connection");
			addWorkerLink.setText(addLabel);
			addWorkerLink.setUnderlined(true);
			addWorkerLink.setFont(bold);
			addWorkerLink.setForeground(darkGray);
			addWorkerLink.setBackground(white);
			addPipeLabel = new Label(topActions, SWT.NONE);
			addPipeLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
			addPipeLabel.setText("|");
			addPipeLabel.setBackground(white);
			addPipeLabel.setForeground(darkGray);
			setupShellMoveListeners(addPipeLabel);
			addWorkerLink.addHyperlinkListener(new IHyperlinkListener() {
				public void linkActivated(HyperlinkEvent e) {
					// The check is repeated on each click because the worker limit or the paused
					// state may have changed since the link was shown.
					if(!PulseDownloadMonitor.canAddWorker()) {
						return;
					}
					
					if(PulseDownloadMonitor.addWorker()) {
						// After a successful add, the link and its pipe are hidden once the limit
						// is reached, so the user cannot click past it.
						if(!PulseDownloadMonitor.canAddWorker()) {
							addWorkerLink.setVisible(false);
							addPipeLabel.setVisible(false);
						}
						// The handler scans the full worker list instead of taking the one just
						// added, and creates a row for any worker missing from
						// workersToComposites; existing workers are skipped.
						IPulseDownloadWorker[] workers = PulseDownloadMonitor
								.getWorkers();
						for (int i = 0; i < workers.length; i++) {
							IPulseDownloadWorker worker = workers[i];
							if (workersToComposites.get(worker) == null) {
								Composite parent = (Composite) getContents();
								WorkerComposite wc = new WorkerComposite(
										parent, worker);
								// New rows are placed above the second separator so they stay in
								// the worker area and above the totals; otherwise they would be
								// appended after the totals row.
								wc.getControl().moveAbove(separator);
								workersToComposites.put(worker, wc);

								// The shell is resized to its new preferred size after each added
								// row, so the window grows rather than squeezing the existing
								// rows.
								Point size = getShell().computeSize(
										SWT.DEFAULT, SWT.DEFAULT, true);
								getShell().setSize(size);
							}
						}
					}
				}

				public void linkEntered(HyperlinkEvent e) {

				}

				public void linkExited(HyperlinkEvent e) {
	
				}
			});
			// While downloads are paused, adding a connection is not offered; the pause link
			// handler shows the link again on resume.
			if(PulseDownloadMonitor.isPaused()) {
				addWorkerLink.setVisible(false);
				addPipeLabel.setVisible(false);
			}
		}
		
		String pauseLabel = PropertyServices
				.getStringProperty(
						"com.privavik.pulse.client.download.details.pause.label",
						scope, "Pause");
		String resumeLabel = PropertyServices
				.getStringProperty(
						"com.privavik.pulse.client.download.details.resume.label",
						scope, "Resume");
		
		final Hyperlink pauseLink = new Hyperlink(topActions, SWT.NONE);
		pauseLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false,
				false));
		// The link text shows the action that a click will perform: "Resume" when the monitor is
		// already paused, "Pause" otherwise.
		pauseLink.setText(PulseDownloadMonitor.isPaused() ? resumeLabel : pauseLabel);
		pauseLink.setUnderlined(true);
		pauseLink.setFont(bold);
		pauseLink.setForeground(darkGray);
		pauseLink.setBackground(white);
		pauseLink.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				// The monitor's current state decides the toggle rather than the link text, so the
				// action still matches the real state if something else paused or resumed the
				// workers.
				if(PulseDownloadMonitor.isPaused()) {
					PulseDownloadMonitor.resumeAllWorkers();
					pauseLink.setText(pauseLabel);
					// On resume, the add link comes back only if it was created and the worker
					// limit still allows another connection.
					if(PulseDownloadMonitor.canAddWorker() && addWorkerLink != null) {
						addWorkerLink.setVisible(true);
						addPipeLabel.setVisible(true);
					}
					// The header is laid out again because Pause and Resume differ in width, and
					// the visibility of the add link may have changed.
					topBar.layout(true, true);
				} else {
					PulseDownloadMonitor.pauseAllWorkers();
					pauseLink.setText(resumeLabel);
					if(addWorkerLink != null) {
						addWorkerLink.setVisible(false);
						addPipeLabel.setVisible(false);
					}
					topBar.layout(true, true);
				}
			}

			public void linkEntered(HyperlinkEvent e) {
			}

			public void linkExited(HyperlinkEvent e) {
			}
		});
		
		Label pipe2 = new Label(topActions, SWT.NONE);
		pipe2.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		pipe2.setText("|");
		pipe2.setBackground(white);
		pipe2.setForeground(darkGray);
		setupShellMoveListeners(pipe2);

		closeLink = new Hyperlink(topActions, SWT.NONE);
		closeLink.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		String closeLabel = PropertyServices
				.getStringProperty(
						"com.privavik.pulse.client.download.details.close.label",
						scope, "Close");
		closeLink.setText(closeLabel);
		closeLink.setUnderlined(true);
		closeLink.setFont(bold);
		closeLink.setForeground(darkGray);
		closeLink.setBackground(white);
		closeLink.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				close();
			}

			public void linkEntered(HyperlinkEvent e) {

			}

			public void linkExited(HyperlinkEvent e) {

			}
		});

		// This first separator divides the header from the worker rows; the field separator
		// assigned below divides the rows from the totals.
		Label separator = new Label(main, SWT.SEPARATOR | SWT.HORIZONTAL);
		separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		separator.setBackground(white);
		setupShellMoveListeners(separator);

		// Rows for workers that exist when the dialog opens are created here, in the order
		// getWorkers returns them; workers added later get rows in the add-connection handler.
		IPulseDownloadWorker[] workers = PulseDownloadMonitor.getWorkers();
		for (int i = 0; i < workers.length; i++) {
			IPulseDownloadWorker worker = workers[i];
			WorkerComposite wc = new WorkerComposite(main, worker);
			workersToComposites.put(worker, wc);
		}
		
		// workers added later are inserted above this separator
		this.separator = new Label(main, SWT.SEPARATOR | SWT.HORIZONTAL);
		this.separator.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		this.separator.setBackground(white);
		setupShellMoveListeners(this.separator);
		
		overallComposite = new Composite(main, SWT.NONE);
		// Three equal-width columns hold time remaining (left-aligned), requests remaining
		// (centered) and size remaining (right-aligned).
		GridLayout gl = new GridLayout(3, true);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		overallComposite.setLayout(gl);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, false, true);
		overallComposite.setLayoutData(gd);
		overallComposite.setBackground(white);
		setupShellMoveListeners(overallComposite);
		
		this.timeRemainingLabel  = new Label(overallComposite, SWT.NONE);
		GridData gd1 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		timeRemainingLabel.setLayoutData(gd1);
		timeRemainingLabel.setBackground(white);
		setupShellMoveListeners(timeRemainingLabel);
		
		this.requestsRemainingLabel  = new Label(overallComposite, SWT.NONE);
		GridData gd2 = new GridData(SWT.CENTER, SWT.CENTER, true, false);
		requestsRemainingLabel.setLayoutData(gd2);
		requestsRemainingLabel.setBackground(white);
		setupShellMoveListeners(requestsRemainingLabel);
		
		this.downloadsRemainingLabel  = new Label(overallComposite, SWT.NONE);
		GridData gd3 = new GridData(SWT.END, SWT.CENTER, true, false);
		downloadsRemainingLabel.setLayoutData(gd3);
		downloadsRemainingLabel.setBackground(white);
		setupShellMoveListeners(downloadsRemainingLabel);
		
		// The first refresh is scheduled with no delay, so the totals labels, which are created
		// empty, get text right after the dialog opens.
		refreshJob = new RefreshJob(container.getDisplay());
		refreshJob.schedule();

		return main;
	}

	public int open() {
		int res = super.open();
		// Focus moves to the Close link after super.open() has created and shown the shell; before
		// that, closeLink does not exist.
		closeLink.setFocus();
		return res;
	}
	
	/**
	 * Fills the three totals labels from the monitor. Each label is checked for disposal first,
	 * because RefreshJob can run after the shell has been disposed, and setText on a disposed
	 * widget throws.
	 */
	private void update() {
		if(timeRemainingLabel.isDisposed()) {
			return;
		}
		
		// A total size of -1 means the total is unknown, so no time estimate is shown; otherwise
		// formatTime turns the monitor's remaining seconds into a phrase.
		if(PulseDownloadMonitor.getTotalDownloadSize() == -1) {
			String label = PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.unknown.time.label", scope, "unknown time remaining");
			timeRemainingLabel.setText(label);
		} else {
			String time = formatTime(PulseDownloadMonitor.getTimeRemaining());
			timeRemainingLabel.setText(time);
		}
		if(requestsRemainingLabel.isDisposed()) {
			return;
		}
		// MessageFormat formats the counts as numbers with locale grouping, so in an English
		// locale 1234 remaining of 5000 reads "1,234 of 5,000 requests".
		String rtext = 	MessageFormat.format(PropertyServices.getStringProperty(
				"com.privavik.pulse.client.download.details.remaining.requests.label", scope, "{0} of {1} requests"), 
				PulseDownloadMonitor.getRemainingRequests(),
				PulseDownloadMonitor.getTotalRequests());
		requestsRemainingLabel.setText(rtext);
		if(downloadsRemainingLabel.isDisposed()) {
			return;
		}
		String dlabel = 	PropertyServices.getStringProperty(
				"com.privavik.pulse.client.download.details.remaining.downloads.label", scope, "{0} of {1}");
		// Same unknown-size rule as the time label: with a total of -1, the whole label becomes
		// "unknown total size" instead of two formatted sizes.
		if(PulseDownloadMonitor.getTotalDownloadSize() == -1) {
			String label = PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.unknown.total.size", scope, "unknown total size");
			downloadsRemainingLabel.setText(label);
		} else {
			String dtext = 	MessageFormat.format(dlabel, 
					formatSize(PulseDownloadMonitor.getRemainingDownloadSize()),
					formatSize(PulseDownloadMonitor.getTotalDownloadSize()));
			downloadsRemainingLabel.setText(dtext);
		}
		if(overallComposite.isDisposed()) {
			return;
		}
		overallComposite.layout(true);
	}
	
	// lets the user drag the shell around by pressing the left button on the control
	private void setupShellMoveListeners(final Control control) {
		// Only button 1 starts or ends a drag, so right-clicks and middle-clicks never move the
		// shell.
		control.addMouseListener(new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				if (e.button != 1)
					return;
				dragging = new Point(e.x, e.y);
			}

			public void mouseUp(MouseEvent e) {
				if (e.button != 1)
					return;
				dragging = null;
			}

		});

		control.addMouseMoveListener(new MouseMoveListener() {
			public void mouseMove(MouseEvent event) {
				if (dragging == null)
					return;
				// Mouse coordinates are relative to the control, which moves with the shell, so
				// the shell moves by how far the pointer has left the press point. For example, a
				// press at (10,5) and a move to (14,8) shift the shell by (4,3).
				Point location = control.getShell().getLocation();
				location.x += event.x - dragging.x;
				location.y += event.y - dragging.y;
				control.getShell().setLocation(location);
			}
		});
	}
	@Override
	public boolean close() {
		// The refresh job is cancelled before the shell is disposed, so no further refreshes are
		// scheduled for this dialog; the disposal checks in the update methods cover a tick that
		// still runs.
		if(refreshJob != null) {
			refreshJob.cancel();
		}
		// The callback is notified on every close path, both the Close link and a direct call,
		// before Window.close disposes the shell.
		if(callback != null) {
			callback.dialogClosed();
		}
		return super.close();
	}

	/**
	 * Turns a byte count into display text. -1 gives the "Unknown" label and 0 gives "None"; any
	 * other value goes to StorageUnit.of(size), which picks the unit used to format it.
	 */
	private String formatSize(long size) {
		if (size == -1) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.launcher.download.size.unknown", scope,
					"Unknown");

		} else if (size == 0) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.launcher.download.size.none", scope,
					"None");
		}
		return StorageUnit.of(size).format(size);
	}
	
	// time is in seconds; -2 means paused, -1 means still calculating
	private String formatTime(long time) {
		if(time == -2) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.paused.time.label", scope, "paused: unknown time remaining");
		} else if(time == -1) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.calculating.remaining.time.label", scope, "calculating time remaining");
		} else if(time == 0) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.remaining.time.download.complete.label", scope, "download complete");
		}
		
		String unknownTimeLabel =  PropertyServices.getStringProperty(
				"com.privavik.pulse.client.download.details.remaining.time.unknown.label", scope, "unknown amount of time remaining");
		
		// The remaining time is compared in minutes. For example, 30 s is 0.5 min, below 0.9, so
		// "less than a minute"; 90 s is exactly 1.5, so "about a minute"; 600 s is 10 min, so "10
		// minutes remaining".
		double minutes = time/60.0;
		
		if(minutes < .9) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.remaining.time.less.than.minute.label", scope, "less than a minute remaining");				
		} else if(minutes <= 1.5) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.remaining.time.one.minute.label", scope, "about a minute remaining");				
		} else if(minutes < 60) {
			// Math.round gives the nearest whole minute, so 3580 s (59.67 min) shows "60 minutes
			// remaining" even though it is still below the one-hour branch.
			String minuteLabel = PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.remaining.time.x.minutes.label", scope, "{0} minutes remaining");			
			return MessageFormat.format(minuteLabel, Math.round(minutes));
		}
		// At 60 minutes or more, the value is converted to hours. For example, 3600 s and 5400 s
		// (1.0 and 1.5 h) both give "about an hour", and 9000 s (2.5 h) rounds to "3 hours
		// remaining".
		double hours = minutes/60.0;
		if(hours <= 1.5) {
			return PropertyServices.getStringProperty(
					"com.privavik.pulse.client.download.details.remaining.time.one.hour.label", scope, "about an hour remaining");	
		}
		String hoursLabel = PropertyServices.getStringProperty(
				"com.privavik.pulse.client.download.details.remaining.time.x.hours.label", scope, "{0} hours remaining");
		return MessageFormat.format(hoursLabel, Math.round(hours));
	}

	/**
	 * Returns the progress image for prefix with the overlay for state drawn on it, or null for
	 * DONE or when no base image exists for prefix. prefix is a progress image key from
	 * WorkerComposite.getImageKey.
	 */
	private Image getImage(String prefix, DownloadState state) {
		if(DownloadState.DONE.equals(state)) {
			return null;
		}
		// The cache key joins the state's string form with the progress key, so each state and
		// progress step combination is composed once and then reused from the registry.
		String key = IMAGE_KEY_PREFIX + state.toString() + "-" + prefix;
		ImageRegistry registry = CommonUIActivator.getDefault()
				.getImageRegistry();
		Image img = registry.get(key);
		if (img != null) {
			return img;
		}
		ImageDescriptor baseDescriptor = CommonUIActivator.getImageDescriptor(scope,
				prefix);
		
		// Only the descriptor is stored; the registry creates the image from it on the get below
		// and keeps it for later lookups. When the base descriptor is missing, nothing is cached,
		// so the lookup is tried again on every refresh.
		if(baseDescriptor != null) {
			String overlay = getImageKey(state);
			ImageDescriptor overlayDescriptor = CommonUIActivator
					.getImageDescriptor(scope, overlay);
			registry.put(key, new DownloadDetailsImageDescriptor(baseDescriptor, overlayDescriptor));
		} else {
			return null;
		}
		return registry.get(key);
	}

	/**
	 * Maps a state to the overlay image key: FAILUREWAIT and PAUSED share the paused overlay, the
	 * two stall states share the stalled overlay, INITIALIZING and PROCESSING share the processing
	 * overlay, and CONNECTING and DOWNLOADING share the download overlay. DONE has no case and
	 * yields null. WorkerComposite defines a method of the same name that returns progress keys
	 * instead.
	 */
	private String getImageKey(final DownloadState state) {
		String overlay = null;
		switch (state) {
		case FAILUREWAIT:
		case PAUSED:
			overlay = "com.privavik.pulse.client.image.paused.overlay";
			break;
		case STALLING:
		case STALLED:
			overlay = "com.privavik.pulse.client.image.stalled.overlay";
			break;
		case INITIALIZING:
		case PROCESSING:
			overlay = "com.privavik.pulse.client.image.processing.overlay";
			break;
		case CONNECTING:
		case DOWNLOADING:
			overlay = "com.privavik.pulse.client.image.download.overlay";
			break;
		}
		return overlay;
	}	
	/**
	 * A self-rescheduling UI job: each run updates every worker row and then the totals, and asks
	 * to run again 250 ms later.
	 */
	private class RefreshJob extends UIJob {

		public RefreshJob(Display jobDisplay) {
			super(jobDisplay, "refresh status");
		}

		/**
		 * Runs on the display thread, so it can touch widgets directly; the worker rows are
		 * updated before the totals.
		 */
		public IStatus runInUIThread(IProgressMonitor monitor) {
			try {
				Iterator<WorkerComposite> iterator = workersToComposites.values().iterator();
				while (iterator.hasNext()) {
					WorkerComposite composite = iterator.next();
					composite.update();
				}
				update();
			} catch (Throwable t) {
				Logger.getLogger(PulseDownloadMonitorDetailsDialog.class.getName()).log(
						Level.WARNING, "Exception refreshing job status for download reporting", t);
			}
			schedule(250);
			monitor.done();
			return Status.OK_STATUS;
		}
	}
	
	/**
	 * One worker's row: a progress image on the left and three rows of labels on the right,
	 * showing artifact and bytes, server and rate, and strategy with a restart or switch-mirror
	 * link.
	 */
	private class WorkerComposite {
		private IPulseDownloadWorker worker;

		private Composite workerComposite;
		private Label imageLabel;
		private Label artifact;
		private Label downloadBytes;
		private Label location;
		private Label downloadRate;
		private Label downloadStrategy;
		private Hyperlink restartLink;

		/**
		 * The image cell spans the rows to its right, and it starts with the empty progress image
		 * until the first update replaces it.
		 */
		public WorkerComposite(Composite parent, final IPulseDownloadWorker worker) {
			this.worker = worker;
			workerComposite = new Composite(parent, SWT.NONE);
			GridLayout glayout = new GridLayout(2, false);
			glayout.marginHeight = 0;
			glayout.marginWidth = 0;
			glayout.marginLeft = 5;
			glayout.verticalSpacing = 2;
			glayout.horizontalSpacing = 10;
			workerComposite.setLayout(glayout);
			GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, true);
			workerComposite.setLayoutData(gdata);
			workerComposite.setBackground(white);
			setupShellMoveListeners(workerComposite);

			this.imageLabel = new Label(workerComposite, SWT.NONE);
			GridData gdata1 = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 4);
			imageLabel.setLayoutData(gdata1);
			Image image = CommonUIActivator
					.getImage(
							scope,
							"com.privavik.pulse.client.image.download.0.of.16");
			imageLabel.setImage(image);
			imageLabel.setBackground(white);
			setupShellMoveListeners(imageLabel);
			
			Composite compositeRow1 = new Composite(workerComposite, SWT.NONE);
			glayout = new GridLayout(2, false);
			glayout.marginHeight = 0;
			glayout.marginWidth = 0;
			compositeRow1.setLayout(glayout);
			compositeRow1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			compositeRow1.setBackground(white);
			setupShellMoveListeners(compositeRow1);
			
			this.artifact = new Label(compositeRow1, SWT.NONE);
			GridData gdata2 = new GridData(SWT.FILL, SWT.CENTER, true, false);
			this.artifact.setLayoutData(gdata2);
			this.artifact.setBackground(white);
			this.artifact.setFont(bold);
			setupShellMoveListeners(this.artifact);
			
			this.downloadBytes = new Label(compositeRow1, SWT.RIGHT);
			GridData gdata3 = new GridData(SWT.END, SWT.CENTER, false, false);
			this.downloadBytes.setLayoutData(gdata3);
			this.downloadBytes.setBackground(white);
			setupShellMoveListeners(this.downloadBytes);

			Composite compositeRow2 = new Composite(workerComposite, SWT.NONE);
			glayout = new GridLayout(2, false);
			glayout.marginHeight = 0;
			glayout.marginWidth = 0;
			compositeRow2.setLayout(glayout);
			compositeRow2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			compositeRow2.setBackground(white);
			setupShellMoveListeners(compositeRow2);
			
			this.location = new Label(compositeRow2, SWT.NONE);
			GridData gdata4 = new GridData(SWT.FILL, SWT.CENTER, true, false);
			this.location.setLayoutData(gdata4);
			this.location.setBackground(white);
			setupShellMoveListeners(this.location);

			this.downloadRate = new Label(compositeRow2, SWT.RIGHT);
			GridData gdata5 = new GridData(SWT.END, SWT.CENTER, false, false);
			this.downloadRate.setLayoutData(gdata5);
			this.downloadRate.setBackground(white);
			setupShellMoveListeners(this.downloadRate);

			Composite compositeRow3 = new Composite(workerComposite, SWT.NONE);
			glayout = new GridLayout(2, false);
			glayout.marginHeight = 0;
			glayout.marginWidth = 0;
			compositeRow3.setLayout(glayout);
			compositeRow3.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			compositeRow3.setBackground(white);
			setupShellMoveListeners(compositeRow3);
			
			this.downloadStrategy = new Label(compositeRow3, SWT.NONE);
			GridData gdata6 = new GridData(SWT.FILL, SWT.CENTER, true, false);
			this.downloadStrategy.setLayoutData(gdata6);
			this.downloadStrategy.setBackground(white);
			setupShellMoveListeners(this.downloadStrategy);
			
			this.restartLink = new Hyperlink(compositeRow3, SWT.NONE);
			GridData gdata7 = new GridData(SWT.END, SWT.CENTER, false, false);
			this.restartLink.setLayoutData(gdata7);
			String mirrorLabel = PropertyServices
					.getStringProperty(
							"com.privavik.pulse.client.download.details.switch.mirror.label",
							scope, "switch mirror");
			this.restartLink.setText(mirrorLabel);
			this.restartLink.setUnderlined(true);
			this.restartLink.setBackground(white);
			this.restartLink.addHyperlinkListener(new IHyperlinkListener() {
				public void linkActivated(HyperlinkEvent e) {
					worker.restartDownload();
				}

				public void linkEntered(HyperlinkEvent e) {

				}

				public void linkExited(HyperlinkEvent e) {

				}
			});

			// Calling update() at the end of construction fills the row right away, without
			// waiting for the next refresh tick.
			update();
		}

		/**
		 * Reads the worker's state once and derives all fields of the row from it, returning early
		 * as soon as a widget is found disposed. Most labels are set only when their text differs,
		 * to avoid needless redraws; the bytes and rate labels are always set.
		 */
		public void update() {
			DownloadState state = worker.getDownloadState();
			String imageKey = null;
			Image image = null;
			String labelForState = "";

			if(imageLabel.isDisposed()) {
				return;
			}
			// The inner getImageKey gives the progress step, and the outer getImage adds the state
			// overlay to it.
			imageKey = getImageKey(state);
			image = getImage(imageKey, state);
			// The image and its tooltip change only when the image itself changes. Moving to DONE,
			// for example, swaps a non-null image for null and sets the tooltip to the empty text
			// that getLabelForState returns for DONE.
			if ((imageLabel.getImage() != null && !imageLabel.getImage()
					.equals(image))
					|| (imageLabel.getImage() == null && image != null)) {
				imageLabel.setImage(image);
				
				labelForState = getLabelForState(state);

				imageLabel.setToolTipText(labelForState);
			}

			if(this.artifact.isDisposed()) {
				return;
			}
			String artifact = getArtifact(state);
			if(!this.artifact.getText().equals(artifact)) {
				this.artifact.setText(artifact);
			}
			if(this.downloadBytes.isDisposed()) {
				return;
			}

			// For example, while DOWNLOADING this gives "current of total" as formatted sizes,
			// while CONNECTING only the total, and while PAUSED an empty string.
			String bytes = getDownloadBytes(state);
			this.downloadBytes.setText(bytes);

			if(location.isDisposed()) {
				return;
			}

			
			// The server and strategy names are read again on each refresh, so a restart that
			// picks a different server or strategy is reflected in the row.
			if(!location.getText().equals(worker.getServerName())) {
				location.setText(worker.getServerName());
			}
			
			if(downloadRate.isDisposed()) {
				return;
			}

			String downloadRateString = getDownloadRate(state);
			downloadRate.setText(downloadRateString);

			if(downloadStrategy.isDisposed()) {
				return;
			}
			
			if(!downloadStrategy.getText().equals(worker.getStrategyName())) {
				downloadStrategy.setText(worker.getStrategyName());
			}
			
			if(restartLink.isDisposed()) {
				return;
			}
			
			// The link is hidden rather than disabled, and its visibility is set only when it
			// changes.
			boolean vis = shouldShowRestartLink(state);
			
			if(restartLink.getVisible() != vis) {
				restartLink.setVisible(vis);
			}
			
			String switchMirrorLabel = PropertyServices
					.getStringProperty(
							"com.privavik.pulse.client.download.details.switch.mirror.label",
							scope, "switch mirror");
			String restartLabel = PropertyServices
					.getStringProperty(
							"com.privavik.pulse.client.download.details.restart.label",
							scope, "restart");
			
			// Both link labels trigger the same restartDownload call; only the text differs,
			// depending on whether the worker has mirrors.
			String label = worker.hasMirrors() ? switchMirrorLabel : restartLabel;
			
			if(!restartLink.getText().equals(label)) {
				restartLink.setText(label);
			}
			
			if(workerComposite.isDisposed()) {
				return;
			}
			workerComposite.layout(true, true);
		}

		/**
		 * Active states show the artifact id, or the "Unknown" label when the worker has no
		 * artifact key; INITIALIZING, DONE and PAUSED leave the label empty.
		 */
		private String getArtifact(DownloadState state) {
			String text = "";
			
			switch (state) {
			case CONNECTING:
			case STALLED:
			case STALLING:
			case DOWNLOADING:
			case PROCESSING:
			case FAILUREWAIT:
				String unknownArtifactLabel = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.unknown.artifact.label",
								scope, "Unknown");
				
				text = worker.getArtifactKey() == null ? 
						unknownArtifactLabel : worker.getArtifactKey().getId();
				break;
			case INITIALIZING:
			case DONE:
			case PAUSED:
			}
			return text;
		}

		/**
		 * States outside these two groups, such as PAUSED, FAILUREWAIT and DONE, return the empty
		 * string, which clears the bytes label.
		 */
		private String getDownloadBytes(DownloadState state) {
			String text = "";
			switch (state) {
			case DOWNLOADING:
			case STALLED:
			case STALLING:
				final String pattern = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.bytes.label",
								scope, "{0} of {1}");
				text = MessageFormat.format(pattern,
						formatSize(worker.getCurrentDownloaded()),
						formatSize(worker.getTotalSize()));
				break;
			case INITIALIZING:
			case CONNECTING:
			case PROCESSING:
				text = formatSize(worker.getTotalSize());
				break;
			}
			return text;
		}

		/**
		 * Only DOWNLOADING shows a measured rate; the other listed states show a fixed word, and
		 * PAUSED, FAILUREWAIT and DONE return the empty string.
		 */
		private String getDownloadRate(DownloadState state) {
			String text = "";
			switch (state) {
			case CONNECTING:
				text = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.rate.connecting.label",
								scope, "connecting");
				break;
			case STALLED:
				text = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.rate.stalled.label",
								scope, "stalled");
				break;
			case STALLING:
				text = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.rate.stalling.label",
								scope, "stalling");
				break;
			case DOWNLOADING:
				// The rate is cast to long, which drops the fraction, so 2048.7 becomes 2048
				// before formatting; a result of zero or less shows the "None" label instead of a
				// size per second.
				long rateValue = (long) worker.getRate();
				String none = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.rate.none.label",
								scope, "None");
				text = rateValue <= 0 ? none
						: (formatSize(rateValue) + "/s");
				break;
			case INITIALIZING:
				text = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.rate.initializing.label",
								scope, "initializing");
				break;
			case PROCESSING:
				text = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.rate.processing.label",
								scope, "processing");
				break;
			}
			return text;
		}

		/**
		 * Builds the image tooltip text for each state; DONE has no case and yields an empty
		 * tooltip.
		 */
		private String getLabelForState(DownloadState state) {

			String labelForState = "";
			switch (state) {
			case DOWNLOADING:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.downloading.label",
								scope, "Downloading");
				break;
			case INITIALIZING:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.initializing.label",
								scope, "Initializing transfer");
				break;
			case STALLED:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.stalled.label",
								scope, "Stalled");
				break;
			case STALLING:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.stalling.label",
								scope, "Stalling");
				break;
			case CONNECTING:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.connecting.label",
								scope, "Connecting to server");
				break;
			case PROCESSING:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.processing.label",
								scope, "Processing transfer");
				break;
			case PAUSED:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.paused.label",
								scope, "Transfer paused");
				break;
			case FAILUREWAIT:
				labelForState = PropertyServices
						.getStringProperty(
								"com.privavik.pulse.client.download.details.download.failure.wait.label",
								scope, "Waiting due to failures");
				break;
			}
			return labelForState;
		}
		
		/**
		 * In offline mode the link is never shown; otherwise it is hidden for the five listed
		 * states and shown for any other, such as CONNECTING, DOWNLOADING, STALLING and STALLED.
		 */
		private boolean shouldShowRestartLink(DownloadState state) {
			if(isOffline) {
				return false;
			}
			
			boolean vis = false;
			switch (state) {
			case INITIALIZING:
			case PROCESSING:
			case DONE:
			case PAUSED:
			case FAILUREWAIT:
				vis = false;
				break;
			default:
				vis = true;
				break;
			}
			return vis;
		}
		// picks one of 17 progress images, in sixteenths of the download
		private String getImageKey(DownloadState state) {
			String imageKey;
			// These three states always show the empty image whatever the worker's progress, so a
			// paused download does not display partial progress.
			if (DownloadState.PAUSED.equals(state)
							|| DownloadState.CONNECTING.equals(state)
							|| DownloadState.INITIALIZING.equals(state)) {
				imageKey = "com.privavik.pulse.client.image.download.0.of.16";
			} else {
				double progress = worker.getProgress();
				// Each step is 1/16 (0.0625) of the range, with the upper bound excluded. For
				// example, a progress of 0.3 is at least 0.25 and below 0.3125, so it gives
				// 4.of.16; only values of 1 or more reach 16.of.16.
				if (progress < .0625) {
					imageKey = "com.privavik.pulse.client.image.download.0.of.16";
				} else if (progress < .125) {
					imageKey = "com.privavik.pulse.client.image.download.1.of.16";
				} else if (progress < .1875) {
					imageKey = "com.privavik.pulse.client.image.download.2.of.16";
				} else if (progress < .25) {
					imageKey = "com.privavik.pulse.client.image.download.3.of.16";
				} else if (progress < .3125) {
					imageKey = "com.privavik.pulse.client.image.download.4.of.16";
				} else if (progress < .375) {
					imageKey = "com.privavik.pulse.client.image.download.5.of.16";
				} else if (progress < .4375) {
					imageKey = "com.privavik.pulse.client.image.download.6.of.16";
				} else if (progress < .5) {
					imageKey = "com.privavik.pulse.client.image.download.7.of.16";
				} else if (progress < .5625) {
					imageKey = "com.privavik.pulse.client.image.download.8.of.16";
				} else if (progress < .625) {
					imageKey = "com.privavik.pulse.client.image.download.9.of.16";
				} else if (progress < .6875) {
					imageKey = "com.privavik.pulse.client.image.download.10.of.16";
				} else if (progress < .75) {
					imageKey = "com.privavik.pulse.client.image.download.11.of.16";
				} else if (progress < .8125) {
					imageKey = "com.privavik.pulse.client.image.download.12.of.16";
				} else if (progress < .875) {
					imageKey = "com.privavik.pulse.client.image.download.13.of.16";
				} else if (progress < .9375) {
					imageKey = "com.privavik.pulse.client.image.download.14.of.16";
				} else if (progress < 1) {
					imageKey = "com.privavik.pulse.client.image.download.15.of.16";
				} else {
					imageKey = "com.privavik.pulse.client.image.download.16.of.16";
				}
			}
			return imageKey;
		} 

		/**
		 * Returns the row's top composite, which the add-connection handler moves above the totals
		 * separator.
		 */
		public Control getControl() {
			return workerComposite;
		}
	}
}
