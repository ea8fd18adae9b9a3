/*
 * Reads and writes string secrets in Google Cloud Secret Manager through a
 * SecretManagerServiceClient that the caller passes in or that defaultClient builds from
 * properties. Both getSecrets and setSecret read through doGetSecret, which fetches one secret
 * version by its resource name and decodes the payload as UTF-8. When a read gives nothing,
 * setSecret first creates the secret with one user-managed replica in the configured location. It
 * then adds a new version and reads that version back.
 */
package com.torrotra.configuration.configservice.client;

import com.google.api.gax.rpc.NotFoundException;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.ProjectName;
import com.google.cloud.secretmanager.v1.Replication;
import com.google.cloud.secretmanager.v1.Secret;
import com.google.cloud.secretmanager.v1.SecretManagerServiceClient;
import com.google.cloud.secretmanager.v1.SecretManagerServiceSettings;
import com.google.cloud.secretmanager.v1.SecretName;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.cloud.secretmanager.v1.SecretVersion;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.google.protobuf.ByteString;
import com.torrotra.configuration.configservice.ConfigServiceStoreProperties;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class GCPSecretsManagerClient implements SecretsManagerClient {

    private final SecretManagerServiceClient secretManagerServiceClient;
    /**
     * Location of the only replica that setSecret sets when it has to create a secret.
     */
    private final String createSecretReplicationPolicyLocation;

    public GCPSecretsManagerClient(SecretManagerServiceClient secretManagerServiceClient,
                                   String createSecretReplicationPolicyLocation) {
        this.secretManagerServiceClient = secretManagerServiceClient;
        this.createSecretReplicationPolicyLocation = createSecretReplicationPolicyLocation;
    }

    /**
     * A blank or missing location falls back to the default constant. A non-blank endpoint
     * property builds the client against that endpoint; otherwise the library's default settings
     * apply. An IOException from client creation propagates to the caller.
     */
    public static GCPSecretsManagerClient defaultClient(Properties properties) throws IOException {
        String createSecretReplicationPolicyLocation = properties.getProperty(ConfigServiceStoreProperties.SYM_GCP_SM_REPLICATION_POLICY_LOCATION);

        if(StringUtils.isBlank(createSecretReplicationPolicyLocation)) {
            createSecretReplicationPolicyLocation = ConfigServiceStoreProperties.SYM_GCP_SM_DEFAULT_REPLICATION_POLICY_LOCATION;
        }

        String serviceEndpointOverride = properties.getProperty(ConfigServiceStoreProperties.SYM_GCP_SM_ENDPOINT);

        if(StringUtils.isNotBlank(serviceEndpointOverride)) {
            SecretManagerServiceSettings secretManagerServiceSettings =
                    SecretManagerServiceSettings.newBuilder().setEndpoint(serviceEndpointOverride).build();
            return new GCPSecretsManagerClient(SecretManagerServiceClient.create(secretManagerServiceSettings), createSecretReplicationPolicyLocation);
        } else {
            return new GCPSecretsManagerClient(SecretManagerServiceClient.create(), createSecretReplicationPolicyLocation);
        }
    }

    @Override
    public Map<String, String> getSecrets(Set<String> secretNames) {

        // Null or empty input returns a new, modifiable empty map without calling the service.
        if(secretNames == null || secretNames.isEmpty()) {
            return new HashMap<>();
        }

        // Each name is both the map key and the version resource name passed to
        // accessSecretVersion. A failure on any single name propagates, so the caller gets no
        // partial map.
        return secretNames.stream()
                .collect(Collectors.toMap(
                        secret -> secret,
                        this::doGetSecret
                ));
    }

    @Override
    public String setSecret(String secretReference, String secretValue) {
        if(secretReference == null || secretReference.isEmpty()) {
            throw new IllegalArgumentException("SecretName is null or empty");
        }
        // The reference must be a full secret version name. Its project and secret ids name the
        // parent secret that receives the new version.
        SecretVersionName currentSecretVersionName = SecretVersionName.parse(secretReference);
        String secretId = currentSecretVersionName.getSecret();
        String projectId = currentSecretVersionName.getProject();
        SecretName secretName = SecretName.of(projectId, secretId);
        String retrievedSecretValue;
        // Only NotFoundException is absorbed here; any other service error stops the update.
        try {
            retrievedSecretValue = doGetSecret(secretReference);
        } catch (NotFoundException e) {
            // A secret that does not exist yet is created below.
            retrievedSecretValue = null;
        }

        // A missing secret, or one whose current payload is blank, leads to createSecret before a
        // version is added.
        if(StringUtils.isBlank(retrievedSecretValue)) {
            Secret secret = Secret.newBuilder()
                    .setReplication(
                            Replication.newBuilder().setUserManaged(
                                    Replication.UserManaged.newBuilder().addReplicas(
                                            Replication.UserManaged.Replica.newBuilder()
                                                    .setLocation(createSecretReplicationPolicyLocation).build()
                                    ).build()
                            ).build()
                    ).build();
            secretManagerServiceClient.createSecret(ProjectName.of(projectId), secretId, secret);
        }

        SecretPayload payload = SecretPayload.newBuilder()
                .setData(ByteString.copyFromUtf8(secretValue)).build();
        // The new version is read back by the name the service returns. The method therefore
        // returns the stored value decoded as UTF-8, rather than echoing its argument.
        SecretVersion version = secretManagerServiceClient.addSecretVersion(secretName, payload);
        AccessSecretVersionResponse accessSecretVersionResponse = secretManagerServiceClient.accessSecretVersion(version.getName());

        return accessSecretVersionResponse.getPayload().getData().toStringUtf8();
    }

    /**
     * The name is used unchanged as the version resource name, so it must include the project,
     * secret and version parts.
     */
    private String doGetSecret(String secretName) {
        return secretManagerServiceClient.accessSecretVersion(secretName).getPayload().getData().toStringUtf8();
    }
}
