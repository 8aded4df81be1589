/*
 * Checks the attribute and DataXML value accessors against fresh model objects. Each accessor is
 * bound with setInput, set writes a string and asString reads it back. Meanwhile value and root
 * read what the model actually stored. The DataXML cases show several accessors sharing one
 * document under its root element, and clearing each of them leaves that root with no children.
 */
package com.privavik.pulse2.common.ui.forms;

import static com.privavik.pulse2.common.ui.forms.FormHarness.data;
import static com.privavik.pulse2.common.ui.forms.FormHarness.value;
import static org.eclipse.maynstall.common.util.MaynstallElements.findChildren;
import static org.eclipse.maynstall.common.util.MaynstallElements.findFirstChild;
import static org.junit.jupiter.api.Assertions.*;

import com.privavik.pulse2.model.RealmSoftware;
import com.privavik.pulse2.model.RealmUpdateSite;

import org.eclipse.maynstall.common.type.MetaData;
import org.eclipse.maynstall.model.provider.common.proxy.IModelProxy;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The form value accessors read and write through real model objects.
 */
public class ValueAccessorsTest {

	@Test
	public void booleanAndIntegerAccessorsStoreTypedValuesAndRejectNonNumbers() throws Exception {
		RealmUpdateSite site = new RealmUpdateSite();
		BooleanAttributeValueAccessor shown = new BooleanAttributeValueAccessor("PubliclyShown");
		shown.setInput(site);
		// An unset boolean reads as null, not "false".
		assertNull(shown.asString());
		shown.set("true");
		// The string "true" is stored as a Boolean.
		assertEquals(Boolean.TRUE, value(site, "PubliclyShown"));
		assertEquals("true", shown.asString());

		RealmSoftware software = new RealmSoftware();
		IntegerAttributeValueAccessor epic = new IntegerAttributeValueAccessor("EpicID");
		epic.setInput(software);
		epic.set("42");
		assertEquals(Integer.valueOf(42), value(software, "EpicID"));
		assertEquals("42", epic.asString());
		// "12a" throws, and the earlier 42 is kept.
		assertThrows(RuntimeException.class, () -> epic.set("12a"));
		assertEquals(42, software.getEpicID());
		// A null string clears the attribute.
		epic.set((String) null);
		assertNull(epic.asString());
	}

	@Test
	public void dataXMLAccessorSetsRootAttributesStartingFromAnEmptyDataXML() throws Exception {
		RealmSoftware software = new RealmSoftware();
		PulseDataXMLAttributeValueAccessor version = new PulseDataXMLAttributeValueAccessor("DataXML", "version");
		version.setInput(software);
		// With no DataXML, asString gives an empty string, and reading does not create the
		// document.
		assertEquals("", version.asString());
		assertNull(software.getDataXML());
		// The first set creates the document and puts version on its root.
		version.set("2.1");
		assertEquals("2.1", root(software).getAttribute("version"));

		PulseDataXMLAttributeValueAccessor channel = new PulseDataXMLAttributeValueAccessor("DataXML", "channel");
		channel.setInput(software);
		// A second accessor adds its attribute to the same root and leaves version intact.
		channel.set("beta");
		assertEquals("beta", root(software).getAttribute("channel"));
		assertEquals("2.1", version.asString());
	}

	@Test
	public void detailsAndSummaryAccessorsStoreMarkupOrTextInOneElementEach() throws Exception {
		RealmSoftware software = new RealmSoftware();
		PulseDetailsValueAccessor details = new PulseDetailsValueAccessor();
		details.setInput(software);
		assertEquals("", details.asString());
		String tabs = "<tab name=\"Intro\" type=\"text\"><p>Hi</p></tab>\n<tab name=\"Shots\" type=\"images\"/>";
		// The leading newline and spaces are dropped: asString returns exactly the tabs, and the
		// two tab elements sit inside one details element.
		details.set("\n  " + tabs);
		assertEquals(1, findChildren(root(software), "details").size());
		assertEquals(2, findChildren(findFirstChild(root(software), "details"), "tab").size());
		assertEquals(tabs, details.asString());
		// Text that is not well-formed markup is still stored and read back as typed, still under
		// a single details element.
		details.set("<tab broken");
		assertEquals("<tab broken", details.asString());
		assertEquals(1, findChildren(root(software), "details").size());

		PulseSummaryValueAccessor summary = new PulseSummaryValueAccessor();
		summary.setInput(software);
		assertEquals("", summary.asString());
		String form = "<form><p>Fast <b>tool</b></p></form>";
		summary.set(form);
		assertEquals(form, summary.asString());
		// Plain text replaces the form markup and is read back trimmed.
		summary.set("  Just text ");
		assertEquals("Just text", summary.asString());
		assertEquals(1, findChildren(root(software), "summary").size());
		// Writing the summary leaves the details element untouched.
		assertEquals("<tab broken", details.asString());
		// A null summary and a blank details value each remove their element, leaving the root
		// with no child nodes.
		summary.set((String) null);
		details.set("   ");
		assertEquals(0, root(software).getChildNodes().getLength());
	}

	/**
	 * The document element of the stored DataXML; it exists only after a set has created the
	 * document.
	 */
	private static Element root(IModelProxy item) throws Exception {
		return ((MetaData) value(item, "DataXML")).asDocument().getDocumentElement();
	}
}
