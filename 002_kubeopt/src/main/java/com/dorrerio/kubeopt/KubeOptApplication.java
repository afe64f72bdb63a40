package com.dorrerio.kubeopt;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@SpringBootApplication
@EnableMongoRepositories
public class KubeOptApplication {

    public static void main(String[] args) {
        SpringApplication.run(KubeOptApplication.class, args);
    }

}
