/*
 * Drives the getAsset and editAsset routes through Host.callApi, then checks the response, the
 * stored ysq_rpa_asset row and the ysq_asset_log row each route leaves. The caller is either a
 * robot commtoken or, when the token is null, the signed-in user. call builds the request, asset
 * and log read back what the route stored, and pwdAsset seeds an encrypted password asset that
 * names robot PC-001. Each test seeds its own agents and assets with the inherited save before
 * calling, so a robot or asset must exist before the route that looks it up runs.
 */
package ysq.rpac.rpamc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.utils.SecretUtil;

/** The robot asset API: an asset is read only by the robots (or org) it names, edited where client edit is allowed, and logged. */
class AssetApiTest extends HostTestBase {

    /**
     * Every request carries jobNo J and procCode invoice, and the read log later echoes the job
     * number. assetValue is added only for edits. The HashMap copy is needed because Map.of is
     * immutable and put on it would throw.
     */
    private static JSONObject call(String route, String token, String name, String value) {
        Map<String, Object> body = new HashMap<>(Map.of("assetName", name, "jobNo", "J", "procCode", "invoice"));
        if (value != null) {
            body.put("assetValue", value);
        }
        // A null token sends no header map at all, so the route falls back to the signed-in user.
        // JSON.toJSON turns the route's result object into a JSONObject, so code, message and data
        // can be read by key.
        return (JSONObject) JSON.toJSON(Host.callApi("/app/ysq_rpamc/" + route, token == null ? null : Map.of("commtoken", token), body, null));
    }

    /**
     * Looks up the log row by its action. When no row matches, the result is null, and the
     * refused-edit test relies on that with assertNull.
     */
    private static DynamicObject log(String action) {
        return QueryServiceHelper.queryOne("ysq_asset_log", "ysq_asset_value_tag,ysq_robot_no_tag,ysq_job_no,ysq_details_tag",
                new QFilter[]{new QFilter("ysq_action", "=", action)});
    }

    private static DynamicObject asset(String name) {
        return QueryServiceHelper.queryOne("ysq_rpa_asset", "ysq_asset_value,ysq_asset_value_tag",
                new QFilter[]{new QFilter("ysq_asset_name", "=", name)});
    }

    /**
     * The stored value is already desEncrypt ciphertext, so getAsset has to decrypt it before
     * answering. The robot list is written between dashes as -PC-001-, and a robot numbered PC-00
     * is refused access to it.
     */
    private void pwdAsset(boolean clientEdit) {
        save("ysq_rpa_asset", "ysq_asset_name", "erp_pwd", "ysq_asset_type", "passwd", "ysq_asset_value_tag", SecretUtil.desEncrypt("s3cr3t"),
                "ysq_robots_no_tag", "-PC-001-", "org", org, "ysq_is_client_edit", clientEdit);
    }

    @Test
    void aNamedRobotReadsThePasswordInPlainAndTheReadIsLoggedWithoutIt() {
        save("ysq_rpa_agent", "ysq_agent_no", "PC-001", "ysq_agent_alias", "设计器", "ysq_agent_type", "studio", "org", org);
        String token = robot("PC-001", "财务1号");
        pwdAsset(false);
        // With a null value no assetValue is sent, which is how a read differs from an edit in the
        // request body.
        JSONObject r = call("getAsset", token, "erp_pwd", null);
        assertEquals(0, r.getIntValue("code"));
        assertEquals("s3cr3t", r.getJSONObject("data").getString("assetValue"));
        assertEquals("no", r.getJSONObject("data").getString("isClientEdit"));
        DynamicObject read = log("read");
        assertEquals("财务1号", read.getString("ysq_robot_no_tag"));
        assertEquals("J", read.getString("ysq_job_no"));
        // The read log keeps the value encrypted in its tag column, so decrypting it gives back
        // the plain password.
        assertEquals("s3cr3t", SecretUtil.desDecrypt(read.getString("ysq_asset_value_tag")));
    }

