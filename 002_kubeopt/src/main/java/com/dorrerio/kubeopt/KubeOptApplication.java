/*
 * Starts the Spring Boot service, with MongoDB repository scanning and scheduled-task execution
 * both switched on for the whole application.
 */
package com.dorrerio.kubeopt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableMongoRepositories
@EnableScheduling
public class KubeOptApplication {

    public static void main(String[] args) {
        // Hands the command-line arguments to Spring, which builds the context and keeps it
        // running.
        SpringApplication.run(KubeOptApplication.class, args);
    }

}
