/*
 * Accepts a file name when it contains any of the given terms as a case-sensitive substring;
 * FileStorage.listFiles filters with it.
 */
package com.pririvia.io.storage;

import java.io.File;
import java.io.FilenameFilter;

class NameContainsFilter implements FilenameFilter {
	final String[] searchTerms;

	NameContainsFilter(String[] searchTerms) {
		this.searchTerms = searchTerms;
	}

	@Override
	public boolean accept(File directory, String filename) {

		boolean result = false;
		for (String term : searchTerms) {
			if (filename.contains(term)) {
				result = true;
				break;
			}
		}
		return result;
	}

}
