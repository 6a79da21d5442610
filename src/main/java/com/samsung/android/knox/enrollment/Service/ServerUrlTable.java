/*
 * Static lookup of per-environment server endpoints. For each key, such as qa_EU or prod_US, it
 * holds a client id, a token URL, a GSLB URL, a bulk-enroll URL and an IAM tenants URL in five
 * parallel maps. A static block fills them once at class load through register(). getBuildType
 * picks the key to use. The getters resolve that key and fall back to the prod_US entry for any
 * unknown key, including null.
 */
package com.samsung.android.knox.enrollment.Service;

import android.util.Log;

import java.util.HashMap;

public final class ServerUrlTable {
    /**
     * The five maps always share the same key set because register() is their only writer.
     */
    private static final HashMap<String, String> clientIds = new HashMap<>();
    private static final HashMap<String, String> tokenUrls = new HashMap<>();
    private static final HashMap<String, String> bulkEnrollUrls = new HashMap<>();
    private static final HashMap<String, String> iamUrls = new HashMap<>();
    private static final HashMap<String, String> gslbUrls = new HashMap<>();

    static {
        // Argument order is type, client id, token URL, GSLB URL, bulk-enroll URL, IAM URL;
        // swapping two URLs here would quietly send a getter to the wrong endpoint.
        register("qa_EU",   "YOUR_QA_EU_CLIENT_ID",
                            "https://api-qa.enroll-service.example/euqa/auth/oauth/v2/token",
                            "https://qa-gslb.balancer.example",
                            "https://eu-qa-api.enroll-service.example:443/euqa/bulkenroll/v1/getUserInfo",
                            "https://eu-qa-api.enroll-service.example:443/euqa-iam/v2/Tenants/");

        register("qa_US",   "YOUR_QA_US_CLIENT_ID",
                            "https://api-qa.enroll-service.example/usqa/auth/oauth/v2/token",
                            "https://qa-gslb.balancer.example",
                            "https://us-qa-api.enroll-service.example:443/bulkenroll/v1/getUserInfo",
                            "https://us-qa-api.enroll-service.example:443/usqa-iam/v2/Tenants/");

        // The stage entries reuse the qa token, bulk-enroll and IAM URLs and differ from qa only
        // in client id and GSLB host.
        register("stage_EU", "YOUR_STAGE_EU_CLIENT_ID",
                            "https://api-qa.enroll-service.example:443/euqa/auth/oauth/v2/token",
                            "https://stage-gslb.balancer.example",
                            "https://eu-qa-api.enroll-service.example:443/euqa/bulkenroll/v1/getUserInfo",
                            "https://eu-qa-api.enroll-service.example:443/euqa-iam/v2/Tenants/");

        register("stage_US", "YOUR_STAGE_US_CLIENT_ID",
                            "https://api-qa.enroll-service.example:443/usqa/auth/oauth/v2/token",
                            "https://stage-gslb.balancer.example",
                            "https://us-qa-api.enroll-service.example:443/bulkenroll/v1/getUserInfo",
                            "https://us-qa-api.enroll-service.example:443/usqa-iam/v2/Tenants/");

        register("prod_EU",  "YOUR_PROD_EU_CLIENT_ID",
                            "https://eu-api.enroll-service.example:443/iam/auth/oauth/v2/token",
                            "https://gslb.balancer.example",
                            "https://eu-scan-api.enroll-service.example:443/bulkenroll/v1/getUserInfo",
                            "https://eu-api.enroll-service.example:443/iam/v2/Tenants/");

        register("prod_US",  "YOUR_PROD_US_CLIENT_ID",
                            "https://us-api.enroll-service.example:443/iam/auth/oauth/v2/token",
                            "https://gslb.balancer.example",
                            "https://us-scan-api.enroll-service.example:443/bulkenroll/v1/getUserInfo",
                            "https://us-api.enroll-service.example:443/iam/v2/Tenants/");

        register("qa_CN",   "YOUR_QA_CN_CLIENT_ID",
                            "https://cn-api-qa.enroll-service-cn.example:443/cnstg/auth/oauth/v2/token",
                            "https://china-stage-gslb.balancer-cn.example",
                            "https://cn-api-qa.enroll-service-cn.example/cnstg/bulkenroll/v1/getUserInfo",
                            "https://cn-api-qa.enroll-service-cn.example/cnstg-iam/v2/Tenants/");

        register("prod_CN",   "YOUR_PROD_CN_CLIENT_ID",
                            "https://cn-api.enroll-service-cn.example:443/iam2/auth/oauth/v2/token",
                            "https://china-gslb.balancer.example",
                            "https://cn-api.enroll-service-cn.example/bulkenroll/v1/getUserInfo",
                            "https://cn-api.enroll-service-cn.example/iam2/v2/Tenants/");
    }

    public static String getBuildType(){
        // -Dkda.server=http://localhost:8089 (read at each call) points every region at a local stand-in
        // (stubs/server/EnrollmentServerStub); "local" has no "_", so region updates keep it.
        String localServer = System.getProperty("kda.server");
        // Each call made while the property is set overwrites the "local" entry, so changing the
        // property between calls moves all four URLs.
        if (localServer != null && !localServer.isEmpty()) {
            register("local", "KDA_LOCAL_CLIENT_ID",
                            localServer + "/iam/auth/oauth/v2/token",
                            localServer,
                            localServer + "/bulkenroll/v1/getUserInfo",
                            localServer + "/iam/v2/Tenants/");
            return "local";
        }
        // Without the property the key is always prod_US; the log text says prod whatever the
        // build flavor.
        String buildType = "prod_US";
        Log.d("KDA:ServerUrlTable", "getBuildType BuildConfig.FLAVOR = prod");
        return buildType;
    }

    /**
     * Writes the same key into all five maps, so a later register with an existing key replaces
     * every field at once.
     */
    private static void register(String type, String clientId, String tokenUrl, String gslbUrl, String bulkEnrollUrl, String iamUrl)
    {
        clientIds.put(type, clientId);
        tokenUrls.put(type, tokenUrl);
        gslbUrls.put(type, gslbUrl);
        bulkEnrollUrls.put(type, bulkEnrollUrl);
        iamUrls.put(type, iamUrl);
    }

    public static String getClientId(String buildType)
    {
        // Uses containsKey rather than a null check on get. "local" resolves only after
        // getBuildType has registered it; until then every getter returns the prod_US value.
        return clientIds.containsKey(buildType)? clientIds.get(buildType) : clientIds.get("prod_US");
    }

    public static String getTokenUrl(String buildType)
    {
        return tokenUrls.containsKey(buildType)? tokenUrls.get(buildType) : tokenUrls.get("prod_US");
    }

    public static String getGslbUrl(String buildType)
    {
        return gslbUrls.containsKey(buildType)? gslbUrls.get(buildType) : gslbUrls.get("prod_US");
    }

    public static String getBulkEnrollUrl(String buildType)
    {
        return bulkEnrollUrls.containsKey(buildType)? bulkEnrollUrls.get(buildType) : bulkEnrollUrls.get("prod_US");
    }

    public static String getIamUrl(String buildType)
    {
        return iamUrls.containsKey(buildType)? iamUrls.get(buildType) : iamUrls.get("prod_US");
    }
}
