/*
 * Holds one stored CRD template in crd_templates. OptimizationService looks templates up by exact
 * templateName and takes the first match. It renders templateContent with a context whose single
 * key, kpr, holds one Karpenter entry as a map.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.model;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "crd_templates")
public class CrdTemplateDoc {

	@Id
	private String id;

	private String versionRange;
	/**
	 * Exact-match lookup key; a missing name makes the lookup throw IllegalStateException and
	 * aborts the whole apply.
	 */
	private String templateName;  // e.g. azure_karpenter_node_pool_v1
	private String resourceType;  // NodePool / EC2NodeClass etc
	/**
	 * Template text handed to TemplateRenderingService; its output has only &#39; turned back into
	 * apostrophes.
	 */
	private String templateContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getVersionRange() {
		return versionRange;
	}

	public void setVersionRange(String versionRange) {
		this.versionRange = versionRange;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getResourceType() {
		return resourceType;
	}

	public void setResourceType(String resourceType) {
		this.resourceType = resourceType;
	}

	public String getTemplateContent() {
		return templateContent;
	}

	public void setTemplateContent(String templateContent) {
		this.templateContent = templateContent;
	}
}
