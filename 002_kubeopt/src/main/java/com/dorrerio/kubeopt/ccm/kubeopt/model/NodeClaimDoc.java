/*
 * Stores one Karpenter node claim per cluster with its spec and status; it has no accessors.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.model;

import com.dorrerio.kubeopt.karpenter.model.core.NodeClaimSpec;
import com.dorrerio.kubeopt.karpenter.model.core.NodeClaimStatus;

import java.time.Instant;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "nodeclaims")
public class NodeClaimDoc {

	@Id
	private String id;
	private String clusterId;
	private String name;
	private NodeClaimSpec spec;
	private NodeClaimStatus status;
	/**
	 * Defaults to the instant the object is constructed.
	 */
	private Instant lastSeenAt = Instant.now();
}
