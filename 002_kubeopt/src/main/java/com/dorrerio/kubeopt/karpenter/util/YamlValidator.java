/*
 * Offers static checks on YAML text. It first tests whether Jackson's YAML mapper can parse the
 * text into a tree, then whether the raw text contains fixed substrings naming a Karpenter node
 * pool or a provider-specific node class. Both Karpenter checks run the parse check first, so
 * unparsable text returns false before any substring test.
 */
package com.dorrerio.kubeopt.karpenter.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YamlValidator {

    private static final Logger log = LoggerFactory.getLogger(YamlValidator.class);
    private static final ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory());

    public static boolean isValidYaml(String yaml) {
        try {
            yamlMapper.readTree(yaml);
            return true;
        } catch (Exception e) {
            log.error("Invalid YAML: {}", e.getMessage());
            return false;
        }
    }

    public static boolean isValidKarpenterNodePool(String yaml) {
        if (!isValidYaml(yaml)) {
            return false;
        }

        try {
            // Matching is on exact text, so "kind:NodePool" without the space after the colon
            // fails.
            return yaml.contains("kind: NodePool")
                    && yaml.contains("apiVersion: karpenter.sh/v1");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidKarpenterNodeClass(String yaml, String cloudProvider) {
        if (!isValidYaml(yaml)) {
            return false;
        }

        // The comparison ignores case, so "aws" and "Aws" both take the AWS branch, and any other
        // provider returns false; cloudProvider must not be null.
        switch (cloudProvider.toUpperCase()) {
            case "AWS":
                return yaml.contains("kind: EC2NodeClass");
            case "GCP":
                return yaml.contains("kind: GCENodeClass");
            case "AZURE":
                return yaml.contains("kind: AKSNodeClass");
            default:
                return false;
        }
    }
}
