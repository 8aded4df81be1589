/*
 * Drives each form field through a FormHarness. A field is built against the harness form and
 * part, and open creates its controls. Then refresh loads a freshly built model object, and the
 * assertions read the SWT widgets that all finds under the client. User edits go through h.type,
 * which commits on focus loss, so checks on the model and on the part's dirty flag come after that
 * call. setUp builds a new harness for every test and tearDown disposes its shell and toolkit, so
 * no widget carries over between tests.
 */
package com.privavik.pulse2.common.ui.forms;

import static com.privavik.pulse2.common.ui.forms.FormHarness.all;
import static com.privavik.pulse2.common.ui.forms.FormHarness.data;
import static com.privavik.pulse2.common.ui.TestHost.shown;
import static com.privavik.pulse2.common.ui.forms.FormHarness.value;
import static org.junit.jupiter.api.Assertions.*;

import com.privavik.pulse2.common.ui.TestHost;
import com.privavik.pulse2.model.Realm;
import com.privavik.pulse2.model.RealmBlueprint;
import com.privavik.pulse2.model.RealmCategory;
import com.privavik.pulse2.model.RealmCustomizedBlueprint;
import com.privavik.pulse2.model.RealmIcon;
import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;
import com.privavik.pulse2.model.RealmUpdateSiteSet;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.maynstall.common.type.BinaryData;
import org.eclipse.maynstall.model.core.ModelContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each form field in a real managed form, refreshed from a model object and edited as a user does.
 */
public class FieldsTest {

	/**
	 * Holds the display, form, section part and client composite the fields are placed in; it is
	 * rebuilt before each test and disposed after it.
	 */
	private FormHarness h;

	@BeforeEach
	public void setUp() throws Exception {
		h = new FormHarness();
	}

	@AfterEach
	public void tearDown() {
		h.dispose();
	}

	@Test
	public void integerFieldCommitsTypedDigitsAndRefusesOthers() throws Exception {
		MaynstallIntegerTextField field = new MaynstallIntegerTextField("Epic", "EpicID", h.form, h.part, false);
		h.open(field);
		RealmSoftware software = new RealmSoftware();
		software.set("EpicID", Integer.valueOf(7));
		field.refresh(software);
		// The first Text under the client is taken as the field's input; the harness's own spare
		// Text lies outside the client, so all does not return it.
		Text text = all(h.client, Text.class).get(0);
		assertEquals("7", text.getText());
		// Inserting "4a2" leaves "7" untouched, so the field rejects the whole insertion rather
		// than only the letter, and the rejected edit does not mark the part dirty.
		text.insert("4a2");
		assertEquals("7", text.getText());
		assertFalse(h.part.isDirty());

		// The digits commit when focus leaves: the part becomes dirty and the model holds the
		// Integer 42.
		h.type(text, "42");
		assertTrue(h.part.isDirty());
		assertEquals(42, software.getEpicID());
		// An empty entry stores null, not zero.
		h.type(text, "");
		assertNull(value(software, "EpicID"));

		// Clearing modifiable on the property's current state and then calling refresh makes the
		// Text read-only; here it is the refresh that applies the change.
		software.$MAYNSTALL_getModelObjectMeta().getPropertyMeta("EpicID").getCurrentState().modifiable = false;
		field.refresh(software);
		assertFalse(text.getEditable());
	}

	@Test
	public void multiLineFieldCommitsTheNamedAttribute() throws Exception {
		MaynstallMultiLineTextWithLabelField field = new MaynstallMultiLineTextWithLabelField("About", "Description",
				h.form, h.part, false);
		h.open(field);
		RealmSoftware software = new RealmSoftware();
		software.set("Description", "Old words");
		field.refresh(software);
		Text text = all(h.client, Text.class).get(0);
		assertEquals("About", field.getLabel().getText());
		assertEquals("Old words", text.getText());
		// The embedded newline reaches the Description attribute unchanged.
		h.type(text, "First line\nSecond line");
		assertEquals("First line\nSecond line", value(software, "Description"));
	}

