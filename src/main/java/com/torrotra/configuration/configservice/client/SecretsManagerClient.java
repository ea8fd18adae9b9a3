/*
 * Contract for storing one secret and fetching many by name, implemented by SSMClient.
 */
package com.torrotra.configuration.configservice.client;

import java.util.Map;
import java.util.Set;

public interface SecretsManagerClient {

  String setSecret(String secretName, String secretValue);

  Map<String, String> getSecrets(Set<String> secretNames);
}
