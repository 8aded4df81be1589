/*
 * Shows a tab folder describing a model object, built from the "details" element of its data XML.
 * createControl makes and styles the folder once. Each refresh first disposes the previous tabs,
 * then cancels pending image-browser jobs, and then rebuilds the folder. It creates one tab per
 * "tab" child: an image browser for "images", scrollable form text for "text", and an empty
 * composite for any other type. When there are no tab children, it falls back to a "Details" tab
 * showing the element's raw text, or to a "Not Available" tab. The first tab created is selected.
 * The field has no attribute and commits nothing.
 */
package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.common.ui.imagebrowsing.DataModelImageLoader;
import com.privavik.pulse2.common.ui.imagebrowsing.ImageBrowser;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmSoftware;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.ui.form.IMaynstallField;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledFormText;
import org.w3c.dom.Element;

public class PulseDetailsField implements IMaynstallField {

	/**
	 * Name of the child element looked up under the data XML's root element in
	 * getDetails(MetaData).
	 */
	private static String DETAILS_ATTRIBUTE = "details";
	
	private CTabFolder folder;
	private FormToolkit toolkit;
	private ModelContext context;

	public PulseDetailsField(FormToolkit toolkit, ModelContext context) {
		this.toolkit = toolkit;
		this.context = context;
	}

	public void createControl(Composite composite) {
		folder = new CTabFolder(composite, SWT.NONE);
		// The folder grabs the available space in both directions. The 100 by 100 hints set its
		// preferred size before it stretches.
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.heightHint = 100;
		gd.widthHint = 100;
		folder.setLayoutData(gd);
		
		FormColors colors = toolkit.getColors();
		Color c1 = colors.getColor("org.eclipse.ui.forms.H_GRADIENT_START"); //$NON-NLS-1$
	    Color c2 = colors.getColor("org.eclipse.ui.forms.H_GRADIENT_END"); //$NON-NLS-1$
	    // With three colors and percents 75 and 100, the selected tab's background fades from c1
	    // to c2 over the first 75% and stays c2 to the end. The final true makes the gradient
	    // vertical.
	    folder.setSelectionBackground(new Color[] {c1, c2, c2}, new int[] {75, 100}, true);
		folder.setSimple(true);
	    toolkit.adapt(folder);
	    folder.setBorderVisible(false);
	}

	public String getAttribute() {
		return null;
	}

