package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.cloud.secretmanager.v1.AccessSecretVersionRequest;
import com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.cloud.secretmanager.v1.AddSecretVersionRequest;
import com.google.cloud.secretmanager.v1.CreateSecretRequest;
import com.google.cloud.secretmanager.v1.ProjectName;
import com.google.cloud.secretmanager.v1.Secret;
import com.google.cloud.secretmanager.v1.SecretName;
import com.google.cloud.secretmanager.v1.SecretPayload;
import com.google.cloud.secretmanager.v1.SecretVersion;
import com.google.cloud.secretmanager.v1.SecretVersionName;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import io.grpc.MethodDescriptor;
import io.grpc.Server;
import io.grpc.ServerServiceDefinition;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.protobuf.ProtoUtils;
import io.grpc.stub.ServerCalls;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;

/**
 * Stand-in for GCP Secret Manager: its gRPC service over TLS on loopback, with AccessSecretVersion
 * (a version number or "latest"), CreateSecret and AddSecretVersion on secrets held in memory,
 * seeded from the seed's "gcp" secret names and first values.
 */
public class SecretManagerStandIn {

    private static final String SERVICE = "google.cloud.secretmanager.v1.SecretManagerService";

    private final Server server;
    // Each secret's versions, version n at index n - 1.
    private final Map<String, List<ByteString>> secrets = new ConcurrentHashMap<>();

    public SecretManagerStandIn(int port, JsonNode seed, KeyManagerFactory keyManagers) throws IOException {
        seed.path("gcp").fields().forEachRemaining(entry -> secrets.put(entry.getKey(),
                new ArrayList<>(List.of(ByteString.copyFromUtf8(entry.getValue().asText())))));
        // Only these three unary methods are registered, so any other Secret Manager call gets
        // gRPC's UNIMPLEMENTED, and caller credentials are never checked, unlike the real service,
        // which requires authentication.
        ServerServiceDefinition service = ServerServiceDefinition.builder(SERVICE)
                .addMethod(method("AccessSecretVersion", AccessSecretVersionRequest.getDefaultInstance(),
                        AccessSecretVersionResponse.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::access))
                .addMethod(method("CreateSecret", CreateSecretRequest.getDefaultInstance(),
                        Secret.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::create))
                .addMethod(method("AddSecretVersion", AddSecretVersionRequest.getDefaultInstance(),
                        SecretVersion.getDefaultInstance()), ServerCalls.asyncUnaryCall(this::addVersion))
                .build();
        server = NettyServerBuilder.forAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                        TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
                .addService(service).build().start();
    }

    public int port() {
        return server.getPort();
    }

    public void stop() {
        server.shutdownNow();
    }

    private synchronized void access(AccessSecretVersionRequest request,
                                     StreamObserver<AccessSecretVersionResponse> response) {
        SecretVersionName name = SecretVersionName.parse(request.getName());
        List<ByteString> versions = secrets.getOrDefault(SecretName.of(name.getProject(), name.getSecret()).toString(),
                List.of());
        // Here "latest" is simply the last version added, since versions have no state; the real
        // service takes the newest enabled version.
        String version = "latest".equals(name.getSecretVersion())
                ? String.valueOf(versions.size()) : name.getSecretVersion();
        if (!version.matches("[1-9][0-9]*") || Integer.parseInt(version) > versions.size()) {
            response.onError(Status.NOT_FOUND.withDescription("Secret version not found: " + name).asRuntimeException());
            return;
        }
        response.onNext(AccessSecretVersionResponse.newBuilder()
                .setName(SecretVersionName.of(name.getProject(), name.getSecret(), version).toString())
                .setPayload(SecretPayload.newBuilder().setData(versions.get(Integer.parseInt(version) - 1)))
                .build());
        response.onCompleted();
    }

    private synchronized void create(CreateSecretRequest request, StreamObserver<Secret> response) {
        String name = request.getParent() + "/secrets/" + request.getSecretId();
        // Unlike the real service, the secret ID's characters are not checked, and a secret
        // without a replication policy is accepted.
        if (!ProjectName.isParsableFrom(request.getParent())) {
            response.onError(Status.INVALID_ARGUMENT.withDescription("Not a project: " + request.getParent())
                    .asRuntimeException());
            return;
        }
        if (secrets.putIfAbsent(name, new ArrayList<>()) != null) {
            response.onError(Status.ALREADY_EXISTS.withDescription("Secret already exists: " + name).asRuntimeException());
            return;
        }
        response.onNext(request.getSecret().toBuilder().setName(name).build());
        response.onCompleted();
    }

    private synchronized void addVersion(AddSecretVersionRequest request, StreamObserver<SecretVersion> response) {
        List<ByteString> versions = secrets.get(request.getParent());
        if (versions == null) {
            response.onError(Status.NOT_FOUND.withDescription("Secret not found: " + request.getParent())
                    .asRuntimeException());
            return;
        }
        // No size limit is applied to the payload, unlike the real service's 64 KiB cap, and the
        // returned version has no create time.
        versions.add(request.getPayload().getData());
        response.onNext(SecretVersion.newBuilder().setName(request.getParent() + "/versions/" + versions.size())
                .setState(SecretVersion.State.ENABLED).build());
        response.onCompleted();
    }

    private static <Q extends Message, R extends Message> MethodDescriptor<Q, R> method(String name, Q request,
                                                                                         R response) {
        return MethodDescriptor.<Q, R>newBuilder()
                .setType(MethodDescriptor.MethodType.UNARY)
                .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE, name))
                .setRequestMarshaller(ProtoUtils.marshaller(request))
                .setResponseMarshaller(ProtoUtils.marshaller(response))
                .build();
    }
}
