package com.dorrerio.kubeopt.ccm.kubeopt.service;

import com.samskivert.mustache.Mustache;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Renders the Mustache templates of crd_templates. {{name}} is HTML-escaped (an apostrophe comes
 * out as &#39;), {{{name}}} is not, and a missing value renders as an empty string.
 */
@Service
public class TemplateRenderingService {

	private final Mustache.Compiler compiler = Mustache.compiler().defaultValue("");

	public String render(String template, Map<String, Object> ctx) {
		return compiler.compile(template).execute(ctx);
	}
}
