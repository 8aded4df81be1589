/*
 * Base label provider for tree rows shown as a title, subtitle and description, each with its own
 * font. The plain column text and font fall back to the title's, so viewers without custom drawing
 * still show the title. Subclasses also supply a row height hint and a default image size.
 */
package com.privavik.pulse2.common.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;

public abstract class PrettyTreeLabelProvider extends ColumnLabelProvider {

    public abstract Font getTitleFont(Object element);

    public abstract Font getSubtitleFont(Object element);

    public abstract Font getDescriptionFont(Object element);

    public Font getFont(Object element) {
        return getTitleFont(element);
    }

    public String getText(Object element) {
        return getTitle(element);
    }

    public abstract String getTitle(Object element);

    public abstract String getSubtitle(Object element);

    public abstract String getDescription(Object element);

    public abstract int getHeightHint();

    public abstract Point getDefaultImageSize();

}
