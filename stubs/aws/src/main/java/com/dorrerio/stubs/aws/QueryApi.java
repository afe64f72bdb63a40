/*
 * Part of the AWS stand-in (see AwsStandIn): the services of the AWS query protocol (form-encoded
 * Action, XML answer): STS, Auto Scaling, ELBv2 from the inventory, and an empty listing for every
 * other query action (IAM, RDS, ElastiCache, Redshift, ELB, SNS, SQS, CloudFormation, Beanstalk ...).
 */
package com.dorrerio.stubs.aws;

import com.dorrerio.stubs.aws.AwsStandIn.Request;
import com.dorrerio.stubs.aws.AwsStandIn.Response;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers every query-protocol request with a 200 XML envelope, filled from the seed only for
 * caller identity, Auto Scaling instances and target groups; unlike AWS, any other action, even an
 * unknown one, gets an empty result instead of an error.
 */
final class QueryApi {

    private final Inventory inventory;

    QueryApi(Inventory inventory) {
        this.inventory = inventory;
    }

    Response handle(Request request) {
        Map<String, String> params = request.form;
        String action = params.getOrDefault("Action", "");
        String namespace = "https://" + request.service + ".amazonaws.com/doc/" + params.getOrDefault("Version", "") + "/";
        Xml xml = new Xml().open(action + "Response", namespace).open(action + "Result");
        String call = request.service + ":" + action;
        if ("sts:GetCallerIdentity".equals(call)) {
            String user = inventory.credential(request.accessKey).path("userName").asText("stand-in");
            // UserId here is the caller's access key, whereas STS returns the principal's unique
            // ID.
            xml.leaf("Arn", "arn:aws:iam::" + inventory.accountId() + ":user/" + user)
                    .leaf("UserId", request.accessKey).leaf("Account", inventory.accountId());
        } else if ("autoscaling:DescribeAutoScalingInstances".equals(call)) {
            autoScalingInstances(request.region, members(params, "InstanceIds"), xml);
        } else if ("elasticloadbalancing:DescribeTargetGroups".equals(call)) {
            List<String> arns = members(params, "TargetGroupArns");
            xml.open("TargetGroups");
            for (JsonNode group : inventory.list("targetGroups", request.region, null)) {
                if (arns.isEmpty() || arns.contains(group.path("TargetGroupArn").asText())) {
                    xml.open("member").leaf("TargetGroupArn", group.path("TargetGroupArn").asText())
                            .leaf("TargetGroupName", group.path("TargetGroupName").asText())
                            .leaf("TargetType", group.path("TargetType").asText("instance")).close("member");
                }
            }
            xml.close("TargetGroups");
        } else if ("elasticloadbalancing:DescribeTargetHealth".equals(call)) {
            targetHealth(request, params, xml);
        } else if ("elasticloadbalancing:DescribeLoadBalancers".equals(call) && "2015-12-01".equals(params.get("Version"))) {
            // ELBv2 lists none from the seed, but like AWS it still sends the (empty) list
            xml.open("LoadBalancers").close("LoadBalancers");
        }
        // any other action is an empty result
        return Response.xml(200, xml.close(action + "Result").open("ResponseMetadata")
                .leaf("RequestId", UUID.randomUUID().toString()).close("ResponseMetadata").close(action + "Response"));
    }

    /** Instances of the region that carry the aws:autoscaling:groupName tag, as Auto Scaling reports them. */
    private void autoScalingInstances(String region, List<String> ids, Xml xml) {
        xml.open("AutoScalingInstances");
        for (JsonNode instance : inventory.list("ec2", region, "instances")) {
            String id = instance.path("instanceId").asText();
            String group = Inventory.tags(instance.path("tagSet")).get("aws:autoscaling:groupName");
            if (group != null && (ids.isEmpty() || ids.contains(id))) {
                // Lifecycle and health are fixed at InService and HEALTHY, whatever the seed
                // holds.
                xml.open("member").leaf("InstanceId", id).leaf("AutoScalingGroupName", group)
                        .leaf("AvailabilityZone", instance.path("placement").path("availabilityZone").asText())
                        .leaf("InstanceType", instance.path("instanceType").asText()).leaf("LifecycleState", "InService")
                        .leaf("HealthStatus", "HEALTHY").leaf("ProtectedFromScaleIn", false).close("member");
            }
        }
        xml.close("AutoScalingInstances");
    }

    /** The registered targets of one group, narrowed to the requested target ids. */
    private void targetHealth(Request request, Map<String, String> params, Xml xml) {
        String arn = params.get("TargetGroupArn");
        List<String> wanted = new ArrayList<>();
        for (int i = 1; params.containsKey("Targets.member." + i + ".Id"); i++) {
            wanted.add(params.get("Targets.member." + i + ".Id"));
        }
        xml.open("TargetHealthDescriptions");
        for (JsonNode group : inventory.list("targetGroups", request.region, null)) {
            if (group.path("TargetGroupArn").asText().equals(arn)) {
                for (JsonNode target : group.path("Targets")) {
                    if (wanted.isEmpty() || wanted.contains(target.asText())) {
                        // Every matching target reports healthy, and an unknown group ARN yields
                        // an empty list where ELBv2 answers TargetGroupNotFound.
                        xml.open("member").open("Target").leaf("Id", target.asText()).close("Target")
                                .open("TargetHealth").leaf("State", "healthy").close("TargetHealth").close("member");
                    }
                }
            }
        }
        xml.close("TargetHealthDescriptions");
    }

    private static List<String> members(Map<String, String> params, String name) {
        List<String> values = new ArrayList<>();
        for (int i = 1; params.containsKey(name + ".member." + i); i++) {
            values.add(params.get(name + ".member." + i));
        }
        return values;
    }
}
