package com.dorrerio.kubeopt.karpenter.model.aws;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * @Data will give setter and getter
 * @AllArgsConstructor will give the constructor and in which we can set all the 
 * values as in the constructor 
 *  And @NoArgsConstructor will not set up any values to any objects
 * @Builder provide the object of this class
 * @JsonInclude(JsonInclude.Include.NON_NULL) Json field should not be included into the output stream if value of field is NULL
 * @ToString to print lombok object using toString method of lombok library 
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@ToString
public class KubeletConfiguration {
	
	//optional
	private List<String> clusterDNS;
	//optional
	private Boolean cpuCFSQuota;
	//optional
	private Map<String,String> evictionHard;
	//optional
	private Integer evictionMaxPodGracePeriod;
	//optional
	private Map<String,String> evictionSoft;
	//optional
	private Map<String,String> evictionSoftGracePeriod;
	//optional
	private Integer imageGCHighThresholdPercent;
	//optional
	private Integer imageGCLowThresholdPercent;
	//optional
	private Map<String,String> kubeReserved;
	//optional
	private Integer maxPods;
	//optional
	private Integer podsPerCore;
	//optional
	private Map<String,String> systemReserved;

}
