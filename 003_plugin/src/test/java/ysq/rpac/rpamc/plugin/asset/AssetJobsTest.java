/*
 * Exercises the asset bill, list and log screens and the robot asset API on the same rows.
 * newAsset fills the bill and clicks OK, asset reads the stored tag columns back by name, and
 * logActions returns one asset's log actions. Tests check what is stored (encrypted value,
 * dash-wrapped robot numbers and aliases), what the list and bill show, the refusal messages, and
 * which log rows each action leaves.
 */
package ysq.rpac.rpamc.plugin.asset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.model.AssetVO;
import ysq.rpac.rpamc.common.utils.SecretUtil;

/** The asset screens: create and edit on the bill, delete, the access log and its clearing, and the robot API on the same rows. */
class AssetJobsTest extends HostTestBase {

    /**
     * Passwords go into the separate pass field and other types into the plain value field; robots
     * is a comma-wrapped selection such as ",PC-001,", and null leaves it unset. The form is
     * returned for further edits or message checks.
     */
    private FormView newAsset(String name, String type, String value, String robots) {
        FormView form = Host.openBill("ysq_rpa_asset", null, null);
        form.setValue("ysq_asset_name", name);
        form.setValue("ysq_asset_type", type);
        form.setValue("passwd".equals(type) ? "ysq_asset_value_pass" : "ysq_asset_value", value);
        if (robots != null) {
            form.setValue("ysq_robots_no_sel", robots);
        }
        form.click("ysq_btok");
        return form;
    }

    /**
     * The tag columns hold what was saved, not what the screens show.
     */
    private static DynamicObject asset(String name) {
        return QueryServiceHelper.queryOne("ysq_rpa_asset", "id,ysq_asset_value_tag,ysq_robots_no_tag,ysq_agent_alias_tag",
                new QFilter[]{new QFilter("ysq_asset_name", "=", name)});
    }

    /**
     * Returns actions in query order, which the tests compare against ordered lists.
     */
    private static List<String> logActions(long assetId) {
        List<String> out = new ArrayList<>();
        QueryServiceHelper.query("ysq_asset_log", "ysq_action", new QFilter[]{new QFilter("ysq_assetid", "=", assetId)})
                .forEach(r -> out.add(r.getString("ysq_action")));
        return out;
    }

    @Test
    void aPasswordIsStoredEncryptedShownMaskedAndDecryptedOnEdit() {
        robot("PC-001", "财务1号");
        newAsset("erp_pwd", "passwd", "s3cr3t", ",PC-001,");
        DynamicObject row = asset("erp_pwd");
        // The stored value differs from the input and decrypts back to it with
        // SecretUtil.desDecrypt.
        assertNotEquals("s3cr3t", row.getString("ysq_asset_value_tag"));
        assertEquals("s3cr3t", SecretUtil.desDecrypt(row.getString("ysq_asset_value_tag")));
        // The comma-wrapped selection is stored dash-wrapped, and the robot's alias is stored
        // beside it in the same form.
        assertEquals("-PC-001-", row.getString("ysq_robots_no_tag"));
        assertEquals("-财务1号-", row.getString("ysq_agent_alias_tag"));
        ListView list = Host.openList("ysq_rpa_asset", null);
        // The list masks the password as six asterisks and shows the alias.
        assertEquals("******", list.getCells().get(0).get("ysq_asset_value"));
        assertEquals("财务1号", list.getCells().get(0).get("ysq_agent_alias"));

        FormView edit = Host.openBill("ysq_rpa_asset", row.getLong("id"), null);
        // Reopening the bill shows the decrypted value in the pass field.
        assertEquals("s3cr3t", edit.getModel().getValue("ysq_asset_value_pass"));
        edit.setValue("ysq_asset_value_pass", "n3w");
        edit.click("ysq_btok");
        assertEquals("n3w", SecretUtil.desDecrypt(asset("erp_pwd").getString("ysq_asset_value_tag")));
        assertEquals(List.of("create", "edit"), logActions(row.getLong("id")));
        String details = QueryServiceHelper.queryOne("ysq_asset_log", "ysq_details_tag",
                new QFilter[]{new QFilter("ysq_action", "=", "edit")}).getString("ysq_details_tag");
        // The edit log's details name the user and the changed field.
        assertTrue(details.startsWith("用户张三修改“变量值”"), details);
    }

    @Test
    void theFormOffersTheOrgsRobotsAndRefusesATakenNameOrAnOverlongText() {
        robot("PC-001", "财务1号");
        FormView form = newAsset("month", "text", "2024-01", null);
        List<String> offered = new ArrayList<>();
        ((ComboEdit) form.getControl("ysq_robots_no_sel")).getComboItems().forEach(i -> offered.add(i.getValue()));
        assertEquals(List.of("-deptall-", "PC-001"), offered);
        // Picking -deptall- together with a robot keeps only whichever comes last in the value:
        // -deptall- then PC-001 leaves PC-001, and PC-001 then -deptall- leaves -deptall-.
        form.setValue("ysq_robots_no_sel", ",-deptall-,PC-001,");
        assertEquals(",PC-001,", form.getModel().getValue("ysq_robots_no_sel"));
        form.setValue("ysq_robots_no_sel", ",PC-001,-deptall-,");
        assertEquals(",-deptall-,", form.getModel().getValue("ysq_robots_no_sel"));
        // The row was saved with no robot chosen, which is stored as -deptall-; the later
        // selections were never saved. A text value is stored unencrypted.
        assertEquals("-deptall-", asset("month").getString("ysq_robots_no_tag"));
        assertEquals("2024-01", asset("month").getString("ysq_asset_value_tag"));

        // A taken name is refused, and 4097 characters is one over the 4096 limit; both refusals
        // leave only the first row.
        FormView taken = newAsset("month", "text", "2024-02", null);
        assertEquals(List.of("变量名已存在"), taken.getMessages());
        FormView longText = newAsset("memo", "text", "x".repeat(4097), null);
        assertEquals(List.of("变量值最大为4096字符"), longText.getMessages());
        assertEquals(1, QueryServiceHelper.query("ysq_rpa_asset", "id", null).size());
    }

