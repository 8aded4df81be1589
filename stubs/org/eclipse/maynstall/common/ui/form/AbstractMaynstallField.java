package org.eclipse.maynstall.common.ui.form;

import org.eclipse.maynstall.model.core.AttributeState;
import org.eclipse.maynstall.model.core.IAttribute;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.Hyperlink;

/**
 * Stand-in for the Maynstall framework's base of the text fields: it holds the form, the section
 * and the value accessor, hands the model object to the accessor on refresh, and leaves reading
 * and writing the control to the subclass.
 */
public abstract class AbstractMaynstallField implements IMaynstallField {

	protected boolean m_isReadOnly;

	protected boolean m_isDirty;

	private final IManagedForm form;

	private final AbstractMaynstallFieldSectionPart sectionPart;

	private final IValueAccessor accessor;

	private boolean inRefresh;

	private IFieldHyperlinkHandler handler;

	private Control control;

	private Label label;

	private Hyperlink hyperlink;

	private StackLayout hyperlinkStack;

	public AbstractMaynstallField(IManagedForm form, AbstractMaynstallFieldSectionPart sectionPart,
			IValueAccessor accessor, boolean readOnly) {
		this.form = form;
		this.sectionPart = sectionPart;
		this.accessor = accessor;
		this.m_isReadOnly = readOnly;
	}

	/**
	 * The field reads and writes the named attribute of the model object as text.
	 */
	public AbstractMaynstallField(IManagedForm form, AbstractMaynstallFieldSectionPart sectionPart,
			String attributeName, boolean readOnly) {
		this(form, sectionPart, new TextAttributeValueAccessor(attributeName), readOnly);
	}

	public abstract void createControl(Composite parent);

	protected abstract void refreshFromAccessor(IValueAccessor accessor, AttributeState currentState);

	protected abstract void commitToAccessor(IValueAccessor accessor, boolean onSave);

	protected void createLabel(Composite parent, String labelString) {
		setLabel(form.getToolkit().createLabel(parent, labelString));
	}

	public String getAttribute() {
		return accessor.getAttributeKey();
	}

	public void refresh(Object model) {
		accessor.setInput((IModelProxy) model);
		inRefresh = true;
		try {
			refreshFromAccessor(accessor, accessor.getCurrentState());
		} finally {
			inRefresh = false;
		}
	}

	public void commit(Object model, boolean onSave) {
		commitToAccessor(accessor, onSave);
	}

	protected void setControl(Control control) {
		this.control = control;
	}

	public IManagedForm getManagedForm() {
		return form;
	}

	public AbstractMaynstallFieldSectionPart getSectionPart() {
		return sectionPart;
	}

	public boolean isInRefresh() {
		return inRefresh;
	}

	public IValueAccessor getAccessor() {
		return accessor;
	}

	public IFieldHyperlinkHandler getHandler() {
		return handler;
	}

	public void setHandler(IFieldHyperlinkHandler handler) {
		this.handler = handler;
	}

	public Label getLabel() {
		return label;
	}

	public void setLabel(Label label) {
		this.label = label;
	}

	public Hyperlink getHyperlink() {
		return hyperlink;
	}

	public void setHyperlink(Hyperlink hyperlink) {
		this.hyperlink = hyperlink;
	}

	public StackLayout getHyperlinkStack() {
		return hyperlinkStack;
	}

	public void setHyperlinkStack(StackLayout hyperlinkStack) {
		this.hyperlinkStack = hyperlinkStack;
	}

	/**
	 * Reads and writes one attribute of the model object as text.
	 */
	private static class TextAttributeValueAccessor implements IValueAccessor {

		private final String key;

		private IModelProxy model;

		private IAttribute attribute;

		TextAttributeValueAccessor(String key) {
			this.key = key;
		}

		public void setInput(IModelProxy model) {
			this.model = model;
			attribute = model.$MAYNSTALL_getModelObjectMeta().getPropertyMeta(key);
		}

		public Object getModelObject() {
			return model;
		}

		public String getAttributeKey() {
			return key;
		}

		public AttributeState getCurrentState() {
			return attribute.getCurrentState();
		}

		public String asString() {
			try {
				Object value = attribute.getValue();
				return value == null ? null : value.toString();
			} catch (Exception e) {
				throw new RuntimeException("Error reading " + key, e);
			}
		}

		public String[] asStringArray() {
			return null;
		}

		public void set(String value) {
			try {
				attribute.setValue(value);
			} catch (Exception e) {
				throw new RuntimeException("Error setting " + key + " to " + value, e);
			}
		}

		public void set(String[] value) {
		}
	}
}
