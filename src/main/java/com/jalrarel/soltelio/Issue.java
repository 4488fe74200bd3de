/*
 * Serializable record for one issue: catalog metadata, page and thumbnail URL templates, index
 * entries, reading position and purchase state. All fields are public and mutable. They start
 * empty or zero, except the lists, which start null.
 */
package com.jalrarel.soltelio;

import java.io.Serializable;
import java.util.ArrayList;

public class Issue implements Serializable {
	private static final transient long serialVersionUID = 1L;
	
    public int issueID = 0;
    public String issueProductID = "";
    public String issueFileName = "";
    public String issueFileNameShort = "";
    public String issueDisplayName = "";
    public String issuePricing = "";
    public String issueAccess = "";
    public long issueFileSize = 0;
    public int issueTotalPages = 0;
    public String issueDocumentType = ""; // magazine || magazine-no-inner-covers || brochure
    public String issueImage = "";
    public String issueImageThumb = "";
    public String issuePermission = "";
    public long issuePublishDateTime = 0;
    public boolean issueAllowPreview = false;
    public String issuePreviewContent = "";
    
    public String issuePagesURL = "";
    public String issuePagesLowResURL = "";
    public String issueThumbnailsURL = "";
    /**
     * The list adapters divide the thumbnail width by this, so it must be positive before their
     * rows are laid out.
     */
    public double pageAspectRatio = 0;

    public ArrayList<String> issuePageURLs;
    public ArrayList<String> issueSamplePageURLs;

    public ArrayList<Integer> issuePageURLsPages; // holds page number for page URL
    /**
     * The index adapter reads this list and issueIndexContent at the same position, so both need
     * the same number of entries.
     */
    public ArrayList<Integer> issueIndexContentPages; // holds page number for issue index
    public ArrayList<String> issueIndexContent; // holds text content of issue index
    
    /**
     * Pages count from 1, and the adapters label page 1 as the cover.
     */
    public int currentPage = 1;
    
    public String issuePrice = "";
    public boolean issuePurchased = false;
}