    @Test
    void anAssetSavedWithoutRobotsIsListed() {
        // An empty string rather than null is set for robots, and the row is still listed.
        newAsset("memo", "text", "x", "");
        ListView list = Host.openList("ysq_rpa_asset", null);
        assertEquals("memo", list.getCells().get(0).get("ysq_asset_name"));
    }

    @Test
    void deletingAssetsRemovesTheirLogsAndAVanishedRowIsRefused() {
        newAsset("a1", "text", "1", null);
        newAsset("a2", "text", "2", null);
        long a1 = asset("a1").getLong("id");
        long a2 = asset("a2").getLong("id");
        ListView list = Host.openList("ysq_rpa_asset", null);
        list.itemClick("tbldel");
        assertEquals(List.of("请选择要执行的数据。"), list.getMessages());
        list.select(a1).itemClick("tbldel");
        assertEquals(List.of(a2), list.getRowIds());
        // Deleting a1 also removes its log rows, while a2 keeps its create entry.
        assertEquals(List.of(), logActions(a1));
        assertEquals(List.of("create"), logActions(a2));

        // A second list deletes a2 first, so the first list's delete hits a vanished row; its
        // message comes second, after the earlier no-selection prompt.
        ListView other = Host.openList("ysq_rpa_asset", null);
        other.select(a2).itemClick("tbldel");
        list.select(a2).itemClick("tbldel");
        assertTrue(list.getMessages().get(1).contains("变量已不存在"), list.getMessages().toString());
    }

    @Test
    void theLogListShowsOneAssetsRowsAndClearingEmptiesThem() {
        newAsset("a1", "text", "1", null);
        newAsset("a2", "text", "2", null);
        long a1 = asset("a1").getLong("id");
        ListView list = Host.openList("ysq_rpa_asset", null);
        // With nothing selected, the log button asks for exactly one row and clearing asks for one
        // row, each with its own message.
        list.itemClick("ysq_btn_log");
        list.itemClick("ysq_del_log");
        assertEquals(List.of("仅能选择一条数据", "请选择一条数据。"), list.getMessages());

        list.select(a1).itemClick("ysq_btn_log");
        // The log opens as a list filtered to the selected asset, showing a1's single create row.
        ListView log = (ListView) list.lastShownForm();
        assertEquals(1, log.getCells().size());
        assertEquals("a1", log.getCells().get(0).get("ysq_asset_name"));
        assertEquals("create", log.getCells().get(0).get("ysq_action"));

        list.select(a1).itemClick("ysq_del_log");
        // Clearing waits for a confirm: No keeps the log, Yes empties a1's log only.
        assertTrue(list.getConfirms().get(0).getMessage().startsWith("清空该变量的访问日志后将无法恢复"));
        list.answerConfirm(MessageBoxResult.No);
        assertEquals(List.of("create"), logActions(a1));
        list.select(a1).itemClick("ysq_del_log");
        list.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of(), logActions(a1));
        assertEquals(List.of("create"), logActions(asset("a2").getLong("id")));
    }

    @Test
    void anAssetSavedOnTheFormIsReadAndEditedByTheRobotAndTheLogShowsBoth() {
        String token = robot("PC-001", "财务1号");
        FormView form = newAsset("erp_pwd", "passwd", "s3cr3t", ",PC-001,");
        // The asset is saved again with ysq_is_client_edit ticked before the robot calls the API.
        form.setValue("ysq_is_client_edit", true);
        form.click("ysq_btok");
        Map<String, Object> read = Map.of("assetName", "erp_pwd", "jobNo", "J", "procCode", "invoice");
        // The robot passes the token from robot() as commtoken, and getAsset returns the decrypted
        // password.
        ApiResult got = Host.callApi("/app/ysq_rpamc/getAsset", Map.of("commtoken", token), read, null);
        assertEquals("s3cr3t", ((AssetVO) got.getData()).getAssetValue());

        Host.callApi("/app/ysq_rpamc/editAsset", Map.of("commtoken", token),
                Map.of("assetName", "erp_pwd", "assetValue", "r0b0t", "jobNo", "J", "procCode", "invoice"), null);
        long id = asset("erp_pwd").getLong("id");
        // The robot's edit shows on the bill as the new decrypted value.
        assertEquals("r0b0t", Host.openBill("ysq_rpa_asset", id, null).getModel().getValue("ysq_asset_value_pass"));

        ListView list = Host.openList("ysq_rpa_asset", null);
        list.select(id).itemClick("ysq_btn_log");
        List<Object> shown = new ArrayList<>();
        ((ListView) list.lastShownForm()).getCells().forEach(c -> shown.add(c.get("ysq_action")));
        // Two form saves give create and edit, then the robot's read and edit follow in that
        // order.
        assertEquals(List.of("create", "edit", "read", "edit"), shown);
    }
}
