package com.dorrerio.spi.client;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the cost clients that list billing export files: groups the files by the billing period
 * written in their paths.
 */
public abstract class AbstractCostCloudClient {

    /**
     * Date texts of billing export paths, most specific first: a period range "20240101-20240201"
     * (AWS CUR and Azure export folders), a day "2024-01-31", a month "2024-01" (for example
     * "BILLING_PERIOD=2024-01").
     */
    protected static final List<String> GROUP_DATES_PATTERNS = List.of(
	    "(?<!\\d)\\d{8}-\\d{8}(?!\\d)",
	    "(?<!\\d)\\d{4}-\\d{2}-\\d{2}(?!\\d)",
	    "(?<!\\d)\\d{4}-\\d{2}(?!\\d)");

    /**
     * The date group of a file: the first date text found in its path by the patterns above, tried
     * in order. Null when the name does not match formatPattern or holds no date.
     */
    protected String getCommonDateGroup(String fileName, String formatPattern) {
	if (fileName == null || !fileName.matches(formatPattern)) {
	    return null;
	}
	for (String rgx : GROUP_DATES_PATTERNS) {
	    Matcher matcher = Pattern.compile(rgx).matcher(fileName);
	    if (matcher.find()) {
		return matcher.group();
	    }
	}
	return null;
    }
}
