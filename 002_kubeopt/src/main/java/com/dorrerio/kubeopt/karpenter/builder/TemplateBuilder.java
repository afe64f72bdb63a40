/*
 * Assembles a NodePoolTemplate through a fluent builder: the setters record name, description,
 * data source id and scope in fields and put list or string values into a spec map, and build()
 * turns name and spec into NodePool YAML text before handing every field to NodePoolTemplate's own
 * builder. nodePool() is the entry point and each setter returns the same builder, so calls chain
 * in any order before build(); a repeated call overwrites the earlier value.
 */
package com.dorrerio.kubeopt.karpenter.builder;

import com.dorrerio.kubeopt.karpenter.template.model.NodePoolTemplate;
import com.dorrerio.kubeopt.karpenter.template.model.Scope;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Builder for creating Karpenter templates
 */
public class TemplateBuilder {
    
    public static class NodePoolTemplateBuilder {
        private String name;
        private String description;
        private String dataSourceId;
        /**
         * Used unless withScope is called; withScope(null) replaces it with null.
         */
        private Scope scope = Scope.allClusters();
        private Map<String, Object> spec = new HashMap<>();
        
        public NodePoolTemplateBuilder name(String name) {
            this.name = name;
            return this;
        }
        
        public NodePoolTemplateBuilder description(String description) {
            this.description = description;
            return this;
        }
        
        public NodePoolTemplateBuilder forDataSource(String dataSourceId) {
            this.dataSourceId = dataSourceId;
            return this;
        }
        
        public NodePoolTemplateBuilder withScope(Scope scope) {
            this.scope = scope;
            return this;
        }
        
        /**
         * The varargs become a fixed-size list under "capacityTypes", which is the key
         * buildYamlFromSpec checks for.
         */
        public NodePoolTemplateBuilder withCapacityType(String... types) {
            spec.put("capacityTypes", Arrays.asList(types));
            return this;
        }
        
        public NodePoolTemplateBuilder withInstanceTypes(String... types) {
            spec.put("instanceTypes", Arrays.asList(types));
            return this;
        }
        
        public NodePoolTemplateBuilder withConsolidation(String after) {
            spec.put("consolidateAfter", after);
            return this;
        }
        
        /**
         * The builder is not reset, so build() can run again and yields a template that reflects
         * the current fields.
         */
        public NodePoolTemplate build() {
            String yaml = buildYamlFromSpec();
            
            return NodePoolTemplate.builder()
                .name(name)
                .description(description)
                .dataSourceId(dataSourceId)
                .scope(scope)
                .nodePoolYaml(yaml)
                .build();
        }
        
        private String buildYamlFromSpec() {
            StringBuilder yaml = new StringBuilder();
            yaml.append("apiVersion: karpenter.sh/v1\n");
            yaml.append("kind: NodePool\n");
            yaml.append("metadata:\n");
            // The name is written as is, without quoting; a null name prints the word null.
            yaml.append("  name: ").append(name).append("\n");
            yaml.append("spec:\n");
            
            if (spec.containsKey("capacityTypes")) {
                yaml.append("  template:\n");
                yaml.append("    spec:\n");
                yaml.append("      requirements:\n");
                yaml.append("        - key: karpenter.sh/capacity-type\n");
                yaml.append("          operator: In\n");
                // List.toString gives a YAML flow sequence, e.g. withCapacityType("spot",
                // "on-demand") writes values: [spot, on-demand].
                yaml.append("          values: ").append(spec.get("capacityTypes")).append("\n");
            }
            
            return yaml.toString();
        }
    }
    
    public static NodePoolTemplateBuilder nodePool() {
        return new NodePoolTemplateBuilder();
    }
}
