/*
 * Shows every group-member permission except PENDING in a checkbox table, lets the user tick them
 * and describes the selected one in a text pane below. The group member's current permissions set
 * the starting checks. While ADMIN is checked, every other visible row is drawn grayed, both at
 * startup and when ADMIN is toggled. Graying never changes a row's checked state. When OK is
 * pressed, the checked rows are captured so callers can read them through getCheckedPermissions
 * after the dialog closes.
 */
package com.privavik.pulse2.common.ui.dialogs;

import com.privavik.pulse2.model.EnumSet;
import com.privavik.pulse2.model.RealmGroupMember;
import com.privavik.pulse2.model.RealmGroupMemberPermissions;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormText;

public class EditRealmGroupMemberPermissionsDialog extends TitleAreaDialog {

    /**
     * Only read, in setInitialCheckedElements, to seed the check marks; the dialog never writes
     * the user's choices back to this member.
     */
    private RealmGroupMember groupMember;

    private CheckboxTableViewer viewer;

    private FormText formText;

    /**
     * Stays null unless OK is pressed, so a caller that reads it after Cancel or a window close
     * gets null.
     */
    private Object[] checkedPermissions;

    public EditRealmGroupMemberPermissionsDialog(Shell parentShell, RealmGroupMember groupMember) {
        super(parentShell);
        // Adds resize, maximise, minimise, close and title decorations to the default dialog
        // style.
        setShellStyle(getShellStyle() | SWT.RESIZE | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.TITLE);
        this.groupMember = groupMember;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Edit User Permissions");
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
    }

    @Override
    protected Control createDialogArea(Composite parent) {

        // TitleAreaDialog's own area composite; the table and description pane are nested in a
        // child composite so they get their own single-column grid.
        Composite area = (Composite) super.createDialogArea(parent);

        setTitle("Select User Permissions");
        setMessage("Check permissions for the group member.  You can also view more information about each permission by selecting it.");

        Composite composite = new Composite(area, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        composite.setLayout(layout);

        // SWT.SINGLE keeps at most one row selected, which is what updateFormText relies on when
        // it reads only the first selected element.
        viewer = CheckboxTableViewer.newCheckList(composite,
                SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
        viewer.setContentProvider(new ArrayContentProvider());
        viewer.setLabelProvider(new RealmGroupMemberPermissionsLabelProvider());
        viewer.setSorter(new RealmGroupMemberPermissionsSorter());
        // The content provider returns every enum constant, so this filter is what keeps PENDING
        // out of the table.
        viewer.addFilter(new RealmGroupMemberPermissionsFilter());

        GridData viewerData = new GridData(SWT.FILL, SWT.FILL, true, true);
        viewer.getTable().setLayoutData(viewerData);

        // Selecting a row, as opposed to ticking it, refreshes the description pane.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            public void selectionChanged(SelectionChangedEvent event) {
                updateFormText();
            }
        });

        // Only check changes reach updateCheckState, which handles the ADMIN graying.
        viewer.addCheckStateListener(new ICheckStateListener() {

            public void checkStateChanged(CheckStateChangedEvent event) {
                updateCheckState(event);
            }
        });

        formText = new FormText(composite, SWT.WRAP | SWT.BORDER);
        GridData formTextData = new GridData(SWT.FILL, SWT.FILL, true, true);
        formText.setLayoutData(formTextData);

        // The input must be set before setInitialCheckedElements, because that method re-reads the
        // input through the content provider.
        viewer.setInput(RealmGroupMemberPermissions.values());
        setInitialCheckedElements();

