package com.torrotra.tenant;

/**
 * Stand-in for the host's tenant context: the external pod id of the tenant the calling thread
 * works for, set by the host.
 */
public final class TenantContext {

    private static final ThreadLocal<String> EXTERNAL_POD_ID = new ThreadLocal<>();

    private TenantContext() {
    }

    public static String getExternalPodId() {
        return EXTERNAL_POD_ID.get();
    }

    public static void setExternalPodId(String externalPodId) {
        EXTERNAL_POD_ID.set(externalPodId);
    }
}
