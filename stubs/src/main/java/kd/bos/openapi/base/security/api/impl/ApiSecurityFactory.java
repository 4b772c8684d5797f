// Stand-in for the host platform: OpenAPI security service factory (kd.bos.openapi.base.security.api.impl).
package kd.bos.openapi.base.security.api.impl;

import kd.bos.openapi.security.ApiSecurityService;

public class ApiSecurityFactory {

    private static final ApiSecurityService SERVICE = new ApiSecurityService();

    private ApiSecurityFactory() {
    }

    public static ApiSecurityService getApiSecurityService() {
        return SERVICE;
    }
}
