/*
 * Turns a data source's cost-optimization config into one desired-state record per cluster in
 * config_db. applyCostOptimizationConfiguration loads the data source by id, finds its clusters by
 * metadata.dataSourceName, and for each cluster renders Karpenter manifests from crd_templates
 * (Azure only) and builds VPA entries. It then replaces that cluster's cluster_costopt_config
 * record by delete then insert, with a fresh version and PENDING status. buildVpaConfigsJson
 * exposes the same VPA building in stored JSON form. Every query is a JSON filter string sent
 * through one MongoCrudRepository.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.service;

import com.dorrerio.CloudDataSource;
import com.dorrerio.common.costOptimizationConfig.ContainerResource;
import com.dorrerio.common.costOptimizationConfig.CostOptimizationConfig;
import com.dorrerio.configdb.crudImpl.MongoCrudRepository;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.ConfigurationManifest;
import com.dorrerio.kubeopt.ccm.k8sagent.dto.vpaConfigs;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.model.ClusterDoc;
import com.dorrerio.kubeopt.ccm.kubeopt.model.ClusterCostOptConfigDoc;
import com.dorrerio.kubeopt.ccm.kubeopt.model.CrdTemplateDoc;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OptimizationService {

	@Autowired
	private TemplateRenderingService renderer;

	private final ObjectMapper mapper;

	public OptimizationService(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * Created with new rather than injected; every call below passes config_db as the database.
	 */
	MongoCrudRepository mongoCrudRepository = new MongoCrudRepository();

	/**
	 * Returns the id field of the first dataSource record whose dataSource.name matches, as text,
	 * or null when nothing matches or that record has no id; with duplicate names only the first
	 * record returned counts.
	 */
	public String findDataSourceIdByName(String dataSourceName) {

	    System.out.println("[SERVICE] Fetching datasource by name = " + dataSourceName);

	    // Escaping keeps quotes and backslashes in the name from breaking the filter, e.g. a"b is
	    // sent as a\"b.
	    String query =
	        "{ \"dataSource.name\": \"" + JSONObject.escape(dataSourceName) + "\" }";

	    JSONArray arr = mongoCrudRepository.findByFilter(
	            "dataSource",
	            query,
	            "config_db"          
	    );

	    if (arr == null || arr.isEmpty()) {
	        System.out.println("[SERVICE] No datasource found");
	        return null;
	    }

	    Map<String, Object> doc =
	            (Map<String, Object>) arr.get(0);

	    // Reads the record's id field, not Mongo's _id; a non-string id is returned through
	    // toString.
	    Object id = doc.get("id"); 

	    System.out.println("[SERVICE] Found datasource id = " + id);

	    return id != null ? id.toString() : null;
	}

	/**
	 * Returns without writing when the data source or its clusters are missing. Clusters are
	 * written one at a time, so a missing template or parse error thrown partway leaves earlier
	 * clusters rewritten and later ones untouched.
	 */
	public void applyCostOptimizationConfiguration(String dataSourceId)
			throws JsonProcessingException, ParseException {

		// 1. Fetch datasource by id
		String query = "{ \"id\": \"" + JSONObject.escape(dataSourceId) + "\" }";

		JSONArray dsArr = mongoCrudRepository.findByFilter("dataSource", query, "config_db");

		if (dsArr == null || dsArr.isEmpty()) {
			return;
		}

		CloudDataSource<?> dsDoc = mapper.convertValue(dsArr.get(0), CloudDataSource.class);

		// 2. Extract details
		Map<String, Object> dataSource = (Map<String, Object>) dsDoc.getDataSource();

		// The name must be a String here or the cast throws; it links the data source to its
		// clusters.
		String dataSourceName = (String) dataSource.get("name");
		// Lowercased so that, e.g., AZURE matches the azure branch in buildKarpenterManifests.
		String providerType = dsDoc.getDataSourceType().toString().toLowerCase();

		// May be null; the Karpenter step is skipped below and the VPA builder returns an empty
		// list.
		CostOptimizationConfig coc = dsDoc.getCoc();

		// 3. Fetch clusters
		String clusterQuery = "{ \"metadata.dataSourceName\": \"" + JSONObject.escape(dataSourceName) + "\" }";

		JSONArray clusterArr = mongoCrudRepository.findByFilter("clusters", clusterQuery, "config_db");

		if (clusterArr == null || clusterArr.isEmpty()) {
			return;
		}

		// 4. Process each cluster
		for (Object obj : clusterArr) {

			// The cluster's clusterId becomes the _id of its config record.
			ClusterDoc cl = mapper.convertValue(obj, ClusterDoc.class);

			String clusterId = cl.getClusterId();
			String clusterName = cl.getName();

			List<ConfigurationManifest> manifests = new ArrayList<>();
			// Without a coc or a kpr list, desiredState is stored as an empty list.
			if (coc != null && coc.getKprList() != null) buildKarpenterManifests(providerType, coc, cl, manifests);

			List<vpaConfigs> vpaConfigs = buildVpaConfigsFromCoc(clusterName, coc);

			ClusterCostOptConfigDoc configDoc = new ClusterCostOptConfigDoc();

			// A new UUID per cluster on every apply, so the version changes even when the content
			// does not.
			String configVersion = UUID.randomUUID().toString();

			configDoc.setClusterId(clusterId);
			configDoc.setConfigVersion(configVersion);
			// lastAppliedVersion is written equal to the new configVersion.
			configDoc.setLastAppliedVersion(configVersion);
			configDoc.setSyncStatus("PENDING");
			configDoc.setDesiredState(manifests);
			configDoc.setVpaConfigs(vpaConfigs);
			configDoc.setLastUpdated(Instant.now());
			configDoc.setDataSourceName(dataSourceName);

			// Round-trips through Jackson and JSONParser to get a mutable JSONObject, so _id can
			// be added next to the clusterId key the getter produced.
			JSONObject configJson = (JSONObject) new JSONParser().parse(mapper.writeValueAsString(configDoc));

			configJson.put("_id", clusterId);

			// Delete then insert replaces the record; between the two calls the cluster has no
			// config record.
			mongoCrudRepository.deleteByFilter("cluster_costopt_config",
					"{ \"_id\": \"" + JSONObject.escape(clusterId) + "\" }", "config_db");

			System.out.println("Data inserted " + configJson.toJSONString());
			mongoCrudRepository.insert("cluster_costopt_config", configJson.toJSONString(), "config_db");
		}
	}

	/**
	 * For each kpr entry under azure, appends an AKSNodeClass and then a NodePool manifest, both
	 * named from kpr.provisioner.name in namespace default; both templates are reloaded per entry.
	 * For any other provider the method returns at the first entry, leaving the list empty.
	 */
	private void buildKarpenterManifests(String providerType, CostOptimizationConfig coc, ClusterDoc cl,
			List<ConfigurationManifest> manifests) {

		for (Object kprObj : coc.getKprList()) {

			Map<String, Object> kprMap = mapper.convertValue(kprObj, Map.class);

			Map<String, Object> ctx = new HashMap<>();
			// Templates reach the entry's fields through the kpr key.
			ctx.put("kpr", kprMap);

			// Rendered output has &#39; turned back into apostrophes so the renderer's escaping
			// does not leave entity text in the YAML.
			if ("azure".equalsIgnoreCase(providerType)) {

				String nodeClassTemplate = "azure_karpenter_node_class_v1";
				String nodePoolTemplate = "azure_karpenter_node_pool_v1";

				// Load templates from config_db
				String gvk = "karpenter.azure.com/v1beta1/AKSNodeClass";
				CrdTemplateDoc nodeClassTmpl = loadTemplate(nodeClassTemplate);
				CrdTemplateDoc nodePoolTmpl = loadTemplate(nodePoolTemplate);

				// Render node class
				String nodeClassYaml = renderer.render(nodeClassTmpl.getTemplateContent(), ctx).replace("&#39;", "'");

				// String.valueOf turns a missing provisioner name into the text null; a missing
				// provisioner map throws NullPointerException.
				manifests.add(createManifest(gvk, String.valueOf(((Map) kprMap.get("provisioner")).get("name")),
						"default", nodeClassYaml));

				// Render node pool
				String nodePoolYaml = renderer.render(nodePoolTmpl.getTemplateContent(), ctx).replace("&#39;", "'");

				manifests.add(createManifest("karpenter.sh/v1/NodePool",
						String.valueOf(((Map) kprMap.get("provisioner")).get("name")), "default", nodePoolYaml));
			} else {
				// Exits the whole method, not just this entry.
				return;
			}
		}
	}

	/**
	 * The name goes into the filter unescaped; both callers pass fixed names. Only the first match
	 * is used.
	 */
	private CrdTemplateDoc loadTemplate(String templateName) {

		String query = "{ \"templateName\": \"" + templateName + "\" }";

		JSONArray arr = mongoCrudRepository.findByFilter("crd_templates", query, "config_db");

		if (arr == null || arr.isEmpty()) {
			throw new IllegalStateException("Template not found: " + templateName);
		}

		return mapper.convertValue(arr.get(0), CrdTemplateDoc.class);
	}

	/**
	 * The VPA list that apply stores for this cluster, built from a data source's raw coc and in
	 * the stored JSON form, so that desired-state can compare the two.
	 */
	public JSONArray buildVpaConfigsJson(String clusterName, Object coc) {
		// Converts the raw coc, builds the list, and reparses it so it has the same JSON shape
		// apply stores; a null coc yields an empty array.
		try {
			return (JSONArray) new JSONParser().parse(mapper.writeValueAsString(
					buildVpaConfigsFromCoc(clusterName, mapper.convertValue(coc, CostOptimizationConfig.class))));
		} catch (JsonProcessingException | ParseException e) {
			// Checked serialization and parse errors are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Builds one vpaConfigs per item of coc.getVpaConfig(), each tagged with clusterName; returns
	 * an empty list for a null coc or a null VPA list. mode, workload and container fields are
	 * cast directly, so a value of another type throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private List<vpaConfigs> buildVpaConfigsFromCoc(String clusterName, CostOptimizationConfig coc) {

		System.out.println("[VPA] Building VPA configs for cluster = " + clusterName);

		List<vpaConfigs> vpaConfigs = new ArrayList<>();

		if (coc == null) {
			System.out.println("[VPA][SKIP] CostOptimizationConfig is null");
			return vpaConfigs;
		}

		if (coc.getVpaConfig() == null) {
			System.out.println("[VPA][SKIP] No VPA config found in COC");
			return vpaConfigs;
		}

		for (Object vpaObj : coc.getVpaConfig()) {

			Map<String, Object> vpaMap = mapper.convertValue(vpaObj, Map.class);

			System.out.println("[VPA] Raw VPA Map = " + vpaMap);

			vpaConfigs vpa = new vpaConfigs();

			vpa.setCluster(clusterName);
			// The default applies only when the key is absent; an explicit null namespace stays
			// null.
			String namespace = (String) vpaMap.getOrDefault("namespace", "default");
			vpa.setNamespace(namespace);
			vpa.setMode((String) vpaMap.get("mode"));
			vpa.setWorkload((List<String>) vpaMap.get("workload"));

			System.out.println("[VPA] namespace = " + namespace);
			System.out.println("[VPA] mode      = " + vpa.getMode());
			System.out.println("[VPA] workload  = " + vpa.getWorkload());

			List<ContainerResource> containers = new ArrayList<>();
			// Each container map is copied field by field into a ContainerResource, in list order.
			List<Map<String, Object>> cList = (List<Map<String, Object>>) vpaMap.get("containers");

			if (cList != null && !cList.isEmpty()) {

				for (Map<String, Object> c : cList) {

					System.out.println("[VPA] Container raw config = " + c);

					ContainerResource cr = new ContainerResource();

					cr.setContainerName((String) c.get("containerName"));
					cr.setWorkload((String) c.get("workload"));

					cr.setMinimumCpu((String) c.get("minimumCpu"));
					cr.setMaximumCpu((String) c.get("maximumCpu"));

					cr.setMinimumMemory((String) c.get("minimumMemory"));
					cr.setMaximumMemory((String) c.get("maximumMemory"));
					cr.setMaximumMemory((String) c.get("maximumMemory"));
					// Copied per container only; the VPA-level object gets no controlledValues.
					cr.setControlledValues((String) c.get("controlledValues"));

					System.out.println(
							"[VPA][CONTAINER] " + "name=" + cr.getContainerName() + ", minCpu=" + cr.getMinimumCpu()
									+ ", maxCpu=" + cr.getMaximumCpu() + ", minMem=" + cr.getMinimumMemory()
									+ ", maxMem=" + cr.getMaximumMemory());

					containers.add(cr);
				}

				// Derive VPA-level limits from the FIRST container
				ContainerResource first = containers.get(0);

				// Containers with minimumCpu 100m then 200m give a VPA minimumCpu of 100m; later
				// containers' limits appear only in the containers list.
				vpa.setMinimumCpu(first.getMinimumCpu());
				vpa.setMaximumCpu(first.getMaximumCpu());
				vpa.setMinimumMemory(first.getMinimumMemory());
				vpa.setMaximumMemory(first.getMaximumMemory());

				System.out.println("[VPA][DERIVED]");
				System.out.println("  minimumCpu    = " + vpa.getMinimumCpu());
				System.out.println("  maximumCpu    = " + vpa.getMaximumCpu());
				System.out.println("  minimumMemory = " + vpa.getMinimumMemory());
				System.out.println("  maximumMemory = " + vpa.getMaximumMemory());

			} else {
				// The VPA-level limits stay unset, and an empty containers list is stored.
				System.out.println("[VPA][WARN] No containers defined for VPA");
			}

			vpa.setContainers(containers);

			System.out.println("[VPA][FINAL OBJECT] " + vpa);

			vpaConfigs.add(vpa);
		}

		System.out.println("[VPA] Total VPA configs built = " + vpaConfigs.size());

		return vpaConfigs;
	}

	/**
	 * Maps a provider name case-insensitively to its Karpenter node-class GVK, e.g. aws gives
	 * karpenter.k8s.aws/v1/EC2NodeClass; a null or unrecognized name gives unknown.
	 */
	private String getCloudCRDGVK(String providerType) {

		if (providerType == null)
			return "unknown";

		switch (providerType.toUpperCase()) {
		case "AWS":
			return "karpenter.k8s.aws/v1/EC2NodeClass";

		case "GCP":
			return "karpenter.k8s.gcp/v1alpha1/GCENodeClass";

		case "AZURE":
			return "karpenter.azure.com/v1beta1/AKSNodeClass";

		default:
			return "unknown";
		}
	}

	/**
	 * Renders a list of maps as a YAML sequence. The first key of each item shares the "- " line,
	 * and later keys are indented two more spaces. List values become inline quoted arrays, and
	 * keys follow map iteration order. With indent 2, [{key: zone, values: [a, b]}] gives "  -
	 * key: zone" then "    values: ["a", "b"]". A null or empty list gives "", and an item with no
	 * entries emits "- " with no newline.
	 */
	private String preRenderNestedList(List<Map<String, Object>> list, int indent) {

		if (list == null || list.isEmpty())
			return "";

		String pad = getSpaces(indent); // indent for "- "
		String childPad = getSpaces(indent + 2); // aligned keys

		StringBuilder sb = new StringBuilder();

		for (Map<String, Object> item : list) {

			sb.append(pad).append("- ");

			boolean first = true;

			for (Map.Entry<String, Object> e : item.entrySet()) {

				Object value = e.getValue();

				/*
				 * ===============================
				 * HANDLE LIST VALUES INLINE
				 * ===============================
				 */
				if (value instanceof List) {

					List<?> vList = (List<?>) value;

					StringBuilder inline = new StringBuilder();
					inline.append("[");

					for (int i = 0; i < vList.size(); i++) {

						// Each element is quoted using its toString text; quotes inside an element
						// are written as is.
						inline.append("\"").append(vList.get(i)).append("\"");

						if (i < vList.size() - 1) {
							inline.append(", ");
						}
					}

					inline.append("]");

					if (first) {
						sb.append(e.getKey()).append(": ").append(inline).append("\n");
						first = false;
					} else {
						sb.append(childPad).append(e.getKey()).append(": ").append(inline).append("\n");
					}

				}

				/*
				 * ===============================
				 * SIMPLE SCALAR VALUES
				 * ===============================
				 */
				else {

					if (first) {
						sb.append(e.getKey()).append(": ").append(value).append("\n");
						first = false;
					} else {
						sb.append(childPad).append(e.getKey()).append(": ").append(value).append("\n");
					}
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Returns count spaces; zero or a negative count gives "".
	 */
	private String getSpaces(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(" ");
		return sb.toString();
	}

	/**
	 * Always uses namespace default. contentHash is String.hashCode of the YAML in decimal and may
	 * be negative; a null yaml throws NullPointerException.
	 */
	private ConfigurationManifest createManifest(String gvk, String name, String yaml) {

		ConfigurationManifest m = new ConfigurationManifest();
		m.setName(name);
		m.setNamespace("default");
		m.setGvk(gvk);
		m.setYaml(yaml);
		m.setContentHash(String.valueOf(yaml.hashCode()));
		return m;
	}

	/**
	 * The form buildKarpenterManifests uses, with the namespace given by the caller.
	 */
	private ConfigurationManifest createManifest(String gvk, String name, String namespace, String yaml) {

		ConfigurationManifest m = new ConfigurationManifest();
		m.setName(name);
		m.setNamespace(namespace);
		m.setGvk(gvk);
		m.setYaml(yaml);
		m.setContentHash(String.valueOf(yaml.hashCode()));
		return m;
	}
}
