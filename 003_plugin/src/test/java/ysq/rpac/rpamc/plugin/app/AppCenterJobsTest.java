/*
 * Runs the app centre and my-apps lists against a local ResourceCloudServer that serves a
 * catalogue of apps and their editions. registerCloud writes the six client settings as system
 * properties before each test, and unregisterCloud closes the server and clears them afterwards,
 * so a setting a test changes does not leak into the next. cloudApp and putEdition build the cloud
 * side, and centerRow seeds rows as an update leaves them. The tests drive lists and forms through
 * Host, then check stored rows, rendered controls and cloud.refusals.
 */
package ysq.rpac.rpamc.plugin.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Host;
import host.ResourceCloudServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.container.Container;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;
import ysq.rpac.rpamc.common.servicehelper.Source2AppServiceHelper;

/** The app centre: browse and read, update from the resource cloud, add to my apps, sync. */
class AppCenterJobsTest extends HostTestBase {
    static final String CCB = "ysq_bank_download_receipt_ccb";
    /**
     * The order must match the values array in registerCloud, since the two are paired by index.
     */
    private static final String[] SETTINGS = {"url", "thirdcode", "accesstoken", "publickey", "accountid", "targetaccountid"};

    private ResourceCloudServer cloud;

    @BeforeEach
    void registerCloud() {
        cloud = new ResourceCloudServer("rpamc_client", "s3cret", "pub-key-1", "local-acct", "cloud-acct");
        String[] values = {cloud.url(), "rpamc_client", "s3cret", "pub-key-1", "local-acct", "cloud-acct"};
        // Pairs each setting with its value by index, so accesstoken gets s3cret and publickey
        // gets pub-key-1.
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(ResourceClientUtil.PREFIX + SETTINGS[i], values[i]);
        }
    }

    @AfterEach
    void unregisterCloud() {
        cloud.close();
        for (String s : SETTINGS) {
            System.clearProperty(ResourceClientUtil.PREFIX + s);
        }
    }

    /** Puts an app (new when id is null) in the cloud catalogue as getAppList lists it. */
    private String cloudApp(String id, String code, String name, String lastEdition, String modified) {
        // Leaving id out when it is null makes putApp create a new app. The returned id is what
        // putEdition and later updates use.
        Map<String, Object> app = new LinkedHashMap<>();
        if (id != null) {
            app.put("id", id);
        }
        app.put("processcode", code);
        app.put("name", name);
        app.put("createtime", "2024-01-02 10:00:00");
        app.put("modifytime", modified);
        app.put("developerscode", "ysq");
        app.put("developersname", "示例科技");
        app.put("lastestedition", lastEdition);
        app.put("appdesc", name + "说明");
        app.put("keyword", "银行");
        app.put("involvesystem", "IE");
        // The bullet lines are split on the newline into appCharacter.main in HELP.
        app.put("characteristics", "• 多账号\n• 自定义日期");
        app.put("note", "需U盾");
        app.put("scope", "• 企业网银");
        // Only the type 1 entry with a url appears in HELP's appMore; the type 2 entry does not.
        app.put("more", "[{\"type\":\"1\",\"name\":\"使用手册\",\"url\":\"http://docs.example/ccb\"},{\"type\":\"2\",\"name\":\"f\"}]");
        app.put("permitcode", "RPA_APP_" + code);
        app.put("permitid", "7");
        return cloud.putApp(app);
    }

    private static DynamicObject center(String code) {
        // Loading with * brings in the version entries that versions walks.
        return BusinessDataServiceHelper.loadSingle("ysq_app_center", "*", new QFilter[]{new QFilter("ysq_proc_code", "=", code)});
    }

    private static List<String> versions(DynamicObject center) {
        List<String> out = new ArrayList<>();
        // Renders each version as seq:code, so an assertion checks both order and numbering.
        center.getDynamicObjectCollection("ysq_rpa_app_center_ver").forEach(v -> out.add(v.getInt("seq") + ":" + v.getString("ysq_app_ver_code")));
        return out;
    }

    /**
     * The help JSON the cloud update stores: characteristics split per line, note and scope as
     * lists, and the linked more entry only.
     */
    static final String HELP = "{\"appCharacter\":{\"main\":[\"• 多账号\",\"• 自定义日期\"],\"note\":[\"需U盾\"]},"
            + "\"appScope\":[\"• 企业网银\"],\"appMore\":[{\"id\":\"ysq_hyper_app\",\"name\":\"使用手册\",\"href\":\"http://docs.example/ccb\"}]}";

    /** An app centre row as the cloud update leaves it. */
    private DynamicObject centerRow(String code, String name, String productType) {
        // ysq_app_product_type decides listing: rows of type 1 are listed and the type 2 row is
        // not.
        return save("ysq_app_center", "ysq_proc_code", code, "ysq_app_name", name, "ysq_app_product_type", productType,
                "ysq_launch_date", java.sql.Timestamp.valueOf("2023-05-01 10:00:00"), "ysq_dev_com_name", "示例科技", "ysq_last_version", "1.0.1.0",
                "ysq_app_open_source", "no", "ysq_app_special", "yes", "ysq_app_use_helper_tag", HELP,
                "ysq_app_permit_code", "RPA_APP_" + code, "ysq_app_run_type", "2");
    }

    private static List<String> texts(Container c) {
        List<String> out = new ArrayList<>();
        // Reads the name of each control added to the container at runtime.
        c.getAddedControls().forEach(m -> out.add(String.valueOf(m.get("name"))));
        return out;
    }

    @Test
    void theAppCentreListsTheAppsOfThisProductTypeAndOpensAnAppsPage() {
        centerRow(CCB, "建行回单下载", "1");
        centerRow("ysq_other_type", "其他版本的应用", "2");
        ListView list = Host.openList("ysq_app_center", null);
        assertEquals(List.of("建行回单下载"), list.getCells().stream().map(c -> c.get("ysq_app_name")).collect(java.util.stream.Collectors.toList()));

        list.clickRow(0);
        FormView page = list.lastShownForm();
        assertEquals("建行回单下载", ((Label) page.getControl("ysq_label_app_name")).getText());
        assertEquals("开发商：示例科技", ((Label) page.getControl("ysq_label_dev_com_name")).getText());
        assertEquals("上架时间：2023-05-01", ((Label) page.getControl("ysq_label_launch_date")).getText());
        // With open source no and special yes, the title shows two tags.
        assertEquals(List.of("加密", "专用"), texts(page.getControl("ysq_flex_title")));
        assertEquals(List.of("• 多账号", "• 自定义日期"), texts(page.getControl("ysq_flex_char")));
        assertEquals(List.of("需U盾"), texts(page.getControl("ysq_flex_note")));
        assertEquals(List.of("• 企业网银"), texts(page.getControl("ysq_flex_scope")));
        assertEquals("http://docs.example/ccb", ((Hyperlink) page.getControl("ysq_hyper")).getUrl());
        // Clicking the name hyperlink opens a second form.
        list.clickHyperlink("ysq_app_name", 0);
        assertEquals(2, list.getShownForms().size());
    }

    @Test
    void usingAnAppAddsItToMyAppsOnceAsNotImported() {
        DynamicObject center = centerRow(CCB, "建行回单下载", "1");
        // Adds a version entry and saves it before use, so the my-app row gets a version to copy.
        DynamicObject ver = center.getDynamicObjectCollection("ysq_rpa_app_center_ver").addNew();
        ver.set("ysq_app_ver_code", "1.0.1.0");
        ver.set("ysq_app_update_content", "修复登录");
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[]{center});
        ListView list = Host.openList("ysq_app_center", null);
        // Using the app twice still leaves one my-app row, with status noActivated and the help
        // JSON copied.
        list.select(center.getPkValue()).invokeOperation("use");
        list.select(center.getPkValue()).invokeOperation("use");

        DynamicObject[] mine = BusinessDataServiceHelper.load("ysq_app_mine", "*", null);
        assertEquals(1, mine.length);
        assertEquals("noActivated", mine[0].getString("ysq_status"));
        assertEquals("建行回单下载", mine[0].getString("ysq_app_name"));
        assertEquals(HELP, mine[0].getString("ysq_app_use_help_tag"));
        DynamicObject mineVer = mine[0].getDynamicObjectCollection("ysq_rpa_app_mine_ver").get(0);
        assertEquals("1.0.1.0", mineVer.getString("ysq_app_ver_code"));
        // The copied version carries the app's process code as its link.
        assertEquals(CCB, mineVer.getString("ysq_fk_proc_code"));
    }

    @Test
    void syncFindsEveryLicenceRefusedAndMarksMyAppsUnlicensed() {
        centerRow(CCB, "建行回单下载", "1");
        centerRow("ysq_bank_download_receipt_cmb", "招行回单下载", "1");
        save("ysq_app_mine", "ysq_proc_code", CCB, "ysq_app_name", "建行回单下载", "ysq_status", "Activated",
                "ysq_lic_status", "1", "ysq_app_run_type", "2");
        ListView list = Host.openList("ysq_app_mine", null);
        // Sync grants no licence, so no app is added and the licensed row's ysq_lic_status drops
        // from 1 to 0.
        list.itemClick("ysq_sync_app");
        // no licence is granted, so no app is added and the licensed one is marked unlicensed
        DynamicObjectCollection mine = QueryServiceHelper.query("ysq_app_mine", "ysq_proc_code,ysq_lic_status", null);
        assertEquals(1, mine.size());
        assertEquals("0", mine.get(0).getString("ysq_lic_status"));
        // The exp filter then lists that unlicensed row.
        assertEquals(1, Host.openList("ysq_app_mine", Map.of("ysq_lic_status", "exp")).getRows().size());
    }

    @Test
    void theCloudUpdateCreatesAndUpdatesTheAppCentreAndKeepsMyAppsUnlicensed() {
        String app = cloudApp(null, CCB, "建行回单下载", "1.0.1.0", "2024-03-01 09:00:00");
        // Editions are put newest first, yet the centre stores them in ascending version order as
        // seq 1 and 2.
        cloud.putEdition(app, "1.0.1.0", "2024-03-01 09:00:00", "修复登录", new Ipkg(CCB, "建行回单下载", "1.0.1.0", "no").bytes());
        cloud.putEdition(app, "1.0.0.10", "2024-02-01 09:00:00", "首次发布", new Ipkg(CCB, "建行回单下载", "1.0.0.10", "no").bytes());
        save("ysq_app_mine", "ysq_proc_code", CCB, "ysq_app_name", "建行回单下载", "ysq_status", "Activated", "ysq_lic_status", "1");

        Host.openList("ysq_app_center", null).itemClick("ysq_update_app");
        DynamicObject center = center(CCB);
        assertEquals("建行回单下载", center.getString("ysq_app_name"));
        assertEquals("1.0.1.0", center.getString("ysq_last_version"));
        assertEquals("1", center.getString("ysq_app_product_type"));
        assertEquals(List.of("1:1.0.0.10", "2:1.0.1.0"), versions(center));
        // A version's first file entry points at the stored .ipkg file.
        DynamicObject file = center.getDynamicObjectCollection("ysq_rpa_app_center_ver").get(0)
                .getDynamicObjectCollection("ysq_rpa_app_file").get(0).getDynamicObject("fbasedataId");
        assertTrue(file.getString("url").endsWith(".ipkg"), file.toString());
        // my apps: the app's licence is refused, so its row is marked unlicensed and nothing is installed
        assertEquals("0", QueryServiceHelper.queryOne("ysq_app_mine", "ysq_lic_status", null).getString("ysq_lic_status"));
        assertEquals(0, QueryServiceHelper.query("ysq_rpa_process", "id", null).size());

        // Renaming the app and adding an edition appends version 3, keeps one centre row, and
        // triggers no cloud refusals. The update here runs from the my-apps list.
        cloudApp(app, CCB, "建行回单下载(IE)", "1.0.2.0", "2024-04-01 09:00:00");
        cloud.putEdition(app, "1.0.2.0", "2024-04-01 09:00:00", "适配IE", new Ipkg(CCB, "建行回单下载", "1.0.2.0", "no").bytes());
        Host.openList("ysq_app_mine", null).itemClick("ysq_update_app");
        center = center(CCB);
        assertEquals("建行回单下载(IE)", center.getString("ysq_app_name"));
        assertEquals(List.of("1:1.0.0.10", "2:1.0.1.0", "3:1.0.2.0"), versions(center));
        assertEquals(1, QueryServiceHelper.query("ysq_app_center", "id", null).size());
        assertEquals(List.of(), cloud.refusals());
    }

    @Test
    void versionsThatCouldNotBeStoredAreTakenUpAgainByTheNextUpdate() throws Exception {
        String app = cloudApp(null, CCB, "建行回单下载", "1.0.1.0", "2024-03-01 09:00:00");
        cloud.putEdition(app, "1.0.1.0", "2024-03-01 09:00:00", "修复登录", new Ipkg(CCB, "建行回单下载", "1.0.1.0", "no").bytes());
        // the file store is out of reach for the first update
        Path notAFolder = Files.createTempFile("rpamc-files", ".txt");
        notAFolder.toFile().deleteOnExit();
        System.setProperty(FileServiceFactory.FILES_DIR_PROPERTY, notAFolder.toString());
        try {
            Host.openList("ysq_app_center", null).itemClick("ysq_update_app");
        } finally {
            System.clearProperty(FileServiceFactory.FILES_DIR_PROPERTY);
        }
        assertEquals(List.of(), versions(center(CCB)));
        Host.openList("ysq_app_center", null).itemClick("ysq_update_app");
        assertEquals(List.of("1:1.0.1.0"), versions(center(CCB)));
    }

    @Test
    void withoutAResourceClientOrWithABadKeyTheUpdateWritesNothing() {
        cloudApp(null, CCB, "建行回单下载", "1.0.1.0", "2024-03-01 09:00:00");
        // With a wrong public key the cloud refuses the request as a bad signature.
        System.setProperty(ResourceClientUtil.PREFIX + "publickey", "wrong-key");
        Host.openList("ysq_app_center", null).itemClick("ysq_update_app");
        assertEquals(List.of("bad signature"), cloud.refusals());

        // Without the URL setting, getSourceInfo throws the not-opened message, and the update
        // writes no centre row.
        System.clearProperty(ResourceClientUtil.URL_PROPERTY);
        OpenApiException refused = assertThrows(OpenApiException.class, Source2AppServiceHelper::getSourceInfo);
        assertTrue(refused.getMessage().contains("云资源应用未开通"), refused.getMessage());
        Host.openList("ysq_app_center", null).itemClick("ysq_update_app");
        assertEquals(0, QueryServiceHelper.query("ysq_app_center", "id", null).size());
    }
}
