/*
 * A labelled multi-line text field that shows and edits one attribute through an IValueAccessor.
 * In read-only mode it builds a wrapped, read-only StyledText. Otherwise it builds an editable
 * Text: user edits mark the section part and the field dirty, and losing focus while dirty commits
 * against the form input. commitToAccessor writes the text back, storing empty text as null, and
 * clears the dirty flag. refreshFromAccessor pushes the accessor's string into whichever widget
 * exists, so createControl must run before either of them.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.maynstall.common.ui.form.AbstractMaynstallField;
import org.eclipse.maynstall.common.ui.form.AbstractMaynstallFieldSectionPart;
import org.eclipse.maynstall.common.ui.form.IValueAccessor;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;

public class MaynstallMultiLineTextWithLabelField extends
		AbstractMaynstallField {

	private final String m_labelString;

	/**
	 * Only one of these two is created by createControl, chosen by m_isReadOnly, and the other
	 * stays null, so every use must branch on m_isReadOnly the same way.
	 */
	private Text m_text;
	private StyledText m_styledText;

	public MaynstallMultiLineTextWithLabelField(String labelString,
			IValueAccessor accessor, IManagedForm form,
			AbstractMaynstallFieldSectionPart sectionPart, boolean isReadOnly) {
		super(form, sectionPart, accessor, isReadOnly);
		m_labelString = labelString;
	}

	public MaynstallMultiLineTextWithLabelField(String labelString,
			String attributeName, IManagedForm form,
			AbstractMaynstallFieldSectionPart sectionPart, boolean isReadOnly) {
		super(form, sectionPart, attributeName, isReadOnly);
		m_labelString = labelString;
	}

	public void createControl(Composite parent) {
		// The label is created before the text control, so in the parent's grid it takes the cell
		// just before the control.
		createLabel(parent, m_labelString);
		if (m_isReadOnly) {
			// The read-only widget has a border style of its own, and the toolkit adapt call gives
			// it form colours and focus and keyboard tracking.
			m_styledText = new StyledText(parent, SWT.MULTI | SWT.READ_ONLY
					| SWT.WRAP | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			getManagedForm().getToolkit().adapt(m_styledText, true, true);
			setControl(m_styledText);
			m_styledText.setLayoutData(createControlLayoutData());
		} else {
			m_text = getManagedForm().getToolkit().createText(parent, "",
					SWT.MULTI | SWT.WRAP | SWT.H_SCROLL | SWT.V_SCROLL);
			setControl(m_text);
			m_text.setLayoutData(createControlLayoutData());
			m_text.addModifyListener(new ModifyListener() {
				public void modifyText(ModifyEvent e) {
					// ModifyEvent also fires for programmatic setText, such as the one in
					// refreshFromAccessor, so only changes made outside isInRefresh() count as
					// user edits.
					if (!isInRefresh()) {
						getSectionPart().markDirty();
						m_isDirty = true;
					}
				}
			});
			m_text.addFocusListener(new FocusAdapter() {
				public void focusLost(FocusEvent e) {
					// Commits only after an edit, so tabbing through the field without typing
					// writes nothing; commit gets fireEvents false.
					if (m_isDirty) {
						commit(getManagedForm().getInput(), false);
					}
				}
			});
		}
	}

	protected GridData createControlLayoutData() {
		GridData gridData;
		gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The small width hint lets the width come from FILL and horizontal grab rather than from
		// the text's content. The fixed 75-pixel height hint, with no vertical grab, keeps the box
		// from growing with its text.
		gridData.widthHint = 40;
		gridData.heightHint = 75;
		return gridData;
	}

	/**
	 * Creates the label of the field, shown as a hyperlink when a handler is
	 * set.
	 */
	protected void createLabel(Composite parent, String labelString) {
		// With a handler, a hyperlink and a plain label are both created in one StackLayout
		// composite, and only topControl is visible; it is set to the hyperlink here, so the label
		// stays hidden unless topControl is changed.
		if (getHandler() != null) {
			Composite composite = getManagedForm().getToolkit()
					.createComposite(parent, SWT.NULL);
			GridData compositeData = new GridData(SWT.FILL, SWT.FILL, false, false);
			composite.setLayoutData(compositeData);

			setHyperlinkStack(new StackLayout());
			composite.setLayout(getHyperlinkStack());

			setHyperlink(getManagedForm().getToolkit().createHyperlink(
					composite, labelString, SWT.NULL));
			GridData hyperlinkData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
			getHyperlink().setLayoutData(hyperlinkData);
			getHyperlink().addHyperlinkListener(new HyperlinkAdapter() {
				public void linkActivated(HyperlinkEvent e) {
					// Activating the link hands this field's accessor to the handler.
					getHandler().hyperlinkActivated(getAccessor());
				}
			});
			getHyperlinkStack().topControl = getHyperlink();

			setLabel(getManagedForm().getToolkit().createLabel(composite,
					labelString));
			GridData labelData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
			getLabel().setLayoutData(labelData);
		} else {
			setLabel(getManagedForm().getToolkit().createLabel(parent,
					labelString));
			GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
			getLabel().setLayoutData(gridData);
		}
	}

	protected void commitToAccessor(IValueAccessor accessor, boolean isSave) {
		// The read-only check also guards m_text, which is null in read-only mode.
		if (m_isDirty && !m_isReadOnly) {
			String newValue = m_text.getText();
			// Empty text is stored as null, so clearing the box unsets the value;
			// refreshFromAccessor maps null back to empty text.
			if (newValue.length() == 0) {
				newValue = null;
			}
			accessor.set(newValue);
			m_isDirty = false;
		}
	}

	protected void refreshFromAccessor(IValueAccessor accessor,
			AttributeState state) {
		String value = accessor.asString();
		// SWT text widgets reject a null string, so null is shown as empty text.
		if (value == null)
			value = "";
		if (m_isReadOnly) {
			m_styledText.setText(value);
		} else {
			
			// Skipping an unchanged value avoids a needless ModifyEvent and keeps the caret where
			// it is.
			if (!value.equals(m_text.getText()))
				m_text.setText(value);
			// Even an editable field follows the attribute state, so a non-modifiable attribute
			// locks the text until a later refresh reports it modifiable.
			if (m_text.getEditable() != state.modifiable)
				m_text.setEditable(state.modifiable);

		}

	}

}
