/*
 * A labelled, non-editable table field built on a JFace TableViewer, with optional columns, a push
 * button per button definition and an optional context menu. Hints, header and line visibility,
 * the menu and the button and column definitions are read only once, in createControl, so they
 * must be set before it. The viewer methods need createControl first, because m_viewer is null
 * until then. refresh sets the viewer input, which the content provider turns into rows, and each
 * selection change re-reads every button's enabled state from its definition.
 */
package com.privavik.pulse2.common.ui.forms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.fieldassist.ControlDecoration;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.maynstall.common.ui.form.IMaynstallField;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MaynstallTableField implements IMaynstallField, IMenuListener {

	private String m_labelString;
	private int m_style;
	private IStructuredContentProvider m_contentProvider;
	private IBaseLabelProvider m_labelProvider;
	private IManagedForm m_form;
	private TableViewer m_viewer;
	private Table m_table;

	/**
	 * Unset (SWT.DEFAULT), so the table uses its preferred size unless a hint is set.
	 */
	private int m_heightHint = SWT.DEFAULT;
	private int m_widthHint = SWT.DEFAULT;
	private boolean m_grabHorizontal = false;
	private boolean m_grabVertical = false;
	private boolean m_headerVisible = false;
	private boolean m_linesVisible = false;

	private MaynstallFieldMenuDefinition m_menuDefinition;
	private List<MaynstallFieldButtonDefinition> m_buttonDefinitions;
	/**
	 * Holds one button per button definition, in definition order, and each button carries its
	 * definition as widget data.
	 */
	protected List<Button> m_buttons;
	private List<MaynstallTableFieldColumnDefinition> m_columnDefinitions;

	public MaynstallTableField(String labelString, int style,
			IStructuredContentProvider contentProvider,
			IBaseLabelProvider labelProvider, IManagedForm form) {
		m_labelString = labelString;
		m_style = style;
		m_contentProvider = contentProvider;
		m_labelProvider = labelProvider;
		m_form = form;
		m_buttonDefinitions = new ArrayList<MaynstallFieldButtonDefinition>();
		m_buttons = new ArrayList<Button>();
		m_columnDefinitions = new ArrayList<MaynstallTableFieldColumnDefinition>();
	}

	public void createControl(Composite parent) {
		FormToolkit toolkit = m_form.getToolkit();
		Label label = null;
		int numButtons = m_buttonDefinitions.size();
		// The label and table span one row per button plus one. For example, two buttons give a
		// span of three, so both cover three grid rows, leaving room for the two buttons created
		// later plus one more row.
		int numRowsSpanned = (numButtons + 1);
		// With a null label no label widget is made, so the table takes the label's place in the
		// parent's grid.
		if (m_labelString != null) {
			label = toolkit.createLabel(parent, m_labelString);
			GridData data = new GridData(SWT.FILL, SWT.BEGINNING, false,
					false, 1, numRowsSpanned);
			label.setLayoutData(data);
		}
		m_table = toolkit.createTable(parent, m_style);
		GridData gD_table = new GridData(GridData.FILL_BOTH);
		gD_table.verticalSpan = numRowsSpanned;
		// Both hints stay SWT.DEFAULT, meaning the preferred size, unless their setters ran before
		// this call.
		gD_table.heightHint = m_heightHint;
		gD_table.widthHint = m_widthHint;
		gD_table.grabExcessHorizontalSpace = m_grabHorizontal;
		gD_table.grabExcessVerticalSpace = m_grabVertical;
		m_table.setLayoutData(gD_table);
		m_table.setHeaderVisible(m_headerVisible);
		m_table.setLinesVisible(m_linesVisible);
		// The toolkit draws its flat borders around the children of parent, which includes the new
		// table.
		toolkit.paintBordersFor(parent);
		m_viewer = new TableViewer(m_table);
		m_viewer.setLabelProvider(m_labelProvider);
		m_viewer.setContentProvider(m_contentProvider);

		// Columns need m_table, and the menu needs m_viewer because its actions become viewer
		// selection listeners, so both calls must follow the viewer's creation.
		addColumns();

		addTableMenu();

		m_viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// update active buttons
				for (Button button : m_buttons) {
					Object obj = button.getData();
					if (obj == null) {
						continue;
					}
					MaynstallFieldButtonDefinition definition = (MaynstallFieldButtonDefinition) obj;
					boolean actionEnabled = definition.isActionEnabled();
					button.setEnabled(actionEnabled);
				}
			}

		});

		// Buttons are created last, so they follow the table in the parent's child order and take
		// the grid cells after it.
		createButtons(parent, toolkit);
	}

	private void addColumns() {
		if (m_columnDefinitions == null || m_table == null) {
			return;
		}
		// The TableLayout matches column data to columns by index, so the loop below adds both in
		// the same definition order.
		TableLayout layout = new TableLayout();
		m_table.setLayout(layout);

		for (MaynstallTableFieldColumnDefinition d : m_columnDefinitions) {
			TableColumn column = new TableColumn(m_table, d.getStyle());
			column.setText(d.getText());
			layout.addColumnData(d.getLayoutData());
		}
	}

	private void createButtons(Composite parent, FormToolkit toolkit) {
		for (MaynstallFieldButtonDefinition def : m_buttonDefinitions) {
			final Button button = toolkit.createButton(parent,
					def.getLabel(), SWT.PUSH);
			GridData data = new GridData(SWT.FILL, SWT.BEGINNING, false,
					false);
			button.setLayoutData(data);
			// The definition is stored on the button so both the click listener and the selection
			// listener can read it back from the widget.
			button.setData(def);
			// Sets the enabled state before any selection exists; later selection changes update
			// it.
			button.setEnabled(def.isActionEnabled());
			button.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					Object obj = button.getData();
					if (obj == null) {
						return;
					}
					MaynstallFieldButtonDefinition definition = (MaynstallFieldButtonDefinition) obj;
					definition.runAction();
				}
			});
			m_buttons.add(button);
		}

	}

	private void addTableMenu() {
		// Without a menu definition no context menu is made and menuAboutToShow is never
		// registered, so it never sees a null definition.
		if (m_menuDefinition == null) {
			return;
		}
		// add selection listeners for the table actions
		for (IContributionItem item : m_menuDefinition.getContributions()) {
			if (item instanceof ActionContributionItem) {
				ActionContributionItem cItem = (ActionContributionItem) item;
				IAction action = cItem.getAction();
				// A BaseSelectionListenerAction updates its own enabled state from the selection,
				// so registering it keeps menu actions in step with the table.
				if (action instanceof BaseSelectionListenerAction) {
					BaseSelectionListenerAction bAction = (BaseSelectionListenerAction) action;
					m_viewer.addSelectionChangedListener(bAction);
				}

			}
		}

		// create the menu and add to the form table
		MenuManager menuMgr = new MenuManager();
		Separator placeHolder = new Separator(
				IWorkbenchActionConstants.MB_ADDITIONS);
		menuMgr.add(placeHolder);
		// Because the manager is emptied before each showing, the menu's items come from
		// menuAboutToShow, which re-adds the definition's contributions every time.
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(this);
		Menu menu = menuMgr.createContextMenu(m_table);
		m_table.setMenu(menu);

	}

	public void menuAboutToShow(IMenuManager manager) {
		for (IContributionItem item : m_menuDefinition.getContributions()) {
			manager.add(item);
		}
	}

	public String getAttribute() {
		// The cast requires that the field was built with a MaynstallTableFieldContentProvider.
		// The method returns null before createControl or once the table is disposed.
		if (m_viewer != null && !m_table.isDisposed()) {
			MaynstallTableFieldContentProvider provider = (MaynstallTableFieldContentProvider) m_viewer
					.getContentProvider();
			return provider.getAttribute();

		}
		return null;
	}

	public void refresh(Object inputObject) {
		// Setting the input makes the viewer call the content provider's inputChanged and then
		// getElements; createControl must have run first.
		m_viewer.setInput(inputObject);
	}

	public void commit(Object modelObject, boolean fireEvents) {
		// never committed, table is not editable
	}

	public ControlDecoration addControlDecoration(Image image,
			String hoverText, int position, boolean showOnlyOnFocus) {
		// Called before createControl, no decoration can be attached, so the method returns null.
		if (m_table == null) {
			return null;
		}
		// add the field decorator to the table widget
		ControlDecoration decorator = new ControlDecoration(m_table, position);
		decorator.setDescriptionText(hoverText);
		decorator.setImage(image);
		decorator.setShowOnlyOnFocus(showOnlyOnFocus);
		return decorator;
	}

	public void addButtonDefinition(MaynstallFieldButtonDefinition definition) {
		m_buttonDefinitions.add(definition);
	}

	public void addColumnDefinition(MaynstallTableFieldColumnDefinition definition) {
		m_columnDefinitions.add(definition);
	}

	public void setTableSorter(ViewerSorter sorter) {
		// This and the filter and open-listener methods below go straight to the viewer, so
		// createControl must have run first.
		m_viewer.setSorter(sorter);
	}

	public void addTableFilter(ViewerFilter filter) {
		m_viewer.addFilter(filter);
	}

	public void addOpenListener(IOpenListener listener) {
		m_viewer.addOpenListener(listener);
	}

	public void setHeightHint(int heightHint) {
		m_heightHint = heightHint;
	}

	public void setWidthHint(int widthHint) {
		m_widthHint = widthHint;
	}

	public void setGrabHorizontal(boolean grabHorizontal) {
		m_grabHorizontal = grabHorizontal;
	}

	public void setGrabVertical(boolean grabVertical) {
		m_grabVertical = grabVertical;
	}

	public void setMenuDefinition(MaynstallFieldMenuDefinition menuDefinition) {
		m_menuDefinition = menuDefinition;
	}

	public void setHeaderVisible(boolean headerVisible) {
		m_headerVisible = headerVisible;
	}

	public void setLinesVisible(boolean linesVisible) {
		m_linesVisible = linesVisible;
	}

	/**
	 * Select and show the selection in the table
	 */
	public void select(Object element) {
		// Revealing scrolls the row into view; setting the selection then fires the selection
		// listeners, so the buttons and selection-driven menu actions update as well.
		m_viewer.reveal(element);
		m_viewer.setSelection(new StructuredSelection(element));
	}

	public TableViewer getViewer() {
		return m_viewer;
	}

}