	@Test
	public void scrolledFormTextFieldShowsTheValueAsLiteralText() throws Exception {
		// The field is bound through PulseSummaryValueAccessor, which reads the summary element of
		// DataXML.
		MaynstallScrolledFormTextField field = new MaynstallScrolledFormTextField(h.part,
				new PulseSummaryValueAccessor(), h.form, true);
		h.open(field);
		RealmSoftware software = new RealmSoftware();
		// data wraps the summary in a data root, and the XML escapes parse to the characters
		// "<b>". The FormText then shows them as literal text instead of treating them as markup.
		software.set("DataXML", data("<summary>Fast &lt;b&gt;tool&lt;/b&gt;</summary>"));
		field.refresh(software);
		assertEquals("Fast <b>tool</b>", shown(all(h.client, FormText.class).get(0)).trim());
	}

	@Test
	public void tableFieldListsTheCollectionAndEnablesItsButtonOnSelection() throws Exception {
		// A one-slot array lets the anonymous action report the name of the element it ran on.
		final String[] ran = new String[1];
		// updateSelection enables the action only for a non-empty selection, and it starts
		// disabled, so the button state depends only on selection changes.
		BaseSelectionListenerAction remove = new BaseSelectionListenerAction("Remove") {
			protected boolean updateSelection(IStructuredSelection selection) {
				return !selection.isEmpty();
			}

			public void run() {
				ran[0] = ((RealmUpdateSite) getStructuredSelection().getFirstElement()).getName();
			}
		};
		remove.setEnabled(false);
		// The content provider reads the "UpdateSites" collection of the input, and SiteLabels
		// names each row.
		MaynstallTableField field = new MaynstallTableField("Sites", SWT.SINGLE,
				new MaynstallTableFieldContentProvider("UpdateSites"), new SiteLabels(), h.form);
		field.addColumnDefinition(new MaynstallTableFieldColumnDefinition("Name", SWT.LEFT, new ColumnWeightData(1)));
		MaynstallFieldMenuDefinition menu = new MaynstallFieldMenuDefinition();
		menu.add(remove);
		field.setMenuDefinition(menu);
		field.addButtonDefinition(new MaynstallFieldButtonDefinition(remove));
		// A button definition with a null action; the test later expects this second button to be
		// disabled.
		field.addButtonDefinition(new MaynstallFieldButtonDefinition(null));
		h.open(field);
		// sites() yields Alpha then Beta in insertion order, so row 1 is Beta.
		field.refresh(sites());
		Table table = all(h.client, Table.class).get(0);
		Button button = all(h.client, Button.class).get(0);
		assertEquals("Name", table.getColumn(0).getText());
		assertEquals(2, table.getItemCount());
		assertEquals("Beta", table.getItem(1).getText());
		assertFalse(button.getEnabled());

		// Setting a selection in code sends no SWT Selection event, so the test notifies the
		// listeners itself to let the field pass the selection to the action.
		table.setSelection(1);
		table.notifyListeners(SWT.Selection, new Event());
		assertTrue(button.getEnabled());
		// Pressing the button runs the action on the table's current selection, which records
		// "Beta".
		button.notifyListeners(SWT.Selection, new Event());
		assertEquals("Beta", ran[0]);
		assertFalse(all(h.client, Button.class).get(1).getEnabled());
	}