        return area;
    }

    /**
     * Maps the single selected permission to a fixed sentence. With no selection, getFirstElement
     * gives null, no branch matches and the pane is cleared to the empty string. Calling equals on
     * the constant keeps a null selection from throwing.
     */
    protected void updateFormText() {
        RealmGroupMemberPermissions permission = (RealmGroupMemberPermissions) ((IStructuredSelection) viewer
                .getSelection()).getFirstElement();

        String description = "";
        if (RealmGroupMemberPermissions.ADDMEMBERS.equals(permission)) {
            description = "Allows the group member to invite new members to the group.";
        } else if (RealmGroupMemberPermissions.ADMIN.equals(permission)) {
            description = "The group member is a group administrator.  They will be able to perform all actions in the group including setting permissions for all other members.";
        } else if (RealmGroupMemberPermissions.DELETEMEMBERS.equals(permission)) {
            description = "Allows the group member to remove members from the group.  This can include group administrators.";
        } else if (RealmGroupMemberPermissions.SHAREBLUEPRINTS.equals(permission)) {
            description = "Allows the group member to share profiles with the group.  They will also be able to remove profiles they have previously shared.";
        } else if (RealmGroupMemberPermissions.VIEWBLUEPRINTS.equals(permission)) {
            description = "Allows the group member to see all profiles shared with the group.";
        } else if (RealmGroupMemberPermissions.VIEWMEMBERS.equals(permission)) {
            description = "Allows the group member to see all members of the group.";
        }
        formText.setText(description, false, false);
    }

    /**
     * Runs once from createDialogArea, after the viewer has its input, to mirror the member's
     * stored permissions.
     */
    private void setInitialCheckedElements() {
        EnumSet permissions = groupMember.getPermissions();
        // Checks each stored permission; a stored PENDING has no visible row to show a check on.
        viewer.setCheckedElements(permissions.toArray());

        //initialize grayed
        if (permissions.contains(RealmGroupMemberPermissions.ADMIN)) {
            // Rebuilds the list of visible rows by hand: the content provider returns all
            // constants, and each viewer filter is then applied in turn, so PENDING drops out.
            IStructuredContentProvider contentProvider = (IStructuredContentProvider) viewer.getContentProvider();
            Object elements[] = contentProvider.getElements(viewer.getInput());
            ViewerFilter[] filters = viewer.getFilters();
            for (int i = 0; i < filters.length; i++) {
                // The element array is also passed as the parent argument; the filter in this
                // class ignores its parent argument.
                elements = filters[i].filter(viewer, elements, elements);
            }

            for (int i = 0; i < elements.length; i++) {
                Object element = elements[i];
                if (!RealmGroupMemberPermissions.ADMIN.equals(element)) {
                    // Every visible row except ADMIN is grayed. Its checked state stays exactly as
                    // loaded.
                    viewer.setGrayed(element, true);
                }
            }
        }
    }

    /**
     * Only an ADMIN toggle does anything here. It repeats the visible-row scan from
     * setInitialCheckedElements, then grays or ungrays every other row to match ADMIN's new
     * checked state.
     */
    protected void updateCheckState(CheckStateChangedEvent event) {
        Object element = event.getElement();
        if (element instanceof RealmGroupMemberPermissions) {
            RealmGroupMemberPermissions permission = (RealmGroupMemberPermissions) element;
            if (RealmGroupMemberPermissions.ADMIN.equals(permission)) {
                IStructuredContentProvider contentProvider = (IStructuredContentProvider) viewer.getContentProvider();
                Object elements[] = contentProvider.getElements(viewer.getInput());
                ViewerFilter[] filters = viewer.getFilters();
                for (int i = 0; i < filters.length; i++) {
                    elements = filters[i].filter(viewer, elements, elements);
                }
                for (int i = 0; i < elements.length; i++) {
                    Object elem = elements[i];
                    if (!RealmGroupMemberPermissions.ADMIN.equals(elem)) {
                        // For example, unchecking ADMIN ungrays VIEWMEMBERS but leaves its tick as
                        // it was. The result of getCheckedElements is unaffected either way.
                        viewer.setGrayed(elem, event.getChecked());
                    }
                }
            }
        }
    }

    @Override
    protected void okPressed() {
        // Read before super.okPressed closes the dialog, while the table widget still exists to be
        // queried.
        checkedPermissions = viewer.getCheckedElements();
        super.okPressed();
    }

    @Override
    protected Point getInitialSize() {
        // Fixed starting size of 400 by 400 pixels; the shell remains resizable.
        return new Point(400, 400);
    }

    public Object[] getCheckedPermissions() {
        return checkedPermissions;
    }

    /**
     * Gives each known permission a user-facing phrase. Anything else falls back to
     * LabelProvider's default text.
     */
    private static class RealmGroupMemberPermissionsLabelProvider extends LabelProvider {

        @Override
        public String getText(Object element) {
            if (element instanceof RealmGroupMemberPermissions) {
                RealmGroupMemberPermissions permission = (RealmGroupMemberPermissions) element;
                if (RealmGroupMemberPermissions.ADDMEMBERS.equals(permission)) {
                    return "Invite users to group";
                } else if (RealmGroupMemberPermissions.ADMIN.equals(permission)) {
                    return "Group administrator";
                } else if (RealmGroupMemberPermissions.DELETEMEMBERS.equals(permission)) {
                    return "Remove users from group";
                } else if (RealmGroupMemberPermissions.SHAREBLUEPRINTS.equals(permission)) {
                    return "Share and stop sharing profiles with the group";
                } else if (RealmGroupMemberPermissions.VIEWBLUEPRINTS.equals(permission)) {
                    return "View all profiles shared with group";
                } else if (RealmGroupMemberPermissions.VIEWMEMBERS.equals(permission)) {
                    return "View all members of the group";
                }
            }
            return super.getText(element);
        }
    }

    private static class RealmGroupMemberPermissionsFilter extends ViewerFilter {

        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            if (element instanceof RealmGroupMemberPermissions) {
                RealmGroupMemberPermissions permission = (RealmGroupMemberPermissions) element;
                // Every permission except PENDING is shown; elements that are not permissions are
                // rejected.
                return !permission.equals(RealmGroupMemberPermissions.PENDING);
            }
            return false;
        }

    }

    /**
     * Orders rows by a fixed rank instead of by label text: ADMIN first, then the member
     * permissions, then the profile permissions.
     */
    private static class RealmGroupMemberPermissionsSorter extends ViewerSorter {

        @Override
        public int compare(Viewer viewer, Object e1, Object e2) {

            if (e1 instanceof RealmGroupMemberPermissions && e2 instanceof RealmGroupMemberPermissions) {
                RealmGroupMemberPermissions p1 = (RealmGroupMemberPermissions) e1;
                RealmGroupMemberPermissions p2 = (RealmGroupMemberPermissions) e2;
                // Ranks are small, so the subtraction cannot overflow. For example, ADMIN (1)
                // against VIEWMEMBERS (2) gives -1, so ADMIN sorts first.
                return getPermissionValue(p1) - getPermissionValue(p2);
            }
            return super.compare(viewer, e1, e2);
        }

        private int getPermissionValue(RealmGroupMemberPermissions p) {
            if (RealmGroupMemberPermissions.ADMIN.equals(p)) {
                return 1;
            } else if (RealmGroupMemberPermissions.VIEWMEMBERS.equals(p)) {
                return 2;
            } else if (RealmGroupMemberPermissions.ADDMEMBERS.equals(p)) {
                return 3;
            } else if (RealmGroupMemberPermissions.DELETEMEMBERS.equals(p)) {
                return 4;
            } else if (RealmGroupMemberPermissions.VIEWBLUEPRINTS.equals(p)) {
                return 5;
            } else if (RealmGroupMemberPermissions.SHAREBLUEPRINTS.equals(p)) {
                return 6;
            } else {
                // Any other constant, such as PENDING, ranks -1, which would place it ahead of
                // ADMIN; the filter already keeps PENDING out of the table.
                return -1;
            }
        }
    }

}
