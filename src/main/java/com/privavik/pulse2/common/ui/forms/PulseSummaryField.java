/*
 * Shows a summary of the selected item on one of two pages of a page book. Blueprints and software
 * get the software page, with their icon, license, provider and a summary taken from their
 * DataXML. Categories and installable units get the common details page with a heading and a
 * description, and any other input shows the empty page. createControl must run before refresh,
 * which stores its argument in currentInput for the license and provider lookups. All text goes to
 * the form-text widgets as form markup, so plain summaries and unit descriptions are escaped
 * first.
 */
package com.privavik.pulse2.common.ui.forms;

import com.privavik.pulse2.client.common.internal.IULicenseAndPropertyHelper;
import com.privavik.pulse2.client.properties.PropertyServices;
import com.privavik.pulse2.common.ui.BrowserServices;
import com.privavik.pulse2.common.ui.CommonUIActivator;
import com.privavik.pulse2.model.IRealmBlueprint;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmSoftware;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.common.ui.form.IMaynstallField;
import org.eclipse.maynstall.common.util.MaynstallElements;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledFormText;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Summary Field.
 * Displays the summary of the selected blueprint, software, category or installable unit.
 */
public class PulseSummaryField implements IMaynstallField {
	
	/**
	 * Name of the DataXML child that holds the summary.
	 */
	private static String SUMMARY_ATTRIBUTE = "summary";
	
	/**
	 * Set by refresh and read by getLicense and getProvider, which therefore give results for the
	 * item refreshed last.
	 */
	private Object currentInput;
	private FormToolkit toolkit;
	private FormText formText; 
	
	private ScrolledPageBook pageBook;
	
	private Composite licenseParent;
	private Label licenseLabel;
	private Label providerLabel;
	private ScrolledFormText summaryText;
	
	private Font bold;
	
	private Composite softwarePage;
	private Label softwareIcon;
	
