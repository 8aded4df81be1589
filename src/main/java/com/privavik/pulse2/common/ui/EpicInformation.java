/*
 * Wraps an epic ID together with an optional DOM element and reads its fields on demand. Each text
 * getter goes through getTagValue, which finds the first child element with a fixed tag name and
 * returns its trimmed text. Rating and votes parse that text into numbers. Without an element, the
 * text getters return null and the numeric ones return zero.
 */
package com.privavik.pulse2.common.ui;

import org.eclipse.maynstall.common.util.MaynstallElements;
import org.w3c.dom.Element;

/**
 * Represents a reference to EPIC information for one Epic. 
 *
 */
public class EpicInformation {
	
	/**
	 * Constructor
	 * @param epicID
	 * @param epicItemElement element that contains information
	 * of this EPIC item. null if not available
	 */
	public EpicInformation(int epicID, Element epicItemElement) {
		this.epicID = epicID;
		this.epicItemElement = epicItemElement;
	}
	
	public int getEpicID() {
		return epicID;
	}
	
	/**
	 * @return true if information is still loading; always false here
	 */
	public boolean isLoadingInformation() {
		return false;
	}
	
	public boolean hasNoInformation() {
		// An epic built with a null element reports no information, and every tag-based getter
		// then returns early.
		if(epicItemElement == null) return true;
		else return false;
	}
	
	public String getTitle() {
		return getTagValue(TITLE_TAG);
	}
	
	
	public String getUrl() {
		return getTagValue(URL_TAG);
	}
	
	
	public String getCategory() {
		return getTagValue(CATEGORY_TAG);
	}
	
	private String getTagValue(String tagName) {
		if(epicItemElement == null) return null;
		else {
			// Only the first child with the tag is read, and surrounding whitespace is trimmed.
			return MaynstallElements.extractText(MaynstallElements.findFirstChild(epicItemElement, tagName)).trim();
		}
	}
	
	
	public String getDescription() {
		return getTagValue(DESCRIPITION_TAG);
	}
	
	
	public String getDateCreated() {
		return getTagValue(DATE_CREATED_TAG);
	}
	
	
	public String getDateUpdated() {
		return getTagValue(DATE_UPDATED_TAG);
	}
	
	
	public float getRating() {
		String rating = getTagValue(RATING_TAG);
		// Defaults to 0.0 when the tag is absent or not a number: "4.5" gives 4.5, while "n/a"
		// gives 0.0.
		float r = 0.0f;
		try {
			if(rating != null) r = Float.parseFloat(rating);
		} catch(NumberFormatException e) {}
		return r;
	}
	
	
	public int getVotes() {
		String votes = getTagValue(VOTES_TAG);
		int v = 0;
		try {
			// Integer.parseInt(null) throws NumberFormatException, so a missing tag also leaves 0;
			// "12" gives 12, while "3.5" gives 0.
			v = Integer.parseInt(votes);
		} catch(NumberFormatException e) {}
		return v;
	}
	
	
	public String getVersion() {
		return getTagValue(VERSION_TAG);
	}
	
	
	public String getEclipseVersion() {
		return getTagValue(ECLIPSE_VERSION_TAG);
	}
	
	
	public String getLicenseType() {
		return getTagValue(LICENSE_TYPE_TAG);
	}
	
	
	public String getCompanyName() {
		return getTagValue(COMPANY_NAME_TAG);
	}

	
	public String getStatus() {
		return getTagValue(STATUS_TAG);
	}
	
	
	public String getBuyUrl() {
		return getTagValue(BUY_URL_TAG);
	}
	
	
	public String getSupportUrl() {
		return getTagValue(SUPPORT_URL_TAG);
	}
	
	
	public String getEpicForum() {
		return getTagValue(EPIC_FORUM_TAG);
	}
	
	
	public String getUpdateUrl() {
		return getTagValue(UPDATE_URL_TAG);
	}
	
	
	public String getMemberCompany() {
		return getTagValue(MEMBER_COMPANY_TAG);
	}
	
	
	public String getImageUrl() {
		return getTagValue(IMAGE_URL_TAG);
	}
	
	
	/**
	 * Kept exactly as given; unlike the tag values, it does not depend on the element.
	 */
	private final int epicID;
	/** element that contains information for this epic item */ 
	private final Element epicItemElement;
	
	/**
	 * Child element names read by getTagValue; each getter uses one of them.
	 */
	private static final String TITLE_TAG 				= "title";
	private static final String URL_TAG		 				= "url";
	private static final String CATEGORY_TAG				= "category";
	private static final String DESCRIPITION_TAG 	= "description";
	private static final String DATE_CREATED_TAG 	= "dateCreated";
	private static final String DATE_UPDATED_TAG 	= "dateUpdated";
	private static final String RATING_TAG 				= "rating";
	private static final String VOTES_TAG 				= "votes";
	private static final String VERSION_TAG 			= "version";
	private static final String ECLIPSE_VERSION_TAG = "eclipseVersion";
	private static final String LICENSE_TYPE_TAG 		= "licenseType";
	private static final String COMPANY_NAME_TAG 	= "companyName";
	private static final String STATUS_TAG 				= "status";
	/**
	 * These URL tags end in uppercase URL, while the plain url tag is lowercase.
	 */
	private static final String BUY_URL_TAG 			= "buyURL";
	private static final String SUPPORT_URL_TAG 	= "supportURL";
	private static final String EPIC_FORUM_TAG 		= "epicForum";
	private static final String UPDATE_URL_TAG 		= "updateURL";
	private static final String MEMBER_COMPANY_TAG 	= "memberCompany";
	private static final String IMAGE_URL_TAG 		= "imageURL";
	
	
}
