/*
 * Part of the AWS stand-in (see AwsStandIn): the REST-protocol discovery services other than S3,
 * answered as empty listings: CloudFront and Route 53 (REST-XML), Lambda, API Gateway, EKS and
 * Savings Plans (REST-JSON).
 */
package com.dorrerio.stubs.aws;

import com.dorrerio.stubs.aws.AwsStandIn.Request;
import com.dorrerio.stubs.aws.AwsStandIn.Response;

import java.util.Map;

final class RestApis {

    /** The list field of each REST-JSON listing the jobs call, present even when empty. */
    private static final Map<String, String> EMPTY_LISTS =
            Map.of("lambda", "Functions", "apigateway", "item", "eks", "clusters", "savingsplans", "savingsPlans");

    private RestApis() {
    }

    static Response handle(Request request) {
        if ("cloudfront".equals(request.service)) {
            return Response.xml(200, new Xml().open("DistributionList", "http://cloudfront.amazonaws.com/doc/2020-05-31/")
                    .leaf("Marker", "").leaf("MaxItems", 100).leaf("IsTruncated", false).leaf("Quantity", 0)
                    .close("DistributionList"));
        }
        if ("route53".equals(request.service)) {
            return Response.xml(200, new Xml().open("ListHostedZonesResponse", "https://route53.amazonaws.com/doc/2013-04-01/")
                    .open("HostedZones").close("HostedZones").leaf("IsTruncated", false).leaf("MaxItems", 100)
                    .close("ListHostedZonesResponse"));
        }
        String list = EMPTY_LISTS.get(request.service);
        return Response.text(200, "application/json", list == null ? "{}" : "{\"" + list + "\":[]}");
    }
}
