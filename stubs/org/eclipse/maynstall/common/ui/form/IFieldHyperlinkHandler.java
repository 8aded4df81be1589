package org.eclipse.maynstall.common.ui.form;

/**
 * Stand-in for the Maynstall framework's handler of a field's label shown as a hyperlink.
 */
public interface IFieldHyperlinkHandler {

	void hyperlinkActivated(IValueAccessor accessor);
}
