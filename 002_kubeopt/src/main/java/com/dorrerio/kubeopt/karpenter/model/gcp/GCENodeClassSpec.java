/*
 * Carries a node class's desired settings as a Jackson-mapped bean with a Lombok builder: disks,
 * an image family or image selector terms, kubelet settings, label and metadata maps, network tags
 * and a service account. Each field marked NON_NULL is left out of serialized JSON while it is
 * null, so a builder that sets only some fields writes only those fields.
 */
package com.dorrerio.kubeopt.karpenter.model.gcp;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class GCENodeClassSpec {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<Disk> disks;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String imageFamily;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<ImageSelectorTerm> imageSelectorTerms;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private KubeletConfiguration kubeletConfiguration;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> labels;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Map<String, String> metadata;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private List<String> networkTags;
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String serviceAccount;
}
