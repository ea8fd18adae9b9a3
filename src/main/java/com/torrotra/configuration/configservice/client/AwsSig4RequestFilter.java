/*
 * Signs each outgoing JAX-RS client request with AWS Signature Version 4 for the API Gateway
 * signing service. filter builds a canonical request from the method, canonical path, sorted query
 * string, host and date headers (plus the session token when present) and the payload hash, then
 * hashes it into a string to sign. That string is HMAC-signed with a key derived from the secret
 * key, date, region and service, and the result goes into the Authorization header alongside
 * x-amz-date and x-amz-content-sha256. Credentials come from a memoized supplier over the
 * provider, so all requests through one instance share them until the cache expires.
 * getPayloadHash may replace the entity with its JSON text, so the body sent is the body hashed.
 */
package com.torrotra.configuration.configservice.client;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.internal.AWS4SignerUtils;
import com.amazonaws.util.SdkHttpUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.glassfish.jersey.uri.UriComponent;

public class AwsSig4RequestFilter implements ClientRequestFilter {

    /**
     * Lifetime of the memoized credentials; the supplier calls refreshCredentials again once this
     * many seconds have passed.
     */
    private static final Integer CREDENTIALS_TTL_SECONDS = 60;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private static final String AUTHORIZATION = "Authorization";
    private static final String AWS_SERVICE = "execute-api"; // API GW signing service
    private static final String AWS4_PREFIX = "AWS4";
    private static final String AWS4_SIGNING_ALGORITHM = "AWS4-HMAC-SHA256";
    private static final String AWS4_TERMINATOR = "aws4_request";
    private static final String SIGNING_ALGORITHM = "HmacSHA256";
    private static final String X_AMZ_DATE = "x-amz-date";
    private static final String X_AMZ_CONTENT_SHA_256 = "x-amz-content-sha256";
    private static final String X_AMZ_SECURITY_TOKEN = "X-Amz-Security-Token";

    private final AWSCredentialsProvider awsCredentialsProvider;
    /**
     * Memoizing wrapper around refreshCredentials; every getAwsCredentials call within one TTL
     * window returns the same object.
     */
    private final Supplier<BasicSessionCredentials> credentialsSupplier;
    private final String awsRegion;

    /**
     * Uses the SDK's default provider chain to resolve credentials.
     */
    AwsSig4RequestFilter(String awsRegion) {
        this(awsRegion, new DefaultAWSCredentialsProviderChain());
    }

    AwsSig4RequestFilter(String awsRegion, AWSCredentialsProvider awsCredentialsProvider) {
        this.awsCredentialsProvider = awsCredentialsProvider;
        // Credentials are cached, so the provider is asked again at most once a minute. The SDK's
        // providers hand out temporary credentials with at least a minute left, so none expires
        // while cached.
        this.credentialsSupplier = Suppliers.memoizeWithExpiration(
                this::refreshCredentials,
                CREDENTIALS_TTL_SECONDS,
                TimeUnit.SECONDS);
        this.awsRegion = awsRegion;
    }

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        // One clock reading feeds both the datestamp and the timestamp, so the credential scope
        // date always matches the date in x-amz-date, even near midnight UTC.
        final long now = System.currentTimeMillis();

        final String datestamp = AWS4SignerUtils.formatDateStamp(now);
        final String timestamp = AWS4SignerUtils.formatTimestamp(now);

        final String host = requestContext.getUri().getHost();
        final String method = requestContext.getMethod();
        final String canonicalPath = getCanonicalPath(requestContext);
        final String canonicalQueryString = getCanonicalQueryString(requestContext);
        // Computed before signing because it may swap a non-String entity for its JSON text.
        final String payloadHash = getPayloadHash(requestContext);

        final BasicSessionCredentials awsCredentials = getAwsCredentials();

        // Header names are lowercase and listed in alphabetical order, each line ending in a
        // newline; signedHeaders must name the same headers in the same order.
        String canonicalHeaders = String.format("host:%s\nx-amz-date:%s\n", host, timestamp);
        String signedHeaders = "host;x-amz-date";

