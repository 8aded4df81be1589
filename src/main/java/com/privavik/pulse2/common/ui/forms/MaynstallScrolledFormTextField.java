/*
 * A display-only field that shows the accessor's string in a bordered, vertically scrolling
 * FormText. createControl wraps a ScrolledFormText in a small-margin composite.
 * refreshFromAccessor replaces the text as plain text, with tag parsing and URL expansion off, and
 * then reflows. commitToAccessor is empty, so nothing typed or changed here ever reaches the
 * accessor.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.maynstall.common.ui.form.AbstractMaynstallField;
import org.eclipse.maynstall.common.ui.form.AbstractMaynstallFieldSectionPart;
import org.eclipse.maynstall.common.ui.form.IValueAccessor;
import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledFormText;

public class MaynstallScrolledFormTextField extends AbstractMaynstallField {

    private ScrolledFormText m_scrolledFormText;
    
    public MaynstallScrolledFormTextField( AbstractMaynstallFieldSectionPart sectionPart, IValueAccessor accessor, IManagedForm form, boolean isReadOnly ) {
        super( form, sectionPart, accessor, isReadOnly );
    }
    
    public void createControl( Composite parent )  {
        // The wrapper composite carries the outer layout data and a 2-pixel margin around the
        // bordered scroller.
        Composite composite = new Composite( parent, SWT.NULL );
        getManagedForm().getToolkit().adapt( composite );
        composite.setLayoutData( createControlLayoutData() );
        GridLayout gridLayout = new GridLayout( 1, false );
        gridLayout.marginHeight = 2;
        gridLayout.marginWidth = 2;
        gridLayout.marginRight = 2;
        composite.setLayout( gridLayout );
        
        // The third argument makes the scroller create its own FormText, which getFormText()
        // returns from here on.
        m_scrolledFormText = new ScrolledFormText( composite, SWT.BORDER | SWT.V_SCROLL, true );
        getManagedForm().getToolkit().adapt( m_scrolledFormText );
        getManagedForm().getToolkit().adapt( m_scrolledFormText.getFormText(), true, true );
        m_scrolledFormText.setExpandVertical( true );
        m_scrolledFormText.setExpandHorizontal( false );
        m_scrolledFormText.setLayoutData( new GridData( GridData.FILL_BOTH ) );

        m_scrolledFormText.getFormText().marginHeight = 2;
        m_scrolledFormText.getFormText().marginWidth = 2;
        // Whitespace is kept as given, so line breaks and runs of spaces in the value stay
        // visible.
        m_scrolledFormText.getFormText().setWhitespaceNormalized( false );
        // Reflow recomputes the scrolled content size after the margin changes;
        // refreshFromAccessor reflows again after each new text so the scroll range fits it.
        m_scrolledFormText.reflow( true );
    }
    
    protected void commitToAccessor( IValueAccessor accessor, boolean isSave ) {
    }

    protected void refreshFromAccessor( IValueAccessor accessor, AttributeState state ) {
        m_scrolledFormText.getFormText().setText( accessor.asString(), false, false );
        m_scrolledFormText.reflow( true );
    }
    
    protected GridData createControlLayoutData() {
        GridData gridData = new GridData( GridData.FILL_BOTH );
        gridData.grabExcessHorizontalSpace = true;
        // FILL_BOTH already fills and grabs in both directions, and the 40-pixel height hint sets
        // the preferred height before any extra space is shared out.
        gridData.heightHint = 40;
        return gridData;
    }
}
