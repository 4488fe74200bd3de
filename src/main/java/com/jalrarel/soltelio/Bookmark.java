/*
 * A serializable bookmark that ties an Issue to a page number and a description. Serializing a
 * bookmark with a non-null issue requires Issue to be Serializable too.
 */
package com.jalrarel.soltelio;

import java.io.Serializable;

public class Bookmark implements Serializable {

    private static final transient long serialVersionUID = 1L;

    public Issue issueItem;
    public int bookmarkPageNumber = 0;
    public String bookmarkDescription = "";

    public Bookmark(Issue issueItem, int bookmarkPageNumber, String bookmarkDescription) {
        this.issueItem = issueItem;
        this.bookmarkPageNumber = bookmarkPageNumber;
        this.bookmarkDescription = bookmarkDescription;
    }

}
