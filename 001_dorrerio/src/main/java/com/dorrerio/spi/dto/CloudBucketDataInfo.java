/*
 * Holds one bucket file's name and last-modified time, created through Lombok's builder, with
 * getters, setters and toString.
 */
package com.dorrerio.spi.dto;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter @Setter
@ToString
public class CloudBucketDataInfo {
    private String fileName;
    private ZonedDateTime lastModifiedTime;
}