	public PulseSummaryField(FormToolkit toolkit) {
		this.toolkit = toolkit; 
	}
	
	
	public void createControl(Composite parent) {
		Composite mainComposite = toolkit.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		mainComposite.setLayout(layout);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		toolkit.paintBordersFor(mainComposite);
		
		// Built from the first FontData of the composite's font, with its style replaced by BOLD
		// rather than combined with it.
		FontData[] data = mainComposite.getFont().getFontData();
		bold = new Font(mainComposite.getDisplay(), data[0].getName(), data[0].getHeight(), SWT.BOLD);
		// The font and the icon image shown last are released with the field's controls.
		mainComposite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				bold.dispose();
				if (softwareIcon.getImage() != null)
					softwareIcon.getImage().dispose();
			}
		});
		  
		pageBook = toolkit.createPageBook(mainComposite, SWT.NONE);
		pageBook.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// When the page book itself receives focus, the focus is passed on to its first child.
		// Posting setFocus through asyncExec makes it run after the current focus event has been
		// handled.
		pageBook.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				Widget w = e.widget;
				if (w instanceof ScrolledPageBook) {
					ScrolledPageBook book = (ScrolledPageBook) w;
					Control[] ctrls = book.getChildren();
					if (ctrls != null && ctrls.length > 0) {
						final Control c = ctrls[0];
						book.getDisplay().asyncExec(new Runnable() {
							public void run() {
								c.setFocus();
							}
						});
					}
				}
			}
		});
		
		createCommonDetailsPage(toolkit);
		createSoftwarePage(toolkit);
	}

	private void createCommonDetailsPage(FormToolkit toolkit) {
		// The page key must match the key given to showPage in refresh.
		Composite page = pageBook.createPage("commonDetails");
		GridLayout commonDetailsLayout = new GridLayout();
		commonDetailsLayout.marginHeight = 0;
		commonDetailsLayout.marginWidth = 0;
		page.setLayout(commonDetailsLayout);
      	page.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		formText = toolkit.createFormText(page, false);
		GridData formSpanningLayout = new GridData(SWT.FILL, SWT.FILL, true, true);
		formSpanningLayout.widthHint=100;
		formSpanningLayout.heightHint=100;
		formText.setLayoutData(formSpanningLayout);
	}

		
	private void createSoftwarePage(FormToolkit toolkit) {
		// Two columns: the icon in the first column, with the license row and the summary placed
		// beside it.
		softwarePage = pageBook.createPage("software");
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.marginBottom = 2;
		layout.verticalSpacing = 2;
		softwarePage.setLayout(layout);
		softwarePage.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		softwareIcon = toolkit.createLabel(softwarePage, ""); 
		// The icon cell spans one column and two rows.
		softwareIcon.setLayoutData(new GridData(SWT.CENTER | SWT.CENTER, SWT.CENTER, false, false, 1, 2));		
		
		licenseParent = toolkit.createComposite(softwarePage, SWT.NONE);
		GridLayout licenseParentLayout = new GridLayout();
		// Three columns: the License caption, the license value, and the provider, which takes the
		// spare width and is right-aligned.
		licenseParentLayout.numColumns = 3;
		licenseParentLayout.marginHeight = 0;
		licenseParentLayout.marginWidth = 0;		
		licenseParent.setLayout(licenseParentLayout);
		GridData gd = new GridData(SWT.FILL | SWT.FILL, SWT.FILL, true, false);
		licenseParent.setLayoutData(gd);
				
		toolkit.createLabel(licenseParent, "License:", SWT.NONE);
		licenseLabel = toolkit.createLabel(licenseParent, "", SWT.NONE); 
		licenseLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));
		licenseLabel.setFont(bold);
		providerLabel = toolkit.createLabel(licenseParent, "", SWT.NONE); 
		providerLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, true, false));
		providerLabel.setFont(bold);
		summaryText = new ScrolledFormText(softwarePage, SWT.V_SCROLL, true);
		summaryText.setExpandVertical(true);
		summaryText.setExpandHorizontal(false);
		// Whitespace runs in the summary markup are collapsed and paragraphs are spaced apart;
		// clicked links are passed to a BrowserServices listener.
		summaryText.getFormText().setWhitespaceNormalized(true);
		summaryText.getFormText().setParagraphsSeparated(true);
		summaryText.getFormText().addHyperlinkListener(new BrowserServices());
		toolkit.adapt(summaryText);
		GridData gd1 = new GridData(GridData.FILL | GridData.FILL, GridData.FILL, true, true, 2, 1);
		gd1.heightHint = 100;
		gd1.widthHint = 100;
		gd1.verticalIndent = 2;
		summaryText.setLayoutData(gd1);
		
	}
	
	
	public String getAttribute() {
		return null;
	}

	public void commit(Object modelObject, boolean onSave) {
	}

	public void refresh(Object modelObject) {		
		this.currentInput = modelObject;
		
		// Blueprints and software share the software page; the two branches differ only in which
		// getSummary overload they call.
		if (currentInput instanceof IRealmBlueprint) {
			IRealmBlueprint selectedBlueprint = (IRealmBlueprint) currentInput;
			
			pageBook.showPage("software");
			ImageDescriptor imageDescriptor = CommonUIActivator.getImageDescriptor(selectedBlueprint.getIcon()); 							
			// The replaced icon image is released, and an item without an icon shows none.
			Image oldIcon = softwareIcon.getImage();
			if (imageDescriptor != null) {
			    softwareIcon.setImage(imageDescriptor.createImage());
			} else {
			    softwareIcon.setImage(null);
			}
			if (oldIcon != null)
				oldIcon.dispose();
			// License and provider are read from currentInput, which was set at the start of
			// refresh.
			refreshInformation();
			StringBuffer summaryBuffer = new StringBuffer(); 
			// The summary fragment is wrapped in one form root, the root element that form-text
			// markup expects.
			summaryBuffer.append("<form>"); 
			summaryBuffer.append(getSummary(selectedBlueprint)); 
			summaryBuffer.append("</form>"); 
			summaryText.setText(summaryBuffer.toString());
			// Lays out all descendants again so the new icon and label texts get fresh sizes.
			softwarePage.layout(true, true);
			
		} else if (currentInput instanceof RealmSoftware) { 
			RealmSoftware realmSoftwareObject = (RealmSoftware) currentInput;
			
			pageBook.showPage("software");
		    ImageDescriptor imageDescriptor = CommonUIActivator.getImageDescriptor(realmSoftwareObject.getIcon());			
			Image oldIcon = softwareIcon.getImage();
			if (imageDescriptor != null) {
			    softwareIcon.setImage(imageDescriptor.createImage());
			} else {
			    softwareIcon.setImage(null);
			}
			if (oldIcon != null)
				oldIcon.dispose();
			refreshInformation();
			StringBuffer summaryBuffer = new StringBuffer(); 
			summaryBuffer.append("<form>"); 
			summaryBuffer.append(getSummary(realmSoftwareObject)); 
			summaryBuffer.append("</form>"); 
			summaryText.setText(summaryBuffer.toString());
			softwarePage.layout(true, true);
		} else if (currentInput instanceof RealmCategory) {
			RealmCategory category = (RealmCategory) currentInput;
			StringBuffer summaryBuffer = new StringBuffer(); 
			summaryBuffer.append("<form><p><b>"); 
			summaryBuffer.append("About this Category"); 
			summaryBuffer.append("</b><br></br><br></br>"); 
			// The category description is inserted as is, so any tags in it are parsed as markup;
			// a null description is replaced by a fixed sentence.
			String description = category.getDescription();
			if (description != null) {
				summaryBuffer.append(description);
			} else 	{
				summaryBuffer.append("No more information is available for this category"); 				
			}
			summaryBuffer.append("</p></form>"); 
			// The text is set before the page is shown; a markup error leaves the page empty.
			setCommonDetailsText(summaryBuffer.toString());
			pageBook.showPage("commonDetails");			
		} else if (this.currentInput instanceof IInstallableUnit) {
			StringBuffer summaryBuffer = new StringBuffer(); 
			summaryBuffer.append("<form><p><b>"); 
			summaryBuffer.append("About this Software"); 
			summaryBuffer.append("</b><br></br><br></br>"); 
			// The description is looked up for the locale given by PropertyServices. It is plain
			// text, so the characters that markup gives a meaning are escaped.
			String describe = IULicenseAndPropertyHelper.getIUProperty((IInstallableUnit)currentInput, IInstallableUnit.PROP_DESCRIPTION, PropertyServices.getDefinedLocale());
			summaryBuffer.append(describe != null ? describe.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") :  "No description supplied for this software"); 
			summaryBuffer.append("</p></form>"); 
			setCommonDetailsText(summaryBuffer.toString());
			pageBook.showPage("commonDetails");
		} else {
			// Any other input, including null, shows the page book's empty page.
			pageBook.showEmptyPage();
		}
	}

	private void refreshInformation() {
		// For example, software with no license and no provider shows Not specified and an empty
		// provider label.
		String license = getLicense("Not specified");
		licenseLabel.setText(license);
		String provider = getProvider("");
		providerLabel.setText(provider);
		licenseParent.layout();
	}

	/**
	 * Only blueprints and software carry a license or provider; any other input gets the default
	 * value.
	 */
	private String getLicense(String defaultValue) {
		if (currentInput instanceof IRealmBlueprint) {
			IRealmBlueprint rsp = (IRealmBlueprint) currentInput;
			return nonnull(rsp.getLicense(), defaultValue);
		} 
		if (currentInput instanceof RealmSoftware) {
			RealmSoftware rso = (RealmSoftware) currentInput;
			return nonnull(rso.getLicense(), defaultValue);
		}
		return defaultValue;
	}
	
	private String getProvider(String defaultValue) {
		if (currentInput instanceof IRealmBlueprint) {
			IRealmBlueprint rsp = (IRealmBlueprint) currentInput;
			return nonnull(rsp.getProvider(), defaultValue);
		} 
		if (currentInput instanceof RealmSoftware) {
			RealmSoftware rso = (RealmSoftware) currentInput;
			return nonnull(rso.getProvider(), defaultValue);
		}
		return defaultValue;
	}
	
	private String nonnull(String s, String defaultValue) {
		return (s == null)? defaultValue : s;
	}
	
	private String getSummary(RealmSoftware realmSoftwareObject) {
		return getSummaryText(realmSoftwareObject.getDataXML());
	}

	private String getSummary(IRealmBlueprint realmBlueprint) {
		MetaData dataXML = realmBlueprint.getDataXML();
		// For a customized blueprint, the summary comes from the blueprint it is based on, not
		// from its own DataXML.
		if (realmBlueprint instanceof RealmCustomizedBlueprint) {
			RealmCustomizedBlueprint customizedBlueprint = (RealmCustomizedBlueprint) realmBlueprint;
			dataXML = customizedBlueprint.getBlueprint().getDataXML();
		}

		return getSummaryText(dataXML);
	}

	private String getSummaryText(MetaData metadata) {
		Document doc = metadata.asDocument();
		Element top = doc.getDocumentElement();
		Element summary = MaynstallElements.findFirstChild(top, SUMMARY_ATTRIBUTE);
		// A missing summary element gives an empty paragraph, so the form still has content.
		if (summary == null)
			return "<p></p>"; //$NON-NLS-1$
		
		// A summary with a form child holds markup; a summary without one holds plain text.
		Element form = MaynstallElements.findFirstChild(summary, "form");
		if (form == null) {
			// Plain text: the characters that markup gives a meaning are escaped.
			String result = MaynstallElements.extractText(summary).trim();
			// The ampersand is escaped first so that the entities added afterwards are not escaped
			// again; for example, a < b & c becomes <p>a &lt; b &amp; c</p>.
			result = "<p>" + result.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</p>";
			return result;
		}
		StringBuffer summaryBuffer = new StringBuffer();
		// Each child of the form element is serialized and appended, which drops the form wrapper
		// itself because refresh adds its own.
		for (Iterator i = new MaynstallElements(form.getChildNodes())
				.iterator(); i.hasNext();) {
			Element element = (Element) i.next();
			String text = MaynstallElements.getElementAsString(element);
			summaryBuffer.append(text);
		}
		// Runs of tabs, newlines, carriage returns and spaces become one space and the ends are
		// trimmed, so <p>Fast, a newline, a tab and tool</p> becomes <p>Fast tool</p>.
		return summaryBuffer.toString().replaceAll("[\t\n\r ]+", " ").trim(); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	private void setCommonDetailsText(String text) {
		// Tags are parsed and URLs are not turned into links. Malformed markup raises
		// IllegalArgumentException, which is logged as a warning with the rejected text instead of
		// being propagated, and the page is emptied rather than left with the previous item's text.
		try {
			// The two flags parse the tags and leave URLs as plain text rather than links.
			formText.setText(text, true, false);
		} catch (IllegalArgumentException e) {
			Logger.getLogger("com.privavik.pulse2.common.ui.forms").log(Level.WARNING, "Error displaying details: {0}", text); //$NON-NLS-1$ //$NON-NLS-2$
			formText.setText("", false, false);
		}
	}
}
