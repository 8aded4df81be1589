/*
 * Holds one table column's header text, SWT style and layout data, which cannot change after
 * construction; MaynstallTableField reads all three when it creates its columns.
 */
package com.privavik.pulse2.common.ui.forms;

import org.eclipse.jface.viewers.ColumnLayoutData;

public class MaynstallTableFieldColumnDefinition {
	private String text;
	private int style;
	private ColumnLayoutData layoutData;

	public MaynstallTableFieldColumnDefinition(String text, int style,
			ColumnLayoutData layoutData) {
		this.text = text;
		this.style = style;
		this.layoutData = layoutData;
	}

	public String getText() {
		return text;
	}

	public int getStyle() {
		return style;
	}

	public ColumnLayoutData getLayoutData() {
		return layoutData;
	}
}