    @Test
    void onlyTheNamedRobotsTheOrgsRobotsOrTheOrgsUsersMayRead() {
        pwdAsset(false);
        // The month asset is listed under -deptall- at rootOrg instead of naming robots. The
        // prefix robot, which no asset names, can still read month while erp_pwd refuses it.
        save("ysq_rpa_asset", "ysq_asset_name", "month", "ysq_asset_type", "text", "ysq_asset_value_tag", "2024-01",
                "ysq_robots_no_tag", "-deptall-", "org", rootOrg);
        String prefix = robot("PC-00", "财务2号");
        String refused = "当前机器人没有访问此变量的权限";
        assertEquals(refused, call("getAsset", prefix, "erp_pwd", null).getString("message"));
        assertEquals("2024-01", call("getAsset", prefix, "month", null).getJSONObject("data").getString("assetValue"));
        // With no token the signed-in user in org reads erp_pwd. Signing in again under rootOrg
        // makes the same call refused.
        assertEquals("s3cr3t", call("getAsset", null, "erp_pwd", null).getJSONObject("data").getString("assetValue"));
        Host.signIn(user, rootOrg, "t2");
        assertEquals(refused, call("getAsset", null, "erp_pwd", null).getString("message"));
        assertEquals("变量不存在", call("getAsset", null, "nope", null).getString("message"));
        // An unknown token gets its own message, distinct from the permission refusal and from the
        // unknown-asset message.
        assertEquals("机器人不存在或commtoken已失效", call("getAsset", "no-such-token", "month", null).getString("message"));
    }

    @Test
    void aRobotEditsATextOrPasswordWhereClientEditIsAllowed() {
        String token = robot("PC-001", "财务1号");
        save("ysq_rpa_asset", "ysq_asset_name", "month", "ysq_asset_type", "text", "ysq_asset_value", "2024-01",
                "ysq_asset_value_tag", "2024-01", "ysq_robots_no_tag", "-PC-001-", "org", org, "ysq_is_client_edit", true);
        assertEquals(0, call("editAsset", token, "month", "2024-02").getIntValue("code"));
        assertEquals("2024-02", asset("month").getString("ysq_asset_value"));
        // The edit log stores the before and after values together in one details string, here
        // 2024-01 and 2024-02.
        assertEquals("修改\"变量值\"。修改前：2024-01;修改后：2024-02", log("edit").getString("ysq_details_tag"));

        // A 300-character value is cut to 255 in ysq_asset_value while ysq_asset_value_tag keeps
        // all 300, so full values must be read from the tag column.
        String text = "x".repeat(300);
        call("editAsset", token, "month", text);
        assertEquals(255, asset("month").getString("ysq_asset_value").length());
        assertEquals(text, asset("month").getString("ysq_asset_value_tag"));

        // Saves erp_pwd again with client edit on. The edit stores new ciphertext, and getAsset
        // decrypts it back to n3w.
        pwdAsset(true);
        assertEquals(0, call("editAsset", token, "erp_pwd", "n3w").getIntValue("code"));
        assertEquals("n3w", SecretUtil.desDecrypt(asset("erp_pwd").getString("ysq_asset_value_tag")));
        assertEquals("n3w", call("getAsset", token, "erp_pwd", null).getJSONObject("data").getString("assetValue"));
    }

    @Test
    void editsAreRefusedWithoutClientEditOrBeyondTheLengthLimits() {
        String token = robot("PC-001", "财务1号");
        pwdAsset(false);
        assertEquals("变量不允许修改", call("editAsset", token, "erp_pwd", "n3w").getString("message"));
        save("ysq_rpa_asset", "ysq_asset_name", "pin", "ysq_asset_type", "passwd", "ysq_robots_no_tag", "-PC-001-", "org", org, "ysq_is_client_edit", true);
        save("ysq_rpa_asset", "ysq_asset_name", "memo", "ysq_asset_type", "text", "ysq_robots_no_tag", "-PC-001-", "org", org, "ysq_is_client_edit", true);
        // The limits are checked one past their bounds: 101 characters for a password, 4097 for
        // text.
        assertEquals("变量密码长度100限制", call("editAsset", token, "pin", "p".repeat(101)).getString("message"));
        assertEquals("变量文本长度4096限制", call("editAsset", token, "memo", "m".repeat(4097)).getString("message"));
        // Refused edits leave the stored value untouched and write no edit log row.
        assertEquals("s3cr3t", SecretUtil.desDecrypt(asset("erp_pwd").getString("ysq_asset_value_tag")));
        assertNull(log("edit"));
    }
}