	@Test
	public void treeFieldShowsItsContent() throws Exception {
		// The tree has one root, the input realm's update site set, whose children are its sites;
		// getParent is never needed for this display, so it returns null.
		ITreeContentProvider content = new ITreeContentProvider() {
			public Object[] getElements(Object input) {
				return new Object[] { ((Realm) input).getUpdateSites() };
			}

			public Object[] getChildren(Object parent) {
				return ((RealmUpdateSiteSet) parent).getUpdateSites().toArray();
			}

			public Object getParent(Object element) {
				return null;
			}

			public boolean hasChildren(Object element) {
				return element instanceof RealmUpdateSiteSet;
			}
		};
		MaynstallTreeField field = new MaynstallTreeField("Sites", "UpdateSites", SWT.SINGLE, content,
				new SiteLabels(), h.form);
		h.open(field);
		Realm realm = new Realm();
		realm.set("UpdateSites", sites());
		field.refresh(realm);
		Tree tree = all(h.client, Tree.class).get(0);
		// The root is the set, not a RealmUpdateSite, so SiteLabels gives it "All sites".
		assertEquals("All sites", tree.getItem(0).getText());
		// The tree's children are only created on expansion, so an Expand event naming the root
		// item makes the viewer fill it.
		Event expand = new Event();
		expand.item = tree.getItem(0);
		tree.notifyListeners(SWT.Expand, expand);
		assertEquals("Alpha", tree.getItem(0).getItem(0).getText());
		assertEquals(2, tree.getItem(0).getItemCount());
	}

	@Test
	public void detailsFieldBuildsItsTabsFromTheDetailsElement() throws Exception {
		PulseDetailsField field = new PulseDetailsField(h.toolkit, new ModelContext());
		h.open(field);
		RealmBlueprint blueprint = new RealmBlueprint();
		// Two tabs: a text tab with markup, and a video tab whose paragraph should not be
		// rendered.
		blueprint.set("DataXML", data("<details><tab name=\"Intro\" type=\"text\"><p>Hello <b>there</b></p></tab>"
				+ "<tab name=\"Clip\" type=\"video\"><p>Unseen</p></tab></details>"));
		RealmCustomizedBlueprint custom = new RealmCustomizedBlueprint();
		custom.set("Blueprint", blueprint);
		// The details come from the blueprint referenced by the customized blueprint's "Blueprint"
		// attribute.
		field.refresh(custom);
		CTabFolder folder = all(h.client, CTabFolder.class).get(0);
		// The folder must paint before its items are checked; paint returns false if no paint
		// event arrives within a second.
		assertTrue(h.paint(folder));
		assertEquals(2, folder.getItemCount());
		assertEquals("Intro", folder.getSelection().getText());
		// The text tab's FormText renders the markup, so it shows the words without the tags.
		assertEquals("Hello there", shown(all((Composite) folder.getItem(0).getControl(), FormText.class).get(0)).trim());
		assertEquals("Clip", folder.getItem(1).getText());
		// The video tab gets an empty composite, so "Unseen" appears nowhere.
		assertEquals(0, ((Composite) folder.getItem(1).getControl()).getChildren().length);

		// A plain RealmSoftware offers no details, so the folder drops to a single "Not Available"
		// tab.
		field.refresh(new RealmSoftware());
		assertTrue(h.paint(folder));
		assertEquals(1, folder.getItemCount());
		assertEquals("Not Available", folder.getSelection().getText());
	}

