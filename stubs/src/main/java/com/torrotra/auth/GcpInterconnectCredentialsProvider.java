package com.torrotra.auth;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;

/**
 * Plain stand-in for the cross-cloud sign-in, which exchanges a GCP identity for the session
 * credentials of an AWS role; that exchange is not rebuilt. The session credentials given here
 * take their key pair from the default AWS chain, and their session token names the role.
 */
public class GcpInterconnectCredentialsProvider implements AWSCredentialsProvider {

    private final AWSCredentialsProvider defaultChain = new DefaultAWSCredentialsProviderChain();
    private final String sessionToken;

    public GcpInterconnectCredentialsProvider(String roleArn, String region) {
        this.sessionToken = "session:" + roleArn + ":" + region;
    }

    @Override
    public AWSCredentials getCredentials() {
        AWSCredentials credentials = defaultChain.getCredentials();
        return new BasicSessionCredentials(credentials.getAWSAccessKeyId(), credentials.getAWSSecretKey(),
                sessionToken);
    }

    @Override
    public void refresh() {
        defaultChain.refresh();
    }
}
