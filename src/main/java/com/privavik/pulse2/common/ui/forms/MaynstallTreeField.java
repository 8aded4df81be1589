/*
 * Wraps a JFace tree viewer as a form field, with an optional label, optional columns, an optional
 * context menu and a column of push buttons. The configuration setters are read inside
 * createControl, so they take effect only if called before it. createControl builds the parts in
 * order: label, tree, viewer, menu, columns, selection listener, then buttons. After that, each
 * selection change asks every button's definition whether its action is enabled. refresh hands the
 * model object to the viewer as input, and commit writes nothing back.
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
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.jface.viewers.TreeViewer;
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
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class MaynstallTreeField implements IMaynstallField, IMenuListener {

    private String m_labelString;
    private String m_attribute;
    private int m_style;
    private ILabelProvider m_labelProvider;
    private ITreeContentProvider m_contentProvider;
    private IManagedForm m_form;
    private TreeViewer m_viewer;
    private Tree m_tree;
    private int m_heightHint = SWT.DEFAULT, m_widthHint = SWT.DEFAULT;
    private boolean m_grabHorizontal = false, m_grabVertical = false;
    private MaynstallFieldMenuDefinition m_menuDefinition;
    private List<MaynstallFieldButtonDefinition> m_buttonDefinitions;
    /**
     * Holds the buttons made by createButtons, in definition order, each carrying its
     * MaynstallFieldButtonDefinition as widget data; it stays empty until createControl runs.
     */
    protected List<Button> m_buttons;
    private List<MaynstallTableFieldColumnDefinition> m_columnDefinitions;
    private boolean m_headerVisible;
    private boolean m_linesVisible;
    
    
    public MaynstallTreeField (String labelString, String attribute, int style, 
    		ITreeContentProvider contentProvider, ILabelProvider labelProvider, IManagedForm form) {
    	m_labelString  = labelString;
    	m_attribute = attribute;
    	m_style = style;
    	m_contentProvider = contentProvider;
    	m_labelProvider = labelProvider;
    	m_form = form;
    	m_buttonDefinitions = new ArrayList<MaynstallFieldButtonDefinition>();
    	m_buttons = new ArrayList<Button>();
    }

	public void createControl(Composite composite) {
		FormToolkit toolkit = m_form.getToolkit();
		
	    Composite tableComposite = null;
				
		//first the label
		int numRowsSpanned = m_buttonDefinitions.size() + 1;
		if ( m_labelString != null ) {			
			toolkit.createLabel(composite, m_labelString).setLayoutData(new GridData (GridData.FILL, GridData.BEGINNING,false,false,1, numRowsSpanned));			
		}
		
		//then the tree
		m_tree = createTree(composite, toolkit, numRowsSpanned, m_style);
        // These flags come from setHeaderVisible and setLinesVisible, so those setters must be
        // called before createControl.
        m_tree.setHeaderVisible(m_headerVisible);
        m_tree.setLinesVisible(m_linesVisible);
		
		toolkit.paintBordersFor(composite);

		//viewer
		m_viewer = new TreeViewer(m_tree);
		m_viewer.setLabelProvider(m_labelProvider);
		m_viewer.setContentProvider(m_contentProvider);
		
		// Subclass hook, called after the label and content providers are set but before the menu
		// and columns are added; the default does nothing.
		configureViewer(m_viewer);
		
		// addTreeMenu registers actions as selection listeners on m_viewer, so it must run after
		// the viewer exists. addColumns needs m_tree.
		addTreeMenu();
		addColumns();

		// Each selection change re-queries every button's definition. Buttons with no data are
		// skipped, so they keep their current enabled state.
		m_viewer.addSelectionChangedListener(new ISelectionChangedListener () {
			public void selectionChanged(SelectionChangedEvent event) {
				for (Button button : m_buttons) {
					Object obj = button.getData();
					if (obj == null) {
						continue;
					}
					button.setEnabled(((MaynstallFieldButtonDefinition)obj).isActionEnabled());
				}
			}
		});
		
		// Buttons are created after the tree, so the layout places them after it in the composite.
		createButtons(composite, toolkit);
	}
	
	/**
	 * Factory for the tree control, open to subclasses. The vertical span keeps the tree beside
	 * the whole column of buttons.
	 */
	protected Tree createTree(Composite composite, FormToolkit toolkit, int numRowsSpanned, int style) {
		Tree tree = toolkit.createTree(composite, style);
		GridData td = createControlLayoutData ();
		td.verticalSpan = numRowsSpanned;
		tree.setLayoutData(td);
		return tree;
	}
	
	protected void configureViewer(TreeViewer viewer) {
		
	}

	/**
	 * A hint of SWT.DEFAULT means no size hint.
	 */
	protected GridData createControlLayoutData() {
		GridData gd = new GridData(SWT.FILL, SWT.FILL, m_grabHorizontal, m_grabVertical);
		gd.heightHint = m_heightHint;
		gd.widthHint = m_widthHint;
		
		return gd;
	}

	private void createButtons(Composite composite, FormToolkit toolkit) {
		for (MaynstallFieldButtonDefinition def: m_buttonDefinitions) {
			final Button button = toolkit.createButton(composite, def.getLabel(), SWT.PUSH);
			button.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, false, false));
			button.setData(def);
			button.setEnabled(def.isActionEnabled());
			// The definition is read back from the button's data at click time rather than
			// captured, so clearing the data disables the click handler.
			button.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					Object obj = button.getData();
					if (obj == null) {
						return;
					}
					((MaynstallFieldButtonDefinition)obj).runAction();
				}
			});
			m_buttons.add(button);
		}
	}
	
    /**
     * Columns are added only if addColumnDefinition was called at least once. The TableLayout
     * takes one ColumnLayoutData per column, in the same order the columns are created.
     */
    private void addColumns() {
    	if ((m_columnDefinitions != null) && (m_tree != null)) {
    		TableLayout layout = new TableLayout();
    		m_tree.setLayout(layout);
    		for (MaynstallTableFieldColumnDefinition columnDef: m_columnDefinitions) {
    			TreeColumn col = new TreeColumn(m_tree, columnDef.getStyle());
    			col.setText(columnDef.getText());    			
    			layout.addColumnData(columnDef.getLayoutData());
    		}
    	}
    }
    
    /**
     * Actions that track selection are hooked to the viewer once, here. The menu items themselves
     * are re-added on every show by menuAboutToShow.
     */
    private void addTreeMenu () {
    	if (m_menuDefinition == null) {
    		return;
    	}
    	
    	for (IContributionItem item: m_menuDefinition.getContributions()) {
    		if (item instanceof ActionContributionItem) {
    			IAction action = ((ActionContributionItem)item).getAction();
    			if (action instanceof BaseSelectionListenerAction) {
    				m_viewer.addSelectionChangedListener((BaseSelectionListenerAction)action);
    			}
    		}
    	}

    	MenuManager mm = new MenuManager();
    	mm.add(new Separator("additions"));
        // With remove-all-when-shown, the manager empties the menu before each display, and
        // menuAboutToShow then refills it from the current contribution list.
        mm.setRemoveAllWhenShown(true);
        mm.addMenuListener(this);
        Menu menu = mm.createContextMenu(m_tree);
        m_tree.setMenu(menu);
    }

	/**
	 * Called by the menu manager just before the context menu appears. It is registered only when
	 * a menu definition exists, so m_menuDefinition is non-null here.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		for (IContributionItem item: m_menuDefinition.getContributions()) {
			manager.add(item);
		}
	}
	
	public String getAttribute() {
		return m_attribute;
	}

	public void refresh(Object modelObject) {
		// Setting the input makes the content provider supply the tree's elements for this model
		// object.
		m_viewer.setInput(modelObject);
	}

	/**
	 * The tree is display-only here, so nothing is written back to the model.
	 */
	public void commit(Object modelObject, boolean onSave) {
		
	}
	
	/**
	 * Returns null when createControl has not yet built the tree; otherwise the decoration is
	 * attached to the tree at the given position.
	 */
	public ControlDecoration addControlDecoration(Image image, String hoverText, int position, boolean showHoverOnly) {
		if (m_tree == null) {
			return null;
		}
		
		//add the decoration
		ControlDecoration dec = new ControlDecoration (m_tree, position);
		dec.setDescriptionText(hoverText);
		dec.setImage(image);
		dec.setShowOnlyOnFocus(showHoverOnly);
		return dec;
	}
	
	
	public void addButtonDefinition(MaynstallFieldButtonDefinition buttonDefinition) {
		m_buttonDefinitions.add(buttonDefinition);
	}
	
	/**
	 * These three methods use m_viewer, which exists only after createControl.
	 */
	public void setTableSorter(ViewerSorter sorter) {
		m_viewer.setSorter(sorter);
	}

	public void addTableFilter(ViewerFilter filter) {
		m_viewer.addFilter(filter);
	}

	public void addOpenListener(IOpenListener openListener) {
		m_viewer.addOpenListener(openListener);
	}	
	
	public void setHeightHint(int hh) {
		m_heightHint = hh;
	}
	
	public void setWidthHint(int wh) {
		m_widthHint = wh;
	}
	
	public void setGrabHorizontal(boolean gh) {
		m_grabHorizontal = gh;
	}
	
	public void setGrabVertical(boolean gv) {
		m_grabVertical = gv;
	}
	
	public void setMenuDefinition(MaynstallFieldMenuDefinition md) {
		m_menuDefinition = md;
	}
	
	public void setHeaderVisible(boolean hv) {
		m_headerVisible = hv;
	}
	
	public void setLinesVisible(boolean lv) {
		m_linesVisible = lv;
	}
	
	public void addColumnDefinition(MaynstallTableFieldColumnDefinition col) {
		// The list is created lazily; while it stays null, addColumns adds no columns.
		if (m_columnDefinitions == null) {
			m_columnDefinitions = new ArrayList<MaynstallTableFieldColumnDefinition>();			
		}
		m_columnDefinitions.add(col);
	}
	
}
