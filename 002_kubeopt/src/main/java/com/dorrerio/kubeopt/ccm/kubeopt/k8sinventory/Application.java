/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the
 * controller, services and repositories.
 */
package com.dorrerio.kubeopt.ccm.kubeopt.k8sinventory;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }
}
