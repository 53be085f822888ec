/*
 * Adds a title for each page to the page list.
 */
package com.altero.pugpig.datasource;

public interface DocumentExtendedDataSource extends DocumentDataSource {

	String titleForPageNumber(int pageNumber);
}
