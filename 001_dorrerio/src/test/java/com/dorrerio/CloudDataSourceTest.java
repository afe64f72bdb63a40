/*
 * Checks that a stored data source document, parsed into json-simple objects, binds into a raw
 * CloudDataSource through a Jackson mapper. The assertions cover the untyped data source, the AWS
 * type, the first VPA config of the coc and the first KPR provisioner.
 */
package com.dorrerio;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorrerio.common.constant.DataSourceType;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class CloudDataSourceTest {

    /**
     * 002's OptimizationService binds a stored dataSource document (as json-simple objects) into the
     * raw CloudDataSource with Spring's mapper, which ignores unknown keys such as _id.
     */
    @Test
    void bindsAStoredDataSourceDocumentWithItsCoc() throws Exception {
        // The _id key has no matching property and binds only because the mapper below turns off
        // FAIL_ON_UNKNOWN_PROPERTIES.
        Object doc = new JSONParser().parse("{\"_id\":\"6650\",\"id\":\"ds-1\",\"dataSourceType\":\"AWS\","
                + "\"dataSource\":{\"name\":\"prod\",\"regions\":[\"us-east-1\"]},"
                + "\"coc\":{\"vpaConfig\":[{\"namespace\":\"shop\",\"mode\":\"Auto\",\"workload\":[\"cart\"],"
                + "\"containers\":[{\"containerName\":\"app\",\"minimumCpu\":\"100m\"}]}],"
                + "\"kprList\":[{\"provisioner\":{\"name\":\"np1\"}}]}}");
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // The raw type leaves dataSource untyped, so it comes back as a map and is read by key.
        CloudDataSource<?> cds = mapper.convertValue(doc, CloudDataSource.class);

        assertEquals("prod", ((Map<?, ?>) cds.getDataSource()).get("name"));
        assertEquals(DataSourceType.AWS, cds.getDataSourceType());
        assertEquals("aws", cds.getDataSourceType().toString().toLowerCase());
        // The VPA entry is converted back to a Map, so its fields are read by key whatever type
        // getVpaConfig holds.
        Map<String, Object> vpa = mapper.convertValue(cds.getCoc().getVpaConfig().get(0), Map.class);
        assertEquals("shop", vpa.get("namespace"));
        assertEquals(List.of("cart"), vpa.get("workload"));
        assertEquals("app", ((Map<?, ?>) ((List<?>) vpa.get("containers")).get(0)).get("containerName"));
        // KPR entries are maps, and provisioner is a nested map read by name.
        assertEquals("np1", ((Map<?, ?>) cds.getCoc().getKprList().get(0).get("provisioner")).get("name"));
    }
}
