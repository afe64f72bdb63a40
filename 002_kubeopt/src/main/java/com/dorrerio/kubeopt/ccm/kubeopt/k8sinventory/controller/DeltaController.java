/*
 * Receives inventory payloads from cluster agents over HTTP and passes them to DeltaProcessor.
 * Both endpoints take the same Delta body and send it down the same path. They differ only in how
 * a reject looks: /inventory/delta answers 400 with a plain-text message, and /inventory/resync
 * answers 400 with a JSON object under "error". A payload that has a clusterId gets 202 only after
 * accept returns, and accept has already written each change by then.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.controller;

import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.dto.Delta;
import com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory.service.DeltaProcessor;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/agent")
public class DeltaController {

    private final DeltaProcessor deltaProcessor;

    @Autowired
    public DeltaController(DeltaProcessor deltaProcessor) {
        this.deltaProcessor = deltaProcessor;
    }

    @PostMapping("/inventory/delta")
    public ResponseEntity<?> receiveDelta(@RequestBody Delta delta) {

        System.out.println("\n=== /inventory/delta API HIT ===");

        if (delta == null) {
            System.out.println("[ERROR] Delta is NULL");
            return ResponseEntity.badRequest().body("Delta is null");
        }

        System.out.println("ClusterId : " + delta.getClusterId());
        // A null changes list is logged as 0 and still gets 202, although DeltaProcessor then
        // skips the whole delta.
        System.out.println("Changes  : " + (delta.getChanges() != null ? delta.getChanges().size() : 0));

        if (delta.getClusterId() == null) {
            System.out.println("[ERROR] Missing clusterId");
            return ResponseEntity.badRequest().body("Missing clusterId");
        }

        deltaProcessor.accept(delta);

        System.out.println("=== /inventory/delta ACCEPTED ===\n");
        return ResponseEntity.accepted().build();
    }

    @PostMapping("/inventory/resync")
    public ResponseEntity<?> receiveFullResync(@RequestBody Delta delta) {
        if (delta == null || delta.getClusterId() == null) {
            Map<String, String> error = new HashMap<>();
            error.put("error", "missing clusterId");
            // The map is serialized as {"error":"missing clusterId"}, unlike the plain-text bodies
            // of the other endpoint.
            return ResponseEntity.badRequest().body(error);
        }

        deltaProcessor.accept(delta);
        return ResponseEntity.accepted().build();
    }
}
