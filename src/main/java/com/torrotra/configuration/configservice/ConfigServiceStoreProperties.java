package com.torrotra.configuration.configservice;

/**
 * Holds property names and defaults only. KEY_NAMES_TENANT_MANIFEST holds a comma-separated key
 * list in the store properties, but as a system property it names the manifest file.
 * DEFAULT_CLIENT_CLOUD is compared ignoring case, so "aws" selects the AWS client.
 */
public final class ConfigServiceStoreProperties {
    /**
     * Not instantiable, since only the static constants are used.
     */
    private ConfigServiceStoreProperties() {
    }

    /**
     * Default server side cloud setting
     */
    public static final String DEFAULT_SERVER_CLOUD = "aws";

    /**
     * Config service instance cloud provider property
     */
    public static final String SERVER_CLOUD_PROPERTY = "config.store.server.cloud";

    /**
     * Default client side cloud setting
     */
    public static final String DEFAULT_CLIENT_CLOUD = "aws";

    /**
     * Client side cloud provider property
     */
    public static final String CLIENT_CLOUD_PROPERTY = "config.store.client.cloud";

    /**
     * AWS Role ARN for config service instance property.
     */
    public static final String SERVER_AWS_ROLE_ARN = "config.store.server.aws.roleArn";
    
    /**
     * Tenant-specific key names property
     */
    public static final String KEY_NAMES_TENANT_MANIFEST = "config.store.keyNamesTenantManifest";

    /**
     * TTL for tenant properties
     */
    public static final String TENANT_PROPERTIES_TTL = "config.store.tenantPropertiesTtl";

    /**
     * Deployment Properties File path
     */
    public static final String DEPLOYMENT_PROPERTIES_FILE_PATH =
            "config.store.deploymentPropertiesFilePath";

    /**
     * Symphony AWS region property key name
     */
    public static final String SYM_AWS_REGION = "aws.region";

    /**
     * Symphony SSM endpoint property key name
     */
    public static final String SYM_SSM_ENDPOINT = "config.store.ssm.endpoint.url";

    /**
     * Symphony GCP Secret Manager endpoint property key name
     */
    public static final String SYM_GCP_SM_ENDPOINT = "config.store.gcp.sm.endpoint.url";

    /**
     * Symphony GCP Secret Manager replication policy location.
     */
    public static final String SYM_GCP_SM_REPLICATION_POLICY_LOCATION = "config.store.gcp.sm.replication.location";

    /**
     * Default value for symphony GCP Secret Manager replication policy locations property key
     */
    public static final String SYM_GCP_SM_DEFAULT_REPLICATION_POLICY_LOCATION = "us-east4";
}
