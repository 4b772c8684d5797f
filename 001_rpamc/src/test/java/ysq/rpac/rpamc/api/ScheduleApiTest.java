/*
 * Covers two schedule services. GET /sch/getSchFile resolves a file run parameter to a URL. When
 * the job has a ysq_sch_fid it takes the file from the schedule's attachment panel, and otherwise
 * from the job's own panel. RpaService.addSch is called for a standard-app process whose licence
 * row starts at status "1". The test expects an error, expects that status to end as "0", and
 * expects no schedule or sch_job rows to exist afterwards.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.exception.KDException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.api.oapi.RpaService;
import ysq.rpac.rpamc.common.HostTestBase;

/** A file run parameter's URL for a robot and the standard-app schedule service. */
class ScheduleApiTest extends HostTestBase {

    /**
     * Unwraps the controller's CustomApiResult to its data, which is the URL string, or "" when
     * nothing matches.
     */
    private Object schFile(Object jobId, String paramName) {
        return ((CustomApiResult<?>) Host.callController("GET", "/sch/getSchFile", null,
                Map.of("jobId", jobId, "paramName", paramName), null)).getData();
    }

    /** A file in an attachment panel, as ScheduleEditPlugin.disposeParam and ParamServiceHelper store it. */
    private void attach(String entity, Object pk, String panel, String url) {
        // The uid comes from the URL's hash, so the two files attached in one test get different
        // uids.
        Map<String, Object> file = new HashMap<>(Map.of("url", url, "name", "发票.xlsx", "size", 3, "uid", "u-" + url.hashCode()));
        AttachmentServiceHelper.upload(entity, pk, panel, List.of(file));
    }

    @Test
    void aFileParameterComesFromTheScheduleElseFromTheJob() {
        Object sch = save("ysq_process_schedule", "ysq_sch_name", "发票每天").get("id");
        // Only this job links to the schedule. The manual job has no ysq_sch_fid, so it must fall
        // back to its own attachment.
        Object scheduled = save("ysq_rpa_job", "ysq_sch_fid", sch, "ysq_job_no", "J1").get("id");
        Object manual = save("ysq_rpa_job", "ysq_job_no", "J2").get("id");
        attach("ysq_process_schedule", sch, "input_file", "rpamc/sch/发票.xlsx");
        attach("ysq_rpa_job", manual, "input_file", "rpamc/job/发票.xlsx");

        // Only the end of the URL is compared: the URL-encoded storage path. The part before it
        // comes from the file service.
        assertTrue(String.valueOf(schFile(scheduled, "input_file")).endsWith(URLEncoder.encode("rpamc/sch/发票.xlsx", StandardCharsets.UTF_8)));
        assertTrue(String.valueOf(schFile(manual, "input_file")).endsWith(URLEncoder.encode("rpamc/job/发票.xlsx", StandardCharsets.UTF_8)));
        // A parameter name with no attachment yields an empty string, not null.
        assertEquals("", schFile(scheduled, "other"));
    }

    @Test
    void aStandardAppScheduleIsRefusedWithoutItsAppLicence() {
        save("ysq_rpa_process", "ysq_proc_code", "P_STD", "ysq_proc_name", "标准发票", "ysq_proc_ver", "1.0.0", "ysq_proc_type", "standard", "org", org);
        save("ysq_rpa_process_ver", "ysq_proc_code", "P_STD", "ysq_proc_ver", "1.0.0", "org", org);
        save("ysq_app_center", "ysq_proc_code", "P_STD", "ysq_app_permit_code", "STD01");
        save("ysq_app_mine", "ysq_proc_code", "P_STD", "ysq_lic_status", "1");
        RpaService service = Host.service(RpaService.class);
        // The first call deliberately lacks procCode.
        Map<String, Object> params = new HashMap<>(Map.of("robots_select", "-deptall-", "schModel", "min", "minSplit", "30"));

        // Without procCode the call fails with error code 50009.
        assertEquals("50009", assertThrows(KDException.class, () -> service.addSch(params)).getErrorCode().getCode());
        params.put("procCode", "P_STD");
        // With the standard process named, the call fails with 40024. The checks below then expect
        // the licence status to read "0" and no schedule or sch_job rows to exist.
        assertEquals("40024", assertThrows(KDException.class, () -> service.addSch(params)).getErrorCode().getCode());
        assertEquals("0", QueryServiceHelper.queryOne("ysq_app_mine", "ysq_lic_status", null).getString("ysq_lic_status"));
        assertTrue(QueryServiceHelper.query("ysq_process_schedule", "id", null).isEmpty());
        assertTrue(QueryServiceHelper.query("sch_job", "id", null).isEmpty());
    }
}
