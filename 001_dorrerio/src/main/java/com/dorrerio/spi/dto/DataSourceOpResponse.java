package com.dorrerio.spi.dto;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * What an operation on a data source (create, update, delete, check) answers.
 */
@Data
@NoArgsConstructor
public class DataSourceOpResponse {
    private ConnectionStatus connectionStatus;
}
