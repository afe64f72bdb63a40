/*
 * Holds one optional flag; as a Boolean it can stay null, and Jackson then leaves it out of the
 * JSON.
 */
package com.dorrerio.kubeopt.karpenter.model.azure;

import com.fasterxml.jackson.annotation.JsonInclude;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Security {

    private Boolean encryptionAtHost; //  enables security feature of encryption at host
}
