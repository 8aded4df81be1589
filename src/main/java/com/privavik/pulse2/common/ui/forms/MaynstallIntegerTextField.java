/*
 * Form field that shows an integer attribute as a label plus a text box. It is editable only if
 * not constructed read-only. The editable box accepts only digits, up to 12 characters. Typing
 * marks the field and its section dirty, and losing focus commits the text through an accessor
 * that checks it parses as an int. Read-only fields use a StyledText instead, so m_text and
 * m_styledText are never both created. refreshFromAccessor and commitToAccessor pick between them
 * using the same read-only flag.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.maynstall.common.ui.form.AbstractMaynstallField;
import org.eclipse.maynstall.common.ui.form.AbstractMaynstallFieldSectionPart;
import org.eclipse.maynstall.common.ui.form.IValueAccessor;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.IManagedForm;

/**
 * <code>MaynstallIntegerTextField</code> implements a text field that
 * only accepts digits and limits the size of the input.
 * 
 */
public class MaynstallIntegerTextField extends AbstractMaynstallField {
    
    private final String m_labelString;
    private Text m_text;
    private StyledText m_styledText;
    
    /**
     * Only consulted for read-only fields; editable text boxes get their style from the form
     * toolkit.
     */
    private boolean m_showBorderInReadOnly = true;
    
    /**
     * Whitelist for the verify listener. There is no minus sign, so negative values cannot be
     * typed.
     */
    private static final String INT_CHARS = "0123456789";
    
    public MaynstallIntegerTextField(final String labelString, final IntegerAttributeValueAccessor valueAccessor, final IManagedForm form,
            final AbstractMaynstallFieldSectionPart sectionPart, final boolean isReadOnly) {
        super(form, sectionPart, valueAccessor, isReadOnly);
        m_labelString = labelString;
    }
    
    public MaynstallIntegerTextField(final String labelString, final String key, final IManagedForm form,
            final AbstractMaynstallFieldSectionPart sectionPart, final boolean isReadOnly) {
        // Builds its own IntegerAttributeValueAccessor for the given attribute key.
        super(form, sectionPart, new IntegerAttributeValueAccessor(key), isReadOnly);
        m_labelString = labelString;
    }
    
    /**
     * Allows for the constructor to indicate if the borders should be shown for a
     * read-only control
     * 
     * @param labelString
     * @param valueAccessor
     * @param form
     * @param sectionPart
     * @param isReadOnly
     * @param showBorderInReadOnly
     */
    public MaynstallIntegerTextField(final String labelString, final IntegerAttributeValueAccessor valueAccessor,
            final IManagedForm form, final AbstractMaynstallFieldSectionPart sectionPart, final boolean isReadOnly,
            final boolean showBorderInReadOnly) {
        this(labelString, valueAccessor, form, sectionPart, isReadOnly);
        m_showBorderInReadOnly = showBorderInReadOnly;
    }
    
    public MaynstallIntegerTextField(final String labelString, final String key, final IManagedForm form,
            final AbstractMaynstallFieldSectionPart sectionPart, final boolean isReadOnly, final boolean showBorderInReadOnly) {
        this(labelString, key, form, sectionPart, isReadOnly);
        m_showBorderInReadOnly = showBorderInReadOnly;
    }
    
    @Override
    public void createControl(Composite parent) {
        
        createLabel(parent, m_labelString);
        
        if (m_isReadOnly) {
            int style = SWT.SINGLE | SWT.READ_ONLY;
            if (m_showBorderInReadOnly) {
                style |= SWT.BORDER;
            }
            m_styledText = new StyledText(parent, style);
            
            setControl(m_styledText);
            
            GridData textData = new GridData(GridData.FILL_HORIZONTAL);
            // A width hint of 40 pixels combined with horizontal fill; the field still stretches
            // with its column.
            textData.widthHint = 40;
            m_styledText.setLayoutData(textData);

        } else {
            m_text = getManagedForm().getToolkit().createText(parent, "");
            
            setControl(m_text);
            
            GridData textData = new GridData(GridData.FILL_HORIZONTAL);
            textData.widthHint = 40;
            m_text.setLayoutData(textData);
            
            // Twelve digits can exceed the int range, and such text is rejected by the accessor's
            // parse when committed.
            m_text.setTextLimit(12);
            
            m_text.addModifyListener(new ModifyListener() {
                
                public void modifyText(final ModifyEvent e) {
                    // refreshFromAccessor calls setText during a refresh. Without this guard,
                    // every refresh would mark the section dirty.
                    if (!MaynstallIntegerTextField.this.isInRefresh()) {
                        MaynstallIntegerTextField.this.getSectionPart().markDirty();
                        MaynstallIntegerTextField.this.m_isDirty = true;
                    }
                }
            });
            
            m_text.addFocusListener(new FocusAdapter() {
                
                @Override
                public void focusLost(FocusEvent e) {
                    
                    // if we lost focus and if we are dirty
                    if (MaynstallIntegerTextField.this.m_isDirty) {
                        
                        // do commit
                        MaynstallIntegerTextField.this.commit(getManagedForm().getInput(), false);
                        
                    }
                }
            });

            m_text.addVerifyListener(new VerifyListener() {

                @Override
                public void verifyText(VerifyEvent e) {
                    
                    // Deletions arrive with empty text, so the loop does not run and they are
                    // allowed. A paste such as "12a" is refused as a whole, not trimmed.
                    char[] chars = e.text.toCharArray();
                    
                    for (int i = 0; i < chars.length; i++) {
                        
                        if (INT_CHARS.indexOf(chars[i]) == -1) {
                            e.doit = false;
                            break;
                        }
                    }
                }
                
            });
        }
    }
    
    @Override
    protected void commitToAccessor(IValueAccessor accessor, boolean shouldCommitToModel) {
        // Only an editable, dirty field commits, which also ensures m_text exists here.
        if (m_isDirty && !m_isReadOnly) {
            // make sure we're not just setting this to ""
            String committed = m_text.getText();
            
            // An empty box commits null rather than "". The accessor skips parsing for null, so
            // clearing the field clears the attribute instead of failing the int parse.
            if (committed.length() == 0) {
                committed = null;
            }
            
            accessor.set(committed);
            
            // Cleared only after set returns. If the accessor throws, the field stays dirty and
            // will try again on the next focus loss.
            m_isDirty = false;
        }
    }
    
    @Override
    protected void refreshFromAccessor(IValueAccessor accessor, AttributeState currentState) {
        
        // A null value from the accessor, which also covers non-Integer values, is shown as an
        // empty box.
        String str = accessor.asString();
        if (str == null) {
            str = "";
        }
        
        if (m_isReadOnly) {
            m_styledText.setText(str);
        } else {
            // setText fires the modify listener, so skipping unchanged text avoids needless events
            // and keeps the caret where it is.
            if (!str.equals(m_text.getText())) {
                m_text.setText(str);
            }
            
            // only do this if something changed
            if (m_text.getEditable() != currentState.modifiable) {
                // Editability follows the attribute's current state, so a non-modifiable attribute
                // locks the box even though the field was built editable.
                m_text.setEditable(currentState.modifiable);
            }
        }
    }
}
