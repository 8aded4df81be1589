/*
 * Shows a modal SWT dialog that asks for a user name, a password and, optionally, a domain, and
 * hands them back as NetworkCredentials. The constructor builds the shell and controls, centers
 * the shell on the primary monitor and opens it. open() then runs the event loop until the shell
 * is disposed and returns the credentials field. OK, or Enter in a text field while OK is enabled,
 * copies the fields into credentials and closes. Cancel sets credentials to null first, so open()
 * returns null. A save-credentials checkbox is added only when showSaveCredentials approves the
 * running platform.
 */
package com.privavik.pulse2.common.ui.http;

import com.privavik.pulse2.common.http.NetworkCredentials;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.properties.SystemOverrideScope;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.Version;

@SuppressWarnings("restriction")
public class NetworkAuthenticationDialog {

    public final static int RESULT_CANCEL = -1;

    public final static int RESULT_OK = 0;

    protected Shell shell;

    protected Composite contents;

    protected Text userName;

    protected Text password;

    protected Text domain;

    protected Button okButton;

    protected Button saveButton;

    /**
     * Starts as an empty object that doOk fills and Cancel replaces with null. If the window's own
     * close button is used, open() returns this object unfilled.
     */
    protected NetworkCredentials credentials = new NetworkCredentials();

    /**
     * The shell must exist before the controls can be parented on it, and sizing comes after the
     * controls so that pack measures them.
     */
    public NetworkAuthenticationDialog(Shell parent, String title, String message, String message2, boolean askForDomain) {
        createShell(parent, title);
        createControls(message, message2, askForDomain);
        sizeAndCenterShell();
        shell.open();
    }

