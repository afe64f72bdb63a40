/*
 * Exposes the data-source operations under /api/optimization to any origin for GET, POST and
 * OPTIONS, passing each request to OptimizationService. One endpoint resolves a data source's id
 * from its name; the other triggers applying cost-optimization configuration for a given data
 * source id.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.controller;

import com.dorrerio.kubeopt.ccm.kubeopt.service.OptimizationService;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@CrossOrigin(
        origins = "*",
        allowedHeaders = "*",
        methods = {RequestMethod.GET, RequestMethod.POST, RequestMethod.OPTIONS}
)

@RestController
@RequestMapping("/api/optimization")
public class OptimizationController {

    @Autowired
    private OptimizationService optimizationService;

    @GetMapping("/id")
    public ResponseEntity<?> getDataSourceIdByName(@RequestParam String name) {
        System.out.println("=== GET DataSource ID API HIT ===");
        System.out.println("Incoming dataSource name = " + name);

        String id = optimizationService.findDataSourceIdByName(name);

        // A null id means no match and yields 404; the name is HTML-escaped before it is echoed in
        // the body.
        if (id == null) {
            return ResponseEntity.status(HttpStatus.NOT_FOUND)
                    .body("No datasource found for name: " + HtmlUtils.htmlEscape(name));
        }

        return ResponseEntity.ok(id);
    }

    @PostMapping("/apply/{dataSourceId}")
    public ResponseEntity<?> applyConfiguration(@PathVariable String dataSourceId) {
        // dataSourceId is passed in the URL: .../apply/{dataSourceId}

        try {
            System.out.print(dataSourceId);
            // The call runs to completion before the reply, and success is reported as 202 with a
            // status message.
            optimizationService.applyCostOptimizationConfiguration(dataSourceId);

            Map<String, String> response = new HashMap<>();
            response.put("status", "Configuration application triggered for " + dataSourceId);

            // Return 202 Accepted
            return ResponseEntity.accepted().body(response);
        } catch (NoSuchElementException e) {
            return ResponseEntity.notFound().build();
        } catch (Exception e) {
            return ResponseEntity.internalServerError().body(e.getMessage());
        }
    }
}
