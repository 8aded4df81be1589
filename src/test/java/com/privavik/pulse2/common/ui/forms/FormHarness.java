/*
 * Builds one SWT shell holding a scrolled managed form, registers a section part on it, and gives
 * that section a two-column client composite where tests create their field controls. Tests
 * construct a harness, create fields, call open, drive the event loop with type or paint, and end
 * with dispose. The static helpers all, value and data need no harness. The extra Text lies
 * outside the section, so type has a place to move the focus to.
 */
package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.common.ui.TestHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.ui.form.AbstractMaynstallFieldSectionPart;
import org.eclipse.maynstall.common.ui.form.IMaynstallField;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

/**
 * A managed form on a shell whose section client takes the fields under test, and helpers.
 */
public class FormHarness {

	public final Display display;
	public final Shell shell;
	public final FormToolkit toolkit;
	public final ManagedForm form;
	public final AbstractMaynstallFieldSectionPart part;
	public final Composite client;
	/**
	 * The focus target for type. It sits on the form body rather than in the client, so
	 * all(client, ...) never counts it.
	 */
	private final Text elsewhere;

	public FormHarness() throws Exception {
		// TestHost.start supplies the display; dispose does not close it.
		display = TestHost.start();
		shell = new Shell(display);
		shell.setLayout(new FillLayout());
		toolkit = new FormToolkit(display);
		ScrolledForm scrolled = toolkit.createScrolledForm(shell);
		scrolled.getBody().setLayout(new GridLayout());
		form = new ManagedForm(toolkit, scrolled);
		// An empty anonymous subclass of the section part, added to the form so tests can read its
		// dirty state.
		part = new AbstractMaynstallFieldSectionPart(scrolled.getBody(), toolkit, Section.TITLE_BAR) {
		};
		form.addPart(part);
		client = toolkit.createComposite(part.getSection());
		client.setLayout(new GridLayout(2, false));
		part.getSection().setClient(client);
		elsewhere = toolkit.createText(scrolled.getBody(), "");
	}

	/** Creates the fields' controls and opens the shell as the active one. */
	public void open(IMaynstallField... fields) throws Exception {
		// Controls are created in argument order, so the first field's widgets come first in the
		// depth-first results of all.
		for (IMaynstallField field : fields) {
			field.createControl(client);
		}
		shell.setSize(700, 600);
		shell.open();
		// Focus changes in type need an active shell, so open waits up to three seconds for it;
		// the result of the wait is not checked.
		shell.forceActive();
		TestHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(display.getActiveShell() == shell);
			}
		}, 3000);
	}

	/** Focuses the text, sets it and moves the focus away, as a user does. */
	public void type(Text text, String value) throws Exception {
		// focus[0] is set on gain, and focus[1] copies it on loss, so a loss is counted only after
		// this call has gained focus.
		final boolean[] focus = new boolean[2];
		text.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
				focus[0] = true;
			}

			public void focusLost(FocusEvent e) {
				focus[1] = focus[0];
			}
		});
		text.setFocus();
		waitFor(focus, 0);
		// The value is set while the Text has focus; the fields commit when focus is lost.
		text.setText(value);
		elsewhere.setFocus();
		// If the platform reports no focus loss within a second, a synthetic FocusOut is sent so
		// the commit still happens.
		if (!waitFor(focus, 1)) {
			text.notifyListeners(SWT.FocusOut, new Event());
		}
	}

	/**
	 * Polls the flag through TestHost.waitUntil for up to one second and returns whether it became
	 * true.
	 */
	private static boolean waitFor(final boolean[] flags, final int index) throws Exception {
		return TestHost.waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.valueOf(flags[index]);
			}
		}, 1000);
	}

	/** Redraws the control and runs the event loop until it has painted. */
	public boolean paint(Control control) throws Exception {
		final boolean[] painted = new boolean[1];
		control.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				painted[0] = true;
			}
		});
		// redraw only queues a repaint; waiting lets the event loop deliver it.
		control.redraw();
		return waitFor(painted, 0);
	}

	public void dispose() {
		// The shell goes first, then the toolkit and the resources it created.
		shell.dispose();
		toolkit.dispose();
	}

	/** The controls of the type under the composite, depth first. */
	public static <T> List<T> all(Composite parent, Class<T> type) {
		// Each child is added before its own descendants. For example, a Composite holding a Text
		// gives [composite, text] when the type matches both.
		List<T> found = new ArrayList<T>();
		for (Control child : parent.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(all((Composite) child, type));
			}
		}
		return found;
	}


	/**
	 * Reads the raw stored value through the property meta, so a cleared attribute reads as null.
	 */
	public static Object value(IModelProxy object, String key) throws Exception {
		return object.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(key).getValue();
	}

	/**
	 * Wraps the content in a data root; for example, data("<summary/>") parses
	 * "<data><summary/></data>".
	 */
	public static MetaData data(String content) {
		return MetaData.fromXMLString("<data>" + content + "</data>");
	}

}