    @SuppressWarnings("deprecation")
    private void createControls(String message, String message2, boolean askForDomain) {
        contents = new Composite(shell, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.marginWidth = 10;
        gridLayout.marginHeight = 10;
        gridLayout.verticalSpacing = 4;
        contents.setLayout(gridLayout);
        final Label label;
        label = new Label(contents, SWT.NONE);
        label.setText("Authentication required to communicate with this system");
        // A bold variant is made by OR-ing SWT.BOLD into each FontData's style while keeping its
        // name and height.
        FontData[] fd = label.getFont().getFontData();
        FontData[] bfd = new FontData[fd.length];
        for (int i = 0; i < fd.length; i++) {
            bfd[i] = new FontData(fd[i].getName(), fd[i].getHeight(), fd[i].getStyle() | SWT.BOLD);
        }
        final Font bold = new Font(shell.getDisplay(), bfd);
        label.setFont(bold);
        // The font is released with the label when the dialog closes.
        label.addDisposeListener(new DisposeListener() {

            public void widgetDisposed(DisposeEvent e) {
                bold.dispose();
            }
        });
        label.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1));
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gridData.verticalIndent = 4;
        new Label(contents, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(gridData);
        final Label messageLabel;
        messageLabel = new Label(contents, SWT.WRAP);
        messageLabel.setText(message);
        gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gridData.verticalIndent = 4;
        // The width hint makes the wrapping label break lines at 325 pixels instead of widening
        // the dialog to fit the whole message on one line.
        gridData.widthHint = 325;
        messageLabel.setLayoutData(gridData);
        final Label messageLabel2;
        messageLabel2 = new Label(contents, SWT.WRAP);
        messageLabel2.setText(message2);
        gridData = new GridData(SWT.FILL, SWT.TOP, true, false, 2, 1);
        gridData.widthHint = 325;
        messageLabel2.setLayoutData(gridData);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gridData.verticalIndent = 4;
        new Label(contents, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(gridData);
        final Label userNameLabel;
        userNameLabel = new Label(contents, SWT.WRAP);
        userNameLabel.setText("Your User Name:");
        GridData userNameLabelData = new GridData();
        userNameLabelData.verticalIndent = 4;
        userNameLabel.setLayoutData(userNameLabelData);
        userName = new Text(contents, SWT.BORDER);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        gridData.verticalIndent = 4;
        gridData.widthHint = 150;
        userName.setLayoutData(gridData);

        // Enter submits only while OK is enabled, so the keyboard cannot bypass the rule that a
        // name and a password are both required.
        userName.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                if (e.character == '\n' || e.character == '\r') {
                    if (okButton.isEnabled()) {
                        doOk();
                    }
                }
            }
        });
        new Label(contents, SWT.WRAP).setText("Your Password:");
        password = new Text(contents, SWT.PASSWORD | SWT.BORDER);
        password.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        password.addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {
                if (e.character == '\n' || e.character == '\r') {
                    if (okButton.isEnabled()) {
                        doOk();
                    }
                }
            }
        });
        // When the domain is not asked for, the domain field stays null, and doOk checks for this
        // before reading it.
        if (askForDomain) {
            new Label(contents, SWT.WRAP).setText("Domain (Optional):");
            domain = new Text(contents, SWT.BORDER);
            domain.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
            domain.addKeyListener(new KeyListener() {

                public void keyPressed(KeyEvent e) {
                }

                public void keyReleased(KeyEvent e) {
                    if (e.character == '\n' || e.character == '\r') {
                        if (okButton.isEnabled()) {
                            doOk();
                        }
                    }
                }
            });
        }
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        gridData.verticalIndent = 4;
        new Label(contents, SWT.HORIZONTAL | SWT.SEPARATOR).setLayoutData(gridData);
        // Without the checkbox, saveButton stays null, and doOk then treats the credentials as not
        // stored.
        if (showSaveCredentials()) {
            saveButton = new Button(contents, SWT.CHECK);
            saveButton.setText("Save credentials (may trigger secure login)");
            saveButton.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false, 2, 1));
        }
        Composite buttons = new Composite(contents, SWT.NONE);
        RowLayout rowLayout = new RowLayout();
        rowLayout.pack = false;
        buttons.setLayout(rowLayout);
        buttons.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false, 4, 1));
        okButton = new Button(buttons, SWT.NONE);
        okButton.setText("OK");
        okButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                doOk();
            }
        });
        Button closeButton = new Button(buttons, SWT.NONE);
        closeButton.setText("Cancel");
        closeButton.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent e) {
                // Nulling the credentials before closing is what lets the caller of open() tell
                // Cancel apart from OK.
                credentials = null;
                close();
            }
        });
        // Called once before the listeners are attached, so OK starts disabled while both fields
        // are empty. Only the user name and password are watched, so the domain never affects
        // whether OK is enabled.
        validateOK();
        addModifyListener(userName);
        addModifyListener(password);
    }

    /**
     * Returns true when the core runtime bundle is version 3.4.0 or later. On Linux, the security
     * UI bundle must also be present and resolved, starting or active. For example, version
     * "3.3.2" gives false, and a missing runtime bundle gives false.
     */
    private boolean showSaveCredentials() {
        Bundle commonBundle = Platform.getBundle("org.eclipse.core.runtime");
        if (commonBundle == null) {
            return false;
        }
        String strVersion = commonBundle.getHeaders().get(Constants.BUNDLE_VERSION);
        if (new Version(strVersion).compareTo(new Version(3, 4, 0)) >= 0) {
            if (Platform.getOS().equals(Platform.OS_LINUX)) {
                //not everybody has this bundle for Linux
                Bundle commonUIBundle = Platform.getBundle("org.eclipse.equinox.security.ui");
                if (commonUIBundle == null) {
                    return false;
                }
                int state = commonUIBundle.getState();
                if (state != Bundle.ACTIVE && state != Bundle.STARTING && state != Bundle.RESOLVED) {
                    return false;
                } else {
                    return true;
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the UI thread from a button or key handler. The text fields are read here, before
     * close disposes them.
     */
    protected void doOk() {
        credentials.setUsername(userName.getText());
        credentials.setPassword(password.getText());
        if (domain != null) {
            credentials.setDomain(nullIfEmpty(domain.getText()));
        }
        credentials.setStored(saveButton == null ? false : saveButton.getSelection());
        close();
    }

    /**
     * A blank or whitespace-only string becomes null; anything else is returned untrimmed. For
     * example, "  " gives null and " corp " stays " corp ".
     */
    protected String nullIfEmpty(String str) {
        if (str.trim().length() == 0) {
            return null;
        } else {
            return str;
        }
    }

    private void addModifyListener(Text text) {
        text.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent e) {
                validateOK();
            }
        });
    }

    /**
     * The length checks are not trimmed, so a user name or password of a single space still
     * enables OK.
     */
    protected void validateOK() {
        boolean enabled = true;
        if (userName.getText().length() == 0) {
            enabled = false;
        } else if (password.getText().length() == 0) {
            enabled = false;
        }
        okButton.setEnabled(enabled);
    }

    // create the window
    private void createShell(Shell parent, String title) {
        // Without a parent, the shell is created as a top-level window; both branches use
        // application-modal style.
        if (parent != null) {
            shell = new Shell(parent, SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.MIN | SWT.APPLICATION_MODAL);
        } else {
            shell = new Shell(SWT.CLOSE | SWT.TITLE | SWT.BORDER | SWT.MIN | SWT.APPLICATION_MODAL);
        }
        shell.setText(title);
        Image image128 = CommonUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.128");
        Image image64 = CommonUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.64");
        Image image32 = CommonUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.32");
        Image image16 = CommonUIActivator.getImage(new SystemOverrideScope(), "com.privavik.pulse.client.image.pulse.branding.16");
        // All four icon sizes are set only when both large images were found; otherwise just the
        // 32 and 16 images are passed.
        if (image128 != null && image64 != null) {
            shell.setImages(new Image[] { image128, image64, image32, image16 });
        } else {
            shell.setImages(new Image[] { image32, image16 });
        }
        shell.setLayout(new FillLayout());
    }

    /**
     * Uses Display.getCurrent, so this must run on the UI thread. For example, on a 1920x1080
     * monitor at the origin, a 400x300 dialog lands at x=760, y=390.
     */
    private void sizeAndCenterShell() {
        Display display = Display.getCurrent();
        Monitor monitor = display.getPrimaryMonitor();
        Rectangle screenArea = monitor.getBounds();
        shell.pack(true);
        Rectangle bounds = shell.getBounds();
        bounds.x = screenArea.x + (screenArea.width - bounds.width) / 2;
        bounds.y = screenArea.y + (screenArea.height - bounds.height) / 2;
        shell.setBounds(bounds);
    }

    public Shell getShell() {
        return shell;
    }

    /**
     * The constructor has already opened the shell, so this mainly runs the event loop. An
     * exception thrown during dispatch is printed and the loop keeps going until the shell is
     * disposed. display.update flushes pending paints before the result is returned.
     */
    public NetworkCredentials open() {
        shell.open();
        Display display = shell.getDisplay();
        while (shell != null && !shell.isDisposed()) {
            try {
                if (!display.readAndDispatch()) display.sleep();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        display.update();
        return credentials;
    }

    /**
     * Disposal is deferred with asyncExec so that it runs after the current event handler returns.
     * The second isDisposed check covers a close that was queued twice, such as Enter followed by
     * a click.
     */
    public void close() {
        if (!shell.isDisposed()) {
            Display display = shell.getDisplay();
            display.asyncExec(new Runnable() {

                public void run() {
                    if (!shell.isDisposed()) {
                        shell.close();
                        shell.dispose();
                    }
                }
            });
        }
    }
}
