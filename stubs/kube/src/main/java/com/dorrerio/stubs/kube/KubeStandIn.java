/*
 * Stand-in for the Kubernetes API servers of the clusters that the karpenter clients of 002_kubeopt
 * write to. Each cluster is one fabric8 kubernetes-server-mock in CRUD mode (resources kept in
 * memory, plain HTTP on the loopback address); ApplyPatchCrudDispatcher adds server-side apply.
 * main() starts one server per cluster name and prints a kubeconfig with one context per cluster.
 */
package com.dorrerio.stubs.kube;

import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import io.fabric8.mockwebserver.MockWebServer;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KubeStandIn {

    /** Starts one API server on the loopback address; port 0 picks a free port. */
    public static KubernetesMockServer start(int port) {
        KubernetesMockServer server = new KubernetesMockServer(new Context(), new MockWebServer(),
                new HashMap<>(), new ApplyPatchCrudDispatcher(), false);
        server.init(InetAddress.getLoopbackAddress(), port);
        return server;
    }

    /** A kubeconfig with one cluster, user and context per entry, named by the key; the first is current. */
    public static String kubeconfig(Map<String, KubernetesMockServer> servers) {
        StringBuilder clusters = new StringBuilder("clusters:\n");
        StringBuilder contexts = new StringBuilder("contexts:\n");
        StringBuilder users = new StringBuilder("users:\n");
        for (Map.Entry<String, KubernetesMockServer> e : servers.entrySet()) {
            String name = e.getKey();
            clusters.append("- name: ").append(name).append("\n  cluster:\n    server: http://localhost:")
                    .append(e.getValue().getPort()).append('\n');
            contexts.append("- name: ").append(name).append("\n  context:\n    cluster: ").append(name)
                    .append("\n    user: ").append(name).append('\n');
            users.append("- name: ").append(name).append("\n  user:\n    token: stand-in\n");
        }
        return "apiVersion: v1\nkind: Config\ncurrent-context: " + servers.keySet().iterator().next() + "\n"
                + clusters + contexts + users;
    }

    /** Usage: [--port N] [cluster ...]; cluster i listens on N+i (free ports without --port). */
    public static void main(String[] args) throws InterruptedException {
        List<String> names = new ArrayList<>(Arrays.asList(args));
        int port = 0;
        if (names.size() > 1 && names.get(0).equals("--port")) {
            port = Integer.parseInt(names.get(1));
            names = names.subList(2, names.size());
        }
        if (names.isEmpty()) {
            names = List.of("default");
        }
        Map<String, KubernetesMockServer> servers = new LinkedHashMap<>();
        for (int i = 0; i < names.size(); i++) {
            servers.put(names.get(i), start(port == 0 ? 0 : port + i));
        }
        System.out.print(kubeconfig(servers));
        System.out.flush();
        Thread.currentThread().join();
    }
}
