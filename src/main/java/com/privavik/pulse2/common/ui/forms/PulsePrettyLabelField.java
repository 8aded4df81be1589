/*
 * Shows a header block of image, bold title, italic audience line and wrapped description, filled
 * from values given through the setters rather than from the model. createControl builds a
 * three-column grid: the image spans two rows, the title and audience share the first row, and the
 * description spans the second row. refresh copies the stored values into the labels, so it needs
 * createControl to have run and shows only values set before it. getAttribute returns null and
 * commit does nothing, so the field never writes to a model object.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.maynstall.common.ui.form.IMaynstallField;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class PulsePrettyLabelField implements IMaynstallField {
	/**
	 * Placed in front of the audience, so an audience of admins shows as " for use by admins" next
	 * to the title.
	 */
	private static String AUDIENCE_PREFIX = " for use by ";
	
	private IManagedForm m_form;
	
	private Label imageLabel;
	private Label titleLabel;
	private Label audienceLabel;
	private Label descriptionLabel;
	
	/**
	 * Bold and italic variants of the label fonts, created in createControl and disposed together
	 * with the container.
	 */
	private Font titleFont;
    private Font audienceFont;
	
	/**
	 * Values kept by the setters until the next refresh shows them; refresh skips a null image,
	 * title or description.
	 */
	private ImageDescriptor image;
	private String title;
	private String audience;
	private String description;
	
	public PulsePrettyLabelField(IManagedForm form) {
		this.m_form = form;
	}
	
	public void createControl(Composite parent) {
		FormToolkit toolkit = m_form.getToolkit();
		Composite container = toolkit.createComposite(parent, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		// Fixed size hints of 300 by 100 pixels; the container also spans two columns of the
		// parent grid.
		gd.widthHint=300;
		gd.heightHint=100;
		container.setLayoutData(gd);
		
		GridLayout containerLayout= new GridLayout(3, false);
		containerLayout.marginHeight = 3;
		containerLayout.marginWidth = 3;
		containerLayout.marginTop = 0;
		// Zero spacing keeps the title and audience next to each other; the title's indent of 5
		// and the leading space of AUDIENCE_PREFIX provide the gap instead.
		containerLayout.horizontalSpacing = 0;
		containerLayout.verticalSpacing = 0;
		container.setLayout(containerLayout);
		
		imageLabel = toolkit.createLabel(container, "", SWT.NONE);
		GridData titleSpan = new GridData();
		titleSpan.verticalSpan = 2;
		titleSpan.horizontalIndent = 2;
		imageLabel.setLayoutData(titleSpan);

		titleLabel = toolkit.createLabel(container, "", SWT.NONE);
		titleSpan = new GridData();
		titleSpan.horizontalSpan = 1;
		titleSpan.horizontalIndent = 5;
		// Bottom alignment, also used for the audience label, keeps the bold title and the italic
		// audience on a shared bottom edge.
		titleSpan.verticalAlignment = SWT.END;
		titleLabel.setLayoutData(titleSpan);
		// The font is derived from the label's current font, so the label must already exist when
		// this is called.
		createTitleFont(container);
		titleLabel.setFont(titleFont);
		
		audienceLabel = toolkit.createLabel(container, "", SWT.WRAP);
		createSubtitleFont(container);
		audienceLabel.setFont(audienceFont);
		titleSpan = new GridData(GridData.FILL_HORIZONTAL);
		titleSpan.horizontalIndent = 0;
		titleSpan.verticalAlignment = SWT.END;
		audienceLabel.setLayoutData(titleSpan);
		
		descriptionLabel = toolkit.createLabel(container, "", SWT.WRAP);
		titleSpan = new GridData(GridData.FILL_HORIZONTAL);
		titleSpan.horizontalIndent = 5;
		titleSpan.horizontalSpan = 2;
		titleSpan.verticalIndent = 1;
		titleSpan.verticalAlignment = SWT.BEGINNING;
		descriptionLabel.setLayoutData(titleSpan);
		// The fonts and the image shown last are released with the controls; a later
		// createControl makes new fonts.
		container.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				titleFont.dispose();
				titleFont = null;
				audienceFont.dispose();
				audienceFont = null;
				if (imageLabel.getImage() != null)
					imageLabel.getImage().dispose();
			}
		});
	}
			

	private void createTitleFont(Composite parent) {
        if (titleFont != null)
            return;
        // Only the first FontData entry is used; its name, height and style are kept, and BOLD is
        // added to the style.
        FontData fontData = titleLabel
                .getFont().getFontData()[0];
        titleFont = new Font(parent.getDisplay(), fontData.getName(),
                fontData.getHeight(), fontData.getStyle() | SWT.BOLD);
    } 
	
	 private void createSubtitleFont(Composite parent) {
	        if (audienceFont != null)
	            return;
	        FontData fontData = audienceLabel
	                .getFont().getFontData()[0];
	        // Same derivation as the title font, adding ITALIC instead of BOLD.
	        audienceFont = new Font(parent.getDisplay(), fontData.getName(),
	                fontData.getHeight(), fontData.getStyle() | SWT.ITALIC);
	    } 
	
	public String getAttribute() {
		return null;
	}

	/**
	 * A null image, title or description leaves the previous label content in place; a new image
	 * releases the one it replaces. The audience line is always rewritten, with AUDIENCE_PREFIX in
	 * front, and is empty while no audience is set.
	 */
	public void refresh(Object modelObject) {
		if (image != null) {
			Image oldImage = imageLabel.getImage();
			// A new Image is created from the descriptor on every refresh; the label holds it
			// until it is replaced or the container is disposed.
			imageLabel.setImage(image.createImage());
			if (oldImage != null)
				oldImage.dispose();
		}
        if (title != null) {
			titleLabel.setText(title);
        }
		audienceLabel.setText(audience == null ? "" : AUDIENCE_PREFIX + audience);
        if (description != null) {
			descriptionLabel.setText(description);
        }
	}

	public void commit(Object modelObject, boolean onSave) {
	}

	public void setImage(ImageDescriptor image) {
		this.image = image;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setAudience(String audience) {
		this.audience = audience;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
}
