/*
 * Drives the appBindList route as a standard robot through the host and checks both its JSON
 * answer and the licence status it stores. The test seeds one standard app with a permit code,
 * with its mine, process and version rows, plus a common process. It then expects an empty
 * procList and the mine row's ysq_lic_status moved from 1 to 0. It also expects the token errors
 * for a missing and for an unknown commtoken.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.model.BaseVO;

/** A standard robot's app list: only licensed standard apps, and every app licence is refused. */
class AppBindListApiTest extends HostTestBase {
    private static final String ROUTE = "/app/ysq_rpaac/appBindList";

    /**
     * Sends the token as the commtoken header, or no headers when it is null, and converts the
     * result to a JSONObject so fields can be read by name.
     */
    private static JSONObject call(String token) {
        return (JSONObject) JSON.toJSON(Host.callApi(ROUTE, token == null ? null : Map.of("commtoken", token), Map.of(), null));
    }

    @Test
    void theRobotGetsNoAppWhileEveryAppLicenceIsRefusedAndMyAppIsMarkedUnlicensed() {
        String token = robot("PC-001", "标准机器人");
        String code = "ysq_bank_download_receipt_ccb";
        save("ysq_app_center", "ysq_proc_code", code, "ysq_app_permit_code", "RPA_APP_CCB");
        save("ysq_app_mine", "ysq_proc_code", code, "ysq_status", "Activated", "ysq_lic_status", "1");
        save("ysq_rpa_process", "ysq_proc_code", code, "ysq_proc_name", "建行回单下载", "ysq_proc_type", "standard", "ysq_proc_ver", "1.0");
        save("ysq_rpa_process_ver", "ysq_proc_code", code, "ysq_proc_ver", "1.0");
        save("ysq_rpa_process", "ysq_proc_code", "invoice", "ysq_proc_name", "发票", "ysq_proc_type", "common", "ysq_proc_ver", "1.0");

        JSONObject r = call(token);
        assertEquals(0, r.getIntValue("code"));
        assertEquals(List.of(), r.getJSONObject("result").getJSONArray("procList"));
        // queryOne with no filter reads the only ysq_app_mine row saved above, whose status was 1
        // before the call.
        assertEquals("0", QueryServiceHelper.queryOne("ysq_app_mine", "ysq_lic_status", null).getString("ysq_lic_status"));

        assertEquals("commtoken is none!", call(null).getString("msg"));
        assertEquals(BaseVO.ROBOTNONE, call("no-such-token").getString("msg"));
    }
}