	public void refresh(Object modelObject) {
		// All earlier tabs and their controls are disposed before the folder is rebuilt. The
		// folder's own tool bars are children of it too, so only the tabs' controls are disposed.
		for (CTabItem i: folder.getItems()) {
			if (i.getControl() != null) {
				i.getControl().dispose();
			}
			i.dispose();
		}
		
		// Stops image loading started for the tabs just disposed, before new image browsers begin
		// loading.
		Job.getJobManager().cancel(ImageBrowser.IMAGE_BROWSER_JOB_FAMILY);
		
		Element details = getDetails(modelObject);
		if (details == null) {
			//create an empty details tab
			Composite detailsArea;
			CTabItem detailsItem = new CTabItem(folder, SWT.NONE);
			detailsItem.setText("Not Available");
			detailsArea = toolkit.createComposite(folder, SWT.NONE);
			FillLayout fl = new FillLayout();
			fl.marginHeight = 5;
			detailsArea.setLayout(fl);
			toolkit.createLabel(detailsArea, "No further details are available for this item.", SWT.WRAP);
			detailsItem.setControl(detailsArea);
			folder.setSelection(detailsItem);
			return;
		}
		
		// The realm is passed to the image loader. It is null for types other than blueprints and
		// realm software.
		Realm r = getRealm(modelObject);
		
		CTabItem titleItem = null;

		for (Iterator<?> iter = MaynstallElements.findChildren(details, "tab").iterator(); iter.hasNext();) {
			Element tab = (Element)iter.next();
			
			String type = tab.getAttribute("type");
			
			CTabItem tabItem = new CTabItem(folder, SWT.NONE);
			
			// The first tab built is remembered so it can be selected at the end.
			if (titleItem == null) {
				titleItem = tabItem;
			}
			
			tabItem.setText(tab.getAttribute("name"));
			
			Composite tabArea;
			// The type is compared with the constant on the left, so a tab with no recognised type
			// falls through to the empty-composite branch.
			if ("images".equals(type)) {
				ImageBrowser imageBrowser = new ImageBrowser(toolkit, folder);
				
				List<String> fileNames = new ArrayList<String>();
				for (Iterator<?> iter2 = MaynstallElements.findChildren(tab, "img").iterator(); iter2.hasNext();) {
					Element img = (Element)iter2.next();
					fileNames.add(img.getAttribute("src"));
				}				
				
				imageBrowser.startLoading(new DataModelImageLoader(context, fileNames, r, imageBrowser));
				
				tabArea = imageBrowser;
				
			} else if ("text".equals(type)) {
				tabArea = toolkit.createComposite(folder, SWT.NONE);
				FillLayout fl = new FillLayout();
				fl.marginHeight = 5;
				tabArea.setLayout(fl);
				
				ScrolledFormText stv = new ScrolledFormText(tabArea, SWT.V_SCROLL, true);
				stv.getFormText().addHyperlinkListener(new BrowserServices());
				StringBuffer sb = new StringBuffer();
				// Each child of the tab is serialized and appended in order, and the combined
				// string becomes the form text. An anchor in the text is passed to the
				// BrowserServices hyperlink listener.
				for (Iterator<?> iter2 = new MaynstallElements(tab.getChildNodes()).iterator(); iter2.hasNext();) {
					Element p = (Element)iter2.next();
					sb.append(MaynstallElements.getElementAsString(p));
				}				
				stv.setText(sb.toString());
				toolkit.adapt(stv, true, true);					
			} else {
				tabArea = toolkit.createComposite(folder);
			}
			tabItem.setControl(tabArea);
		}
		
		// No "tab" children were found, so the details element's own text decides between a plain
		// "Details" tab and the "Not Available" tab.
		if (titleItem == null) {
			String rawText = MaynstallElements.extractText(details);
			if (rawText != null && rawText.length() > 0) {
				titleItem = new CTabItem(folder, SWT.NONE);
				titleItem.setText("Details");
				
				Composite detailsArea;
				detailsArea = toolkit.createComposite(folder, SWT.NONE);
				FillLayout fl = new FillLayout();
				fl.marginHeight = 5;
				detailsArea.setLayout(fl);
				toolkit.createLabel(detailsArea, rawText, SWT.WRAP);
				titleItem.setControl(detailsArea);
			} else {
				//create an empty details tab
				Composite detailsArea;
				CTabItem detailsItem = new CTabItem(folder, SWT.NONE);
				detailsItem.setText("Not Available");
				detailsArea = toolkit.createComposite(folder, SWT.NONE);
				FillLayout fl = new FillLayout();
				fl.marginHeight = 5;
				fl.marginWidth = 5;
				detailsArea.setLayout(fl);
				toolkit.createLabel(detailsArea, "No further details are available for this item.", SWT.WRAP);
				detailsItem.setControl(detailsArea);
				titleItem = detailsItem;				
			}
		}
		
		folder.setSelection(titleItem);
	}
	
	/**
	 * Both blueprints and realm software report their realm. Any other object yields null.
	 */
	private Realm getRealm(Object modelObject) {
		if (modelObject instanceof IRealmBlueprint) {
			return ((IRealmBlueprint)modelObject).getRealm();
		}
		if (modelObject instanceof RealmSoftware) {
			return ((RealmSoftware)modelObject).getRealm();
		}
		return null;
	}

	private Element getDetails(Object modelObject) {
		if (modelObject instanceof IRealmBlueprint) {
			return getDetailsElement((IRealmBlueprint)modelObject);
		}
		if (modelObject instanceof RealmSoftware) {
			return getDetailsElement((RealmSoftware)modelObject);
		}
		if (modelObject instanceof IInstallableUnit) {
			return getDetailsElement((IInstallableUnit)modelObject);
		}
		return null;
	}

	private Element getDetailsElement(RealmSoftware realmSoftware) {
		return getDetails(realmSoftware.getDataXML());
	}

	/**
	 * A customized blueprint shows the details from its underlying blueprint's data XML, not from
	 * its own.
	 */
	private Element getDetailsElement(IRealmBlueprint rb) {
		MetaData metaData = rb.getDataXML();
		if (rb instanceof RealmCustomizedBlueprint) {
			metaData = ((RealmCustomizedBlueprint)rb).getBlueprint().getDataXML();
		}
		return getDetails(metaData);
	}

	/**
	 * Installable units have no details element, so refresh shows the "Not Available" tab for
	 * them.
	 */
	private Element getDetailsElement(IInstallableUnit iu) {
		return null;
	}

	/**
	 * Returns null for missing metadata. Otherwise it returns the first "details" child of the
	 * document root, which getDetails(Object) passes on to refresh.
	 */
	private Element getDetails(MetaData metaData) {
		if (metaData == null) {
			return null;
		}
		
		return MaynstallElements.findFirstChild(
				metaData.asDocument().getDocumentElement(),
				DETAILS_ATTRIBUTE);
	}

	/**
	 * The field only displays data, so nothing is written to the model.
	 */
	public void commit(Object modelObject, boolean onSave) {

	}

}
