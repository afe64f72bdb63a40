package com.dorrerio.spi.service;

import com.dorrerio.DataSource;
import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.spi.adapter.DataServiceAdapter;
import com.dorrerio.spi.dto.CommittedUseReport;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.springframework.stereotype.Service;

/**
 * This service handles the logic for fetching Committed Use reports, utilizing
 * the {@code DataServiceAdapter} to select the correct cloud specific implementation
 * and performing database lookups.
 */
@Service
public class CommittedUseReportReaderService {
	
	// Hardcoded collection name
	private static final String COLLECTION_NAME = "committed_use_report";

	/**
	 * Retrieves a list of {@code CommittedUseReport} records from the data source
	 * based on a map of structured filters.
	 * @param filters A {@code Map<String, String>} containing key-value pairs
	 * representing the search filters.
	 * @return A {@code List<CommittedUseReport>} of matching reports. Returns an empty
	 * list if no records match the filters.
	 */
	public List<CommittedUseReport> getFilteredReports(Map<String, String> filters) {		
		// Searches the committed_use_report collection and maps each record to CommittedUseReport.
		JSONArray resultArray = CommonUtil.findByFilter(COLLECTION_NAME, CommonUtil.convertTOJSON(filters));

		return (List<CommittedUseReport>) resultArray.stream()
				.map(obj -> CommonUtil.mapToClass(CommittedUseReport.class, obj.toString()))
				.collect(Collectors.toList());
	}

	/**
	 * Retrieves cloud specific Cost Saving reports for a specified date range.
	 * This method uses the {@code DataServiceAdapter} to obtain the appropriate
	 * {@code CostSavingService} based on the name of the {@code DataSource} provided,
	 * and then delegates the call for retrieving the reports. If any exception
	 * occurs during the service lookup or report retrieval, it prints the stack trace
	 * and returns an empty list.
	 *
	 * @param costsavingDs  The {@code DataSource} associated with the Cost Saving plan(s).
	 * @param startDate     The {@code Instant} representing the start of the report coverage period.
	 * @param endDate       The {@code Instant} representing the end of the report coverage period.
	 * @return              A {@code List<CommittedUseReport>} containing the reports for
	 * the given date range. Returns an empty list if an error occurs.
	 */
	public List<CommittedUseReport> getCommittedUseReports(DataSource costsavingDs, 
			Instant startDate, 
			Instant endDate) { 					

		try {					
			// The provider service is chosen by the data source name, not its type. A null
			// costsavingDs also throws here and ends in the empty list below.
			CostSavingService css = DataServiceAdapter.getCostSavingService(costsavingDs.getName());
			return css.getCommittedUseReports(costsavingDs, startDate, endDate);
		} catch (Exception e) {
			e.printStackTrace();
		}    	

		// Any failure yields an empty list, so callers cannot tell an error from a range with no
		// reports.
		return Collections.emptyList();
	}
}