	@Test
	public void prettyLabelAndDateFieldsShowTheirValues() throws Exception {
		PulsePrettyLabelField pretty = new PulsePrettyLabelField(h.form);
		PulseReadOnlyDateTextField date = new PulseReadOnlyDateTextField("Created", "CreationDate", h.form);
		// Both fields share the client, so the label indexes span both: 1 to 3 come from the
		// pretty label field, and 4 is the date field's caption.
		h.open(pretty, date);
		pretty.setTitle("Toolbox");
		pretty.setAudience("testers");
		pretty.setDescription("Everything for testing");
		// The pretty label field shows what its setters were given, so refresh is passed null.
		pretty.refresh(null);
		List<Label> labels = all(h.client, Label.class);
		assertEquals("Toolbox", labels.get(1).getText());
		// The audience is shown after the prefix " for use by ".
		assertEquals(" for use by testers", labels.get(2).getText());
		assertEquals("Everything for testing", labels.get(3).getText());

		RealmBlueprint blueprint = new RealmBlueprint();
		// A fixed instant. The expected text is formatted with the default locale's LONG date and
		// time style, so the check holds under any locale.
		Date created = new Date(1234567890000L);
		blueprint.set("CreationDate", created);
		date.refresh(blueprint);
		assertEquals("Created", labels.get(4).getText());
		StyledText text = all(h.client, StyledText.class).get(0);
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG).format(created), text.getText());
		assertFalse(text.getEditable());
	}

	@Test
	public void summaryFieldShowsTheSoftwarePageOrTheCategoryPage() throws Exception {
		PulseSummaryField field = new PulseSummaryField(h.toolkit);
		h.open(field);
		RealmSoftware software = new RealmSoftware();
		software.set("Provider", "Acme");
		software.set("DataXML", data("<summary><form><p>Fast\n  <b>tool</b></p></form></summary>"));
		RealmIcon icon = new RealmIcon();
		icon.set("Id", "summary-icon");
		// TestHost.png builds a 16 by 16 image of one colour, which serves as the icon's bytes.
		icon.set("Image", new BinaryData(TestHost.png(16, 16, new RGB(10, 20, 30))));
		software.set("Icon", icon);
		field.refresh(software);
		ScrolledPageBook book = all(h.client, ScrolledPageBook.class).get(0);
		Composite page = (Composite) book.getCurrentPage();
		List<Label> labels = all(page, Label.class);
		// Kept so the second refresh can be shown to dispose it.
		Image shownIcon = labels.get(0).getImage();
		field.refresh(software);
		// The icon image the next refresh replaces is released.
		assertTrue(shownIcon.isDisposed());
		// The software sets no license, so the third label reads "Not specified"; the fourth label
		// shows the Provider.
		assertEquals("Not specified", labels.get(2).getText());
		assertEquals("Acme", labels.get(3).getText());
		// The form markup, including its newline and indentation, is shown as "Fast tool".
		assertEquals("Fast tool", shown(all(page, FormText.class).get(0)).trim());

		RealmBlueprint blueprint = new RealmBlueprint();
		blueprint.set("DataXML", data("<summary> Base summary </summary>"));
		RealmCustomizedBlueprint custom = new RealmCustomizedBlueprint();
		custom.set("Blueprint", blueprint);
		custom.set("License", "EPL");
		custom.set("DataXML", data("<summary>Own summary</summary>"));
		// The License comes from the customized object, but the summary comes from the base
		// blueprint, not from the custom object's own DataXML, and it is trimmed.
		field.refresh(custom);
		assertEquals("EPL", labels.get(2).getText());
		assertEquals("Base summary", shown(all(page, FormText.class).get(0)).trim());

		RealmCategory category = new RealmCategory();
		category.set("Description", "Tools for <b>builders</b>");
		// A category switches the book to another page. Its FormText starts with the "About this
		// Category" heading, which runs straight into the description with the tags removed.
		field.refresh(category);
		Composite common = (Composite) book.getCurrentPage();
		assertEquals("About this CategoryTools for builders", shown(all(common, FormText.class).get(0)).trim());
	}

	/**
	 * A LinkedHashSet fixes the iteration order as Alpha then Beta, which the table and tree
	 * assertions depend on.
	 */
	private static RealmUpdateSiteSet sites() {
		RealmUpdateSite alpha = new RealmUpdateSite();
		alpha.set("Name", "Alpha");
		RealmUpdateSite beta = new RealmUpdateSite();
		beta.set("Name", "Beta");
		RealmUpdateSiteSet set = new RealmUpdateSiteSet();
		set.set("UpdateSites", new LinkedHashSet<RealmUpdateSite>(Arrays.asList(alpha, beta)));
		return set;
	}

	/**
	 * Names a site by getName; any other element, such as the set node in the tree, becomes "All
	 * sites".
	 */
	private static class SiteLabels extends LabelProvider {

		public String getText(Object element) {
			return element instanceof RealmUpdateSite ? ((RealmUpdateSite) element).getName() : "All sites";
		}
	}
}
