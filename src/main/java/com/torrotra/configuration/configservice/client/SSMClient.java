/*
 * Wraps the AWS Systems Manager Parameter Store client to read and write decrypted parameters,
 * returned either as Parameter objects or as plain name-to-value strings for SecretsManagerClient.
 * Bulk reads split the name set into chunks of at most ten and merge the results of each chunk.
 * Writes store a SecureString with overwrite and then read the value back. Every AWS request goes
 * through getSsm, and defaultClient builds the underlying client from properties.
 */
package com.torrotra.configuration.configservice.client;

import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagement;
import com.amazonaws.services.simplesystemsmanagement.AWSSimpleSystemsManagementClientBuilder;
import com.amazonaws.services.simplesystemsmanagement.model.GetParameterRequest;
import com.amazonaws.services.simplesystemsmanagement.model.GetParametersRequest;
import com.amazonaws.services.simplesystemsmanagement.model.Parameter;
import com.amazonaws.services.simplesystemsmanagement.model.PutParameterRequest;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.torrotra.configuration.configservice.ConfigServiceStoreProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SSMClient implements SecretsManagerClient {

  /**
   * GetParameters accepts at most ten names per call, so bulk reads are chunked by this size.
   */
  private static final int MAX_PARAMS_PER_REQUEST = 10;
  /**
   * Type used for every write, so values are stored encrypted and read back with decryption.
   */
  private static final String DEFAULT_PARAMETER_TYPE = "SecureString";
  public static final String DEFAULT_AWS_REGION = "us-east-1";

  private final AWSSimpleSystemsManagement ssm;

  public SSMClient(AWSSimpleSystemsManagement ssm) {
    this.ssm = ssm;
  }

  /**
   * Resolves credentials through the default provider chain and takes the region from properties,
   * falling back to us-east-1. With an endpoint override, the region becomes that endpoint's
   * signing region instead of being set through withRegion, since the builder rejects having both
   * set.
   */
  public static SSMClient defaultClient(Properties properties) {
    AWSCredentialsProviderChain awsCredentialsProviderChain = new AWSCredentialsProviderChain(new DefaultAWSCredentialsProviderChain());
    String serviceRegion = properties.getProperty(ConfigServiceStoreProperties.SYM_AWS_REGION, DEFAULT_AWS_REGION);

    AWSSimpleSystemsManagementClientBuilder clientBuilder = AWSSimpleSystemsManagementClientBuilder.standard()
        .withCredentials(awsCredentialsProviderChain);

    String serviceEndpointOverride = properties.getProperty(ConfigServiceStoreProperties.SYM_SSM_ENDPOINT);
    if (StringUtils.isNotBlank(serviceEndpointOverride)) {
      clientBuilder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(serviceEndpointOverride, serviceRegion));
    } else {
      clientBuilder.withRegion(serviceRegion);
    }

    return new SSMClient(clientBuilder.build());
  }

  /**
   * Null or empty input returns an empty set without calling AWS. Otherwise, for example, 23 names
   * become requests of 10, 10 and 3, and names that do not exist are simply absent from the
   * result.
   */
  public Set<Parameter> getParameters(Set<String> parameterNames) {
    if (parameterNames == null || parameterNames.isEmpty()) {
      return new HashSet<>();
    } else {
      List<List<String>> partitionedList = Lists.partition(new ArrayList<>(parameterNames), MAX_PARAMS_PER_REQUEST);
      return partitionedList.stream()
          .flatMap(secrets -> doGetParameters(secrets).stream())
          .collect(Collectors.toSet());
    }
  }
  
  /**
   * retrieve secrets from AWS
   * @param secretNames names of secrets to get
   * @return map where secret names are keys and secrets are values
   *          for keys that do not have secrets, name will not be in map
   */
  @Override
  public Map<String, String> getSecrets(Set<String> secretNames) {
    if (secretNames == null || secretNames.isEmpty()) {
      return new HashMap<>();
    } else {
      List<List<String>> partitionedList = Lists.partition(new ArrayList<>(secretNames), MAX_PARAMS_PER_REQUEST);
      Set<Parameter> allRetrievedParams = partitionedList.stream()
          .flatMap(secrets -> doGetParameters(secrets).stream())
          .collect(Collectors.toSet());
      // Names are unique in the input set, so each retrieved parameter supplies a distinct key.
      return allRetrievedParams.stream().collect(Collectors.toMap(Parameter::getName, Parameter::getValue));
    }
  }

  private List<Parameter> doGetParameters(Collection<String> parameters) {
    GetParametersRequest request = new GetParametersRequest();
    request.setNames(parameters);
    // Set the ssm response to decrypt
    request.setWithDecryption(true);
    return getSsm().getParameters(request).getParameters();
  }

  /**
   * Reads one parameter, decrypted; unlike the bulk reads, a null or empty name is rejected before
   * any request is made.
   */
  public Parameter getParameter(String parameterName) {
    if (parameterName == null || parameterName.isEmpty()) {
      throw new IllegalArgumentException("Parameter name must not be null or empty");
    }

    GetParameterRequest getParameterRequest = new GetParameterRequest().withName(parameterName).withWithDecryption(true);
    return getSsm().getParameter(getParameterRequest).getParameter();
  }

  /**
   * Overwrites any existing value, then reads the parameter back so the caller gets what AWS
   * stored, at the cost of a second request.
   */
  public Parameter setParameter(String parameterName, String parameterValue) {
    if (parameterName == null || parameterName.isEmpty()) {
      throw new IllegalArgumentException("ParameterName is null or empty");
    }
    PutParameterRequest putParameterRequest = new PutParameterRequest().withName(parameterName).withValue(parameterValue)
        .withType(DEFAULT_PARAMETER_TYPE).withOverwrite(true);
    getSsm().putParameter(putParameterRequest);
    return getParameter(parameterName);
  }

  /**
   * set the secret in AWS
   *
   * @param secretName name of secret
   * @param secretValue secret value
   * @return Results of calling get on the key name you set
   */
  @Override
  public String setSecret(String secretName, String secretValue) {
    if (secretName == null || secretName.isEmpty()) {
      throw new IllegalArgumentException("ParameterName is null or empty");
    }
    PutParameterRequest putParameterRequest = new PutParameterRequest().withName(secretName).withValue(secretValue)
            .withType(DEFAULT_PARAMETER_TYPE).withOverwrite(true);
    getSsm().putParameter(putParameterRequest);
    // The read-back goes through getParameter, so the returned string is the decrypted stored
    // value.
    return getParameter(secretName).getValue();
  }


  /**
   * All AWS calls use this accessor rather than the field, so tests can override it to supply a
   * stub client.
   */
  @VisibleForTesting
  AWSSimpleSystemsManagement getSsm() {
    return ssm;
  }
}
