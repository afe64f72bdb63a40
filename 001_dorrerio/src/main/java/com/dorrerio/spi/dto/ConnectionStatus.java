package com.dorrerio.spi.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Outcome of a connection check: code and httpCode carry the same status (201 connected, 200
 * closed, 400 bad operation, 401 refused, else the failure's own status); msg is short and
 * detailedMsg says more.
 */
@Data
@NoArgsConstructor
public class ConnectionStatus {
    private int code;
    private int httpCode;
    private String msg;
    private String detailedMsg;
}
