/*
 * Shows a Date property of a model proxy as single-line read-only text, with an optional label in
 * front of it. The property's IAttribute is looked up on the first refresh, from the object passed
 * in, and reused on every later refresh. createControl must run before refresh, because refresh
 * writes into the text widget, and commit does nothing because the value cannot be edited.
 */
package com.privavik.pulse2.common.ui.forms;

import java.text.DateFormat;
import java.util.Date;

import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.maynstall.common.ui.form.IMaynstallField;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.core.exceptions.AttributeException;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Read Only Date Text Field.
 * Provides a read-only text field that shows a model object property of Date type,
 * formatted as date and time.
 */
public class PulseReadOnlyDateTextField implements IMaynstallField {
	private String labelString;
	private String attributeName;
	private IAttribute attribute;
	private IManagedForm form;
	private StyledText dateText;
	/**
	 * Long date style and long time style in the default locale, built once in the constructor.
	 */
	private DateFormat format;
	
	public PulseReadOnlyDateTextField(String label, String attribute, IManagedForm form) {
		this.labelString = label;
		this.attributeName = attribute;
		this.form = form;
		
		format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG);
	}
	
	public void createControl(Composite parent) {
		FormToolkit toolkit = form.getToolkit();
		
		Label label = null;
		// With no label string, only the text widget is added, so the field then takes one parent
		// cell instead of two.
		if (labelString != null) {
			label = toolkit.createLabel(parent, labelString);
			label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		}		
		
		dateText= new StyledText(parent, SWT.SINGLE | SWT.READ_ONLY);
		toolkit.adapt(dateText, true, true);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		// The small width hint combined with horizontal grab lets the text widget take the row's
		// remaining width rather than sizing itself to its content.
		gd.widthHint=40;
		dateText.setLayoutData(gd);
	}

	public String getAttribute() {
		return attributeName;
	}

	public void commit(Object modelObject, boolean onSave) {
	}

	public void refresh(Object modelObject) {
		// The lookup happens only once; later calls use the cached attribute, whatever object they
		// pass.
		if (attribute == null) {
			IModelProxy modelProxy = (IModelProxy) modelObject;
			try {
				attribute = modelProxy.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(attributeName);
			} catch (Exception e) {
				throw new RuntimeException("Error getting attribute value ", e);
			}
		}
		
		Date date = null;
		try {
			date = (Date) attribute.getValue();
		} catch (AttributeException e) {
			throw new RuntimeException("Error getting attribute meta ", e);
		}		
		
		// A null date leaves whatever text is already shown.
		if (date != null) {
			String text = format.format(date);
			dateText.setText(text);
		}
	}

	public ControlDecoration addControlDecoration(Image image, String description, int position, boolean showOnFocus) {
		// Returns null when createControl has not run yet, because there is no control to
		// decorate.
		if (dateText == null)
			return null;

		ControlDecoration result = new ControlDecoration(dateText, position);
		result.setDescriptionText(description);
		result.setImage(image);
		result.setShowOnlyOnFocus(showOnFocus);
		return result;
	}
}
