package com.dorrerio.kubeopt.karpenter.common.exception;

/**
 * No stored template has the id asked for.
 */
public class TemplateNotFoundException extends Exception {

    public TemplateNotFoundException(String message) {
        super(message);
    }
}
