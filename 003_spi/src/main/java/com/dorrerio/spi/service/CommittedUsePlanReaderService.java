package com.dorrerio.spi.service;

import com.dorrerio.common.util.CommonUtil;
import com.dorrerio.spi.dto.CommittedUsePlan;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.springframework.stereotype.Service;

/**
 * 
 * Service class to read and search for {@code CommittedUsePlan} data items.
 * Handles retrieval of single plans by ID or filtered lists of plans.
 */
@Service
public class CommittedUsePlanReaderService {

	// Hardcoded collection name
	private static final String COLLECTION_NAME = "committed_use_plan";

	/**
	 * Retrieves a list of {@code CommittedUsePlan} records from the data source
	 * based on a map of structured filters.
	 * <p>
	 * This method converts the provided filter map into a JSON filter string,
	 * executes the search against the specified collection, and maps the resulting
	 * JSON array into a list of {@code CommittedUsePlan} objects.
	 *
	 * @param filters A {@code Map<String, String>} containing key-value pairs
	 * representing the search filters.
	 * @return A {@code List<CommittedUsePlan>} of matching plans. Returns an empty
	 * list if no records match the filters.
	 */
	public List<CommittedUsePlan> getFilteredPlans(Map<String, String> filters) {		
		// The filter map is converted to JSON without changes, so its keys must match the stored
		// field names.
		JSONArray resultArray = CommonUtil.findByFilter(COLLECTION_NAME, CommonUtil.convertTOJSON(filters));

		// Each array element is serialized back to JSON text and mapped to CommittedUsePlan on its
		// own; the list keeps the order returned by findByFilter.
		return (List<CommittedUsePlan>) resultArray.stream()
				.map(obj -> CommonUtil.mapToClass(CommittedUsePlan.class, obj.toString()))
				.collect(Collectors.toList());
	}

	/**
	 * Retrieves a single {@code CommittedUsePlan} record by its unique Plan ID.
	 *
	 * @param planId The unique identifier of the plan to retrieve.
	 * @return The {@code CommittedUsePlan} object corresponding to the ID, or null
	 * if no plan is found.
	 */
	public CommittedUsePlan getPlanById(String planId) {
		// Looks up the same collection that getFilteredPlans searches.
		return CommonUtil.findById(CommittedUsePlan.class, planId, COLLECTION_NAME);
	}
}
