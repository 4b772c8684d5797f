// Stand-in for the host platform: lookup of the resource-cloud client (kd.bos.open.res.util); registered only when setting rpamc.resource.url names the server.
package kd.bos.open.res.util;

import kd.bos.open.res.model.ThirdAppApplyDto;

public class ResourceClientUtil {

    /** Setting (system property) with the resource server's address; no client when unset. */
    public static final String URL_PROPERTY = "rpamc.resource.url";
    /** Prefix of the other client settings: rpamc.resource.<field>, e.g. rpamc.resource.publickey. */
    public static final String PREFIX = "rpamc.resource.";

    private ResourceClientUtil() {
    }

    /** The registered client, or null when none is registered (setting rpamc.resource.url unset). */
    public static ThirdAppApplyDto findResourceClientInfo() {
        String url = System.getProperty(URL_PROPERTY);
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        ThirdAppApplyDto dto = new ThirdAppApplyDto();
        dto.setTargeturl(url);
        dto.setThirdcode(setting("thirdcode", "rpamc"));
        dto.setName(setting("name", "rpamc"));
        dto.setPublickey(setting("publickey", "rpamc"));
        dto.setAccesstoken(setting("accesstoken", "rpamc"));
        dto.setBillstatus(setting("billstatus", ""));
        dto.setFileserver(setting("fileserver", url));
        dto.setTargetaccountid(setting("targetaccountid", ""));
        dto.setPhone(setting("phone", ""));
        dto.setTenantid(setting("tenantid", ""));
        dto.setAccountid(setting("accountid", ""));
        return dto;
    }

    private static String setting(String field, String def) {
        String v = System.getProperty(PREFIX + field);
        return v == null ? def : v.trim();
    }
}