        // x-amz-security-token sorts after x-amz-date, so appending it at the end keeps the order
        // intact.
        if (StringUtils.isNotBlank(awsCredentials.getSessionToken())) {
            canonicalHeaders += String.format("x-amz-security-token:%s\n", awsCredentials.getSessionToken());
            signedHeaders += ";x-amz-security-token";
        }

        // Produces, for example, "<datestamp>/eu-west-1/execute-api/aws4_request"; the same scope
        // appears in the string to sign and in the Credential part of the header.
        final String credentialScope = String.join("/", datestamp, awsRegion, AWS_SERVICE, AWS4_TERMINATOR);
        // canonicalHeaders already ends in a newline, so joining adds a blank line before
        // signedHeaders, as the canonical format requires.
        final String canonicalRequest =
                String.join("\n",
                        method,
                        canonicalPath,
                        canonicalQueryString,
                        canonicalHeaders,
                        signedHeaders,
                        payloadHash);
        final String requestHash = DigestUtils.sha256Hex(canonicalRequest);

        final String stringToSign = String.join("\n", AWS4_SIGNING_ALGORITHM, timestamp, credentialScope, requestHash);

        try {
            final byte[] signatureKey =
                    getSignatureKey(awsCredentials.getAWSSecretKey(), datestamp, awsRegion, AWS_SERVICE);
            final byte[] signature = sign(stringToSign, signatureKey);
            // Lowercase hex of the 32-byte HMAC, giving 64 characters.
            final String signatureHex = new String(Hex.encodeHex(signature));
            final String authorizationHeader =
                    AWS4_SIGNING_ALGORITHM + " Credential=" + awsCredentials.getAWSAccessKeyId() + '/' + credentialScope
                            + ", SignedHeaders=" + signedHeaders
                            + ", Signature=" + signatureHex;

            // These header values must be exactly the ones that were signed: the same timestamp,
            // payload hash and session token.
            requestContext.getHeaders().add(AUTHORIZATION, authorizationHeader);
            requestContext.getHeaders().add(X_AMZ_DATE, timestamp);
            requestContext.getHeaders().add(X_AMZ_CONTENT_SHA_256, payloadHash);

            if (StringUtils.isNotBlank(awsCredentials.getSessionToken())) {
                requestContext.getHeaders().add(X_AMZ_SECURITY_TOKEN, awsCredentials.getSessionToken());
            }
        } catch (GeneralSecurityException e) {
            // Wrapped because filter may only throw IOException.
            throw new IOException(e);
        }
    }

    /**
     * Retrieve the {@link AWSCredentialsProvider} credentials and exchange them for our ReST client's
     * session credentials.
     *
     * @return Credentials -
     */
    @VisibleForTesting
    BasicSessionCredentials getAwsCredentials() {
        return credentialsSupplier.get();
    }

    /**
     * This is the path of the URI, without any encoded query string parameters, URL encoded with slashes kept.
     *
     * @param requestContext - the request context
     * @return the request path
     */
    @VisibleForTesting
    String getCanonicalPath(ClientRequestContext requestContext) {
        // Drops the query, and getPath returns the decoded path, so urlEncode below encodes it
        // only once.
        final String uri = UriBuilder.fromUri(requestContext.getUri()).replaceQuery(null).build().getPath();
        // true keeps '/' unescaped, so "/v1/my config" becomes "/v1/my%20config".
        String canonicalPath = SdkHttpUtils.urlEncode(uri, true);

        if (canonicalPath.length() == 0) {
            canonicalPath = "/";
        }

        return canonicalPath;
    }

    /**
     * Sort the query parameters and their associated lists of values, encode them, and combine them into a single
     * query string.  This is part of the canonical request signed by AWS.
     * 'rpcType=v1&seq_nos=100&seq_nos=101'
     *
     * @param requestContext - the request context
     * @return the canonical query string
     */
    @VisibleForTesting
    String getCanonicalQueryString(ClientRequestContext requestContext) {

        // Decoding first lets the SDK encoder re-encode every key and value the same way, avoiding
        // double encoding of values that were already escaped in the URI.
        final MultivaluedMap<String, String> query = UriComponent.decodeQuery(requestContext.getUri(), true);

        // Keys sort by natural String order, so "rpcType" comes before "seq_nos".
        return query.entrySet()
                .stream()
                .sorted(Map.Entry.comparingByKey())
                .map(this::encodeQueryParam)
                .collect(Collectors.joining("&"));
    }

    /**
     * Repeats the encoded key once for each value, with values sorted as strings; values [101, 99]
     * give "seq_nos=101&seq_nos=99" because "101" < "99" lexicographically.
     */
    @VisibleForTesting
    String encodeQueryParam(Map.Entry<String, List<String>> param) {
        final String encodedKey = SdkHttpUtils.urlEncode(param.getKey(), false);
        final String encodedValue = param.getValue()
                .stream()
                .sorted(String::compareTo)
                .map(v -> SdkHttpUtils.urlEncode(v, false))
                .collect(Collectors.joining(String.format("&%s=", encodedKey)));

        return String.format("%s=%s", encodedKey, encodedValue);
    }

    /**
     * Compute the request payload hash.
     *
     * @param requestContext - the Request context for the in flight Request
     * @return string hash of the request payload
     * @throws IOException - in case the payload cannot be serialized
     */
    @VisibleForTesting
    String getPayloadHash(ClientRequestContext requestContext) throws IOException {
        final Object payload = requestContext.getEntity();

        if (payload == null) {
            // Requests without a body, such as GET, hash the empty string.
            return DigestUtils.sha256Hex("");
        }

        if (payload instanceof String) {
            // String bodies are hashed as their UTF-8 bytes.
            return DigestUtils.sha256Hex((String) payload);
        }

        // Entities other than null or String are sent as JSON. The entity is replaced by its JSON
        // string, so the body sent is the one hashed. An entity that cannot be written fails with
        // an IOException.
        final String json = OBJECT_MAPPER.writeValueAsString(payload);
        requestContext.setEntity(json);

        return DigestUtils.sha256Hex(json);
    }

    /**
     * Derives the signing key as a chain of HMACs: "AWS4" plus the secret keys the date, that
     * result keys the region, then the service, then "aws4_request". Because it depends on the
     * date, it is recomputed on every request.
     */
    byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) throws GeneralSecurityException {
        final byte[] kSecret = (AWS4_PREFIX + key).getBytes(StandardCharsets.UTF_8);
        final byte[] kDate = sign(dateStamp, kSecret);
        final byte[] kRegion = sign(regionName, kDate);
        final byte[] kService = sign(serviceName, kRegion);
        final byte[] kSigning = sign(AWS4_TERMINATOR, kService);
        return kSigning;
    }

    /**
     * A new Mac is created on each call, so concurrent requests never share Mac state.
     */
    byte[] sign(String data, byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance(SIGNING_ALGORITHM);
        mac.init(new SecretKeySpec(key, SIGNING_ALGORITHM));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    @VisibleForTesting
    BasicSessionCredentials refreshCredentials() {
        final AWSCredentials awsCredentials = getAwsCredentialsProvider().getCredentials();
        // Session credentials keep their token. Any other credentials get a null token, so filter
        // then neither signs nor sends X-Amz-Security-Token.
        if (awsCredentials instanceof BasicSessionCredentials) {
            return new BasicSessionCredentials(
                    awsCredentials.getAWSAccessKeyId(),
                    awsCredentials.getAWSSecretKey(),
                    ((BasicSessionCredentials) awsCredentials).getSessionToken());
        }
        return new BasicSessionCredentials(
                awsCredentials.getAWSAccessKeyId(),
                awsCredentials.getAWSSecretKey(),
                null);
    }

    /**
     * Seam used by refreshCredentials, overridable in tests.
     */
    @VisibleForTesting
    AWSCredentialsProvider getAwsCredentialsProvider() {
        return awsCredentialsProvider;
    }
}
