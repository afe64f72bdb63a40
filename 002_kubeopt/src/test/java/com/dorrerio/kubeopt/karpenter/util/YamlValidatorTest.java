/*
 * Checks YamlValidator on the builder's NodePool output, a node class matching its provider, a
 * node class of another provider's kind, an unknown provider, and unparseable YAML.
 */
package com.dorrerio.kubeopt.karpenter.util;

import static org.assertj.core.api.Assertions.assertThat;

import com.dorrerio.kubeopt.karpenter.builder.TemplateBuilder;

import org.junit.jupiter.api.Test;

/**
 * Job 4: Karpenter YAML checks, including the builder's own output and the rejections.
 */
class YamlValidatorTest {

    @Test
    void acceptsKarpenterManifestsAndRejectsTheRest() {
        // The pool is built with two capacity types, spot and on-demand.
        String pool = TemplateBuilder.nodePool().name("np").withCapacityType("spot", "on-demand").build().getNodePoolYaml();
        assertThat(YamlValidator.isValidKarpenterNodePool(pool)).isTrue();
        assertThat(YamlValidator.isValidKarpenterNodeClass("apiVersion: karpenter.k8s.gcp/v1alpha1\nkind: GCENodeClass\n",
                "gcp")).isTrue();
        // An EC2NodeClass is refused for AZURE, and so is any kind for the unknown provider
        // onprem.
        assertThat(YamlValidator.isValidKarpenterNodeClass("kind: EC2NodeClass\n", "AZURE")).isFalse();
        assertThat(YamlValidator.isValidKarpenterNodeClass("kind: EC2NodeClass\n", "onprem")).isFalse();
        assertThat(YamlValidator.isValidKarpenterNodePool("kind: NodePool\nspec: [unclosed")).isFalse();
    }
}
