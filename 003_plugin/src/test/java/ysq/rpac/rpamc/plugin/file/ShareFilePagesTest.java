/*
 * Drives the shared-file list and the upload, tag, history, download, delete and clean screens
 * through the in-process host, then checks what each screen shows and what gets stored. The
 * helpers set up and read back state. upload fills the upload form opened from a fresh list. file
 * and logTypes query the stored file row and its operation log, and attachmentUrl and read fetch
 * the stored content. Each test seeds rows with save or by uploading, clicks toolbar items in
 * order, and compares messages, rows and log entries. cleanList sets up two page uploads and one
 * robot file for both clean-list tests.
 */
package ysq.rpac.rpamc.plugin.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboItem;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import ysq.rpac.rpamc.common.HostTestBase;

/** The shared-file screens: browse, upload, download, tags, history, delete and clean. */
class ShareFilePagesTest extends HostTestBase {

    /**
     * Encodes as UTF-8 so the byte count matches the stored size; "content of a.pdf" is 16 bytes.
     */
    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Uploads files on the upload form opened from the file list, with tags; returns the list. */
    private ListView upload(String tags, String... names) {
        FormView form = freshUploadForm();
        // The list that opened the form is its parent view. Returning it lets callers see the
        // success message and the refreshed rows after OK.
        ListView list = (ListView) form.getParentView();
        for (String name : names) {
            // Each file's content is derived from its name, so downloads and zip entries can be
            // matched back to the file they came from.
            form.upload("ysq_attachmentpanelap", name, text("content of " + name));
        }
        // Tags are set once after all files are attached and apply to the whole batch.
        form.setValue("ysq_file_tags", tags);
        form.click("btnok");
        return list;
    }

    private DynamicObject file(String name) {
        // Matches the exact stored name and returns only the columns the assertions read. Tests
        // keep names unique so that one row matches.
        return QueryServiceHelper.queryOne("ysq_rpa_sfile", "id,ysq_file_name,ysq_file_tag,ysq_file_size,ysq_job_no",
                new QFilter[]{new QFilter("ysq_file_name", "=", name)});
    }

    private String attachmentUrl(long fileId) {
        // get(0) throws if the row has no attachment, so callers use it only on files that still
        // exist.
        return AttachmentServiceHelper.getAttachments("ysq_rpa_sfile", fileId, "attachmentpanel").get(0).get("url").toString();
    }

    private static String read(InputStream in) {
        // try-with-resources closes the stream even when reading fails. The IOException is
        // rethrown unchecked so read can sit inside assertion expressions.
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<String> logTypes(long fileId) {
        List<String> types = new ArrayList<>();
        // Collects the operation types logged for one file id in query order. Tests compare them
        // against ordered lists such as upload then download.
        QueryServiceHelper.query("ysq_rpa_file_log", "ysq_opt_type", new QFilter[]{new QFilter("ysq_file_id", "=", fileId)})
                .forEach(r -> types.add(r.getString("ysq_opt_type")));
        return types;
    }

    private Object cell(ListView list, int row, String column) {
        // Reads the displayed cell rather than the stored row value, which matters for formatted
        // columns such as sizes.
        return list.getCells().get(row).get(column);
    }

    // ------------------------------------------------------------------ browse and search

    @Test
    void theListWidensTypesSearchesNamesAndTagsAndShowsSizes() {
        // ysq_file_name_low holds the lower-cased name, which lets the later upper-case search
        // "REPORT" find "Report.PDF".
        save("ysq_rpa_sfile", "ysq_file_name", "Report.PDF", "ysq_file_name_low", "report.pdf", "ysq_file_type", "pdf",
                "ysq_file_size", 5_000_000L, "ysq_file_tag", "发票, 2024");
        save("ysq_rpa_sfile", "ysq_file_name", "a.xlsx", "ysq_file_name_low", "a.xlsx", "ysq_file_type", "xlsx",
                "ysq_file_size", 2048L, "ysq_file_tag", "合同", "ysq_job_no", "J1");
        save("ysq_rpa_sfile", "ysq_file_name", "b.txt", "ysq_file_name_low", "b.txt", "ysq_file_type", "txt", "ysq_file_size", 10L);
        ListView list = Host.openList("ysq_rpa_sfile", null);
        // The first common filter column is the file type. Its combo offers seven category items
        // starting with "word", not the raw extensions stored on the rows.
        List<ComboItem> types = ((CommonFilterColumn) list.getFilterArgs().getCommonFilterColumns().get(0)).getComboItems();
        assertEquals("word", types.get(0).getValue());
        assertEquals(7, types.size());
        // Sizes are shown in whole units with the fraction dropped. 5,000,000 bytes / 1,048,576 is
        // about 4.77, shown as 4MB; 2048 shows as 2KB and 10 as 10B.
        assertEquals(List.of("4MB", "2KB", "10B"), Arrays.asList(cell(list, 0, "ysq_file_size_show"),
                cell(list, 1, "ysq_file_size_show"), cell(list, 2, "ysq_file_size_show")));

        // The category "excel" matches the row whose stored type is xlsx.
        list.filter("ysq_file_type", "excel");
        assertEquals(List.of("a.xlsx"), names(list));
        // Several categories combine as alternatives: "pdf" or "text" keeps Report.PDF and b.txt.
        list.filter("ysq_file_type", "pdf", "text");
        assertEquals(List.of("Report.PDF", "b.txt"), names(list));

        ListView byName = Host.openList("ysq_rpa_sfile", null);
        byName.search("ysq_file_name", "REPORT");
        assertEquals(List.of("Report.PDF"), names(byName));

        ListView byTag = Host.openList("ysq_rpa_sfile", null);
        // A quick search starting with "#" searches tags. The full-width comma separates two tags,
        // and a file matching either one is listed.
        byTag.quickSearch("#发票，合同");
        assertEquals(List.of("Report.PDF", "a.xlsx"), names(byTag));

        // Opening the list with a ysq_job_no parameter limits it to that job's files.
        assertEquals(List.of("a.xlsx"), names(Host.openList("ysq_rpa_sfile", Map.of("ysq_job_no", "J1"))));
    }

    private static List<String> names(ListView list) {
        // Returns the file names of the list's rows in display order.
        List<String> out = new ArrayList<>();
        list.getRows().forEach(r -> out.add(r.getString("ysq_file_name")));
        return out;
    }

    // ------------------------------------------------------------------ upload

    @Test
    void uploadedFilesAreStoredWithTagsAndTheListSaysSo() {
        // The tag text mixes a full-width and an ASCII comma and repeats one tag; the stored tags
        // come out de-duplicated and joined with ", ".
        ListView list = upload("发票，2024,发票", "a.pdf", "b.txt");
        assertEquals("上传成功。", list.getMessages().get(0));
        assertEquals(2, list.getRows().size());
        DynamicObject a = file("a.pdf");
        // Compared as a set so the order in which the tags are stored does not matter.
        assertEquals(Set.of("发票", "2024"), Set.of(a.getString("ysq_file_tag").split(", ")));
        assertEquals("content of a.pdf", read(FileServiceFactory.getAttachmentFileService().getInputStream(attachmentUrl(a.getLong("id")))));
        // The stored size is the byte count of the uploaded content, here 16.
        assertEquals(text("content of a.pdf").length, a.getLong("ysq_file_size"));
        assertEquals(List.of("页面上传"), logTypes(a.getLong("id")));
    }

    @Test
    void aNameTheUserHasIsWarnedAndStoredAsACopy() {
        // A.pdf differs from a.pdf only in case, yet the form still treats it as an existing name.
        upload("", "a.pdf");
        FormView form = freshUploadForm();
        form.upload("ysq_attachmentpanelap", "A.pdf", text("second"));
        // The warning appears as soon as the file is attached, before OK is clicked.
        assertEquals("\"A.pdf\"文件名称已存在，请修改后再上传，否则会自动保存为副本文件。", form.getMessages().get(0));
        form.click("btnok");
        // The copy is stored as A(1).pdf, with "(1)" inserted before the extension, and keeps the
        // second upload's content.
        assertEquals("second", read(FileServiceFactory.getAttachmentFileService().getInputStream(attachmentUrl(file("A(1).pdf").getLong("id")))));
    }

    @Test
    void theUploadFormRefusesEmptyBadlyNamedOversizedAndOverTaggedUploads() {
        // Sets the space limit to 100 bytes so the 101-byte file further down exceeds it.
        save("ysq_sys_config", "ysq_key", "share_file_capacity", "ysq_value", "100");
        FormView form = freshUploadForm();
        form.click("btnok");
        assertEquals("上传的文件不能为空。", last(form));
        // Three refused names: one containing '?', one with 61 characters before ".pdf", and an
        // .exe file. Only the message prefix is compared because the message may carry more text.
        for (String[] refused : new String[][]{{"a?.pdf", "文件名不能包含特殊字符。"}, {"x".repeat(61) + ".pdf", "文件名过长。"},
                {"a.exe", "文件类型错误"}}) {
            FormView f = freshUploadForm();
            f.upload("ysq_attachmentpanelap", refused[0], text("x"));
            f.click("btnok");
            assertTrue(last(f).startsWith(refused[1]), last(f));
        }
        FormView big = freshUploadForm();
        // 101 zero bytes are one byte over the configured 100.
        big.upload("ysq_attachmentpanelap", "big.pdf", new byte[101]);
        big.click("btnok");
        assertEquals("文件空间不足，请及时清理。", last(big));
        FormView tags = freshUploadForm();
        tags.upload("ysq_attachmentpanelap", "t.pdf", text("x"));
        // Six tags are refused as too many. A single tag of 201 characters is then refused as too
        // long.
        tags.setValue("ysq_file_tags", "1,2,3,4,5,6");
        tags.click("btnok");
        assertEquals("文件标签数量过多", last(tags));
        tags.setValue("ysq_file_tags", "x".repeat(201));
        tags.click("btnok");
        assertEquals("文件标签长度过长", last(tags));
        // A refused OK leaves the form open so the user can correct the input.
        assertFalse(tags.isClosed());
        // None of the refused attempts stored a row.
        assertEquals(0, QueryServiceHelper.query("ysq_rpa_sfile", "id", null).size());
    }

    private FormView freshUploadForm() {
        // A new list per call gives every upload form an empty starting state. The form is the one
        // most recently shown by the list.
        ListView list = Host.openList("ysq_rpa_sfile", null);
        list.itemClick("ysq_btn_upload");
        return list.lastShownForm();
    }

    private static String last(FormView v) {
        List<String> m = v.getMessages();
        // Returns an empty string when there are no messages, so assertEquals reports a mismatch
        // instead of an index error.
        return m.isEmpty() ? "" : m.get(m.size() - 1);
    }

    // ------------------------------------------------------------------ download

    @Test
    void oneFileDownloadsItselfAndSeveralDownloadAsOneZip() throws IOException {
        ListView list = upload("", "a.pdf", "b.txt");
        long a = file("a.pdf").getLong("id");
        long b = file("b.txt").getLong("id");
        // Clicking download with no selection only prompts for a selection.
        list.itemClick("ysq_btn_download");
        assertEquals("请选择要下载的文件。", last(list));
        list.select(a).itemClick("ysq_btn_download");
        // A single file downloads through its attachment URL, which reads back the original
        // content.
        assertEquals("content of a.pdf", read(FileServiceFactory.getAttachmentFileService().getInputStream(list.getDownloads().get(0))));
        assertEquals(List.of("页面上传", "页面下载"), logTypes(a));

        // Two selected files produce a second download entry. It is a zip read from the temp file
        // cache, not from the attachment service.
        list.select(a, b).itemClick("ysq_btn_download");
        // Entries are keyed by name; Map.equals compares contents, so the TreeMap can be compared
        // with Map.of.
        Map<String, String> zipped = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(list.getDownloads().get(1)))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
                // value holds one file's content.
                zipped.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(Map.of("a.pdf", "content of a.pdf", "b.txt", "content of b.txt"), zipped);
        // The zip download also logs a download for each file it contains.
        assertEquals(List.of("页面上传", "页面下载"), logTypes(b));
    }

    // ------------------------------------------------------------------ tags

    @Test
    void tagsAreSetOnOneFileOrOverwrittenOnSeveral() {
        ListView list = upload("旧", "a.pdf", "b.txt");
        long a = file("a.pdf").getLong("id");
        long b = file("b.txt").getLong("id");
        list.itemClick("ysq_set_tags");
        assertEquals("请选择要设置标签的文件。", last(list));
        // With one file selected, the tag form is pre-filled with that file's current tags.
        list.select(a).itemClick("ysq_set_tags");
        FormView one = list.lastShownForm();
        assertEquals("旧", one.getModel().getValue("ysq_file_tags"));
        // The tag form enforces the same six-tag refusal as the upload form.
        one.setValue("ysq_file_tags", "1,2,3,4,5,6");
        one.click("btnok");
        assertEquals("文件标签数量过多", last(one));
        // "新，新" collapses to the single tag "新", and success is reported on the list.
        one.setValue("ysq_file_tags", "新，新");
        one.click("btnok");
        assertEquals("修改成功。", last(list));
        assertEquals("新", file("a.pdf").getString("ysq_file_tag"));

        // With several files selected the form starts empty, and its value overwrites the tags of
        // every selected file.
        list.select(a, b).itemClick("ysq_set_tags");
        FormView several = list.lastShownForm();
        assertEquals(null, several.getModel().getValue("ysq_file_tags"));
        several.setValue("ysq_file_tags", "共用");
        several.click("btnok");
        assertEquals("共用", file("a.pdf").getString("ysq_file_tag"));
        assertEquals("共用", file("b.txt").getString("ysq_file_tag"));
    }

    // ------------------------------------------------------------------ history

    @Test
    void historyShowsOneFilesLogOrAllOfThem() {
        ListView list = upload("", "a.pdf", "b.txt");
        long a = file("a.pdf").getLong("id");
        list.itemClick("ysq_ope_history");
        assertEquals("请选择要查看的文件。", last(list));
        // History needs exactly one selected file; both none and two are refused with different
        // messages.
        list.select(a, file("b.txt").getLong("id")).itemClick("ysq_ope_history");
        assertEquals("请选择单个文件。", last(list));
        // Downloading adds a second log entry, so the history shows the upload and then the
        // download.
        list.select(a).itemClick("ysq_btn_download");
        list.itemClick("ysq_ope_history");
        ListView history = (ListView) list.lastShownForm();
        assertEquals(2, history.getRows().size());
        assertEquals("页面下载", history.getRows().get(1).getString("ysq_opt_type"));
        // The all-history view shows every file's log: two uploads plus one download make 3 rows.
        list.itemClick("ysq_ope_all_history");
        assertEquals(3, ((ListView) list.lastShownForm()).getRows().size());
    }

    // ------------------------------------------------------------------ delete

    @Test
    void deletingRemovesTheFileItsAttachmentAndRecountsTheJob() {
        // The job starts with a reference count of 3, one for each file linked to it below.
        save("ysq_rpa_job", "ysq_job_no", "J1", "ysq_file_ref_count", 3);
        ListView list = upload("", "a.pdf", "b.txt", "c.txt");
        // Links all three uploaded files to job J1 so that deleting them changes the job's count.
        for (DynamicObject f : BusinessDataServiceHelper.load("ysq_rpa_sfile", "ysq_job_no", null)) {
            f.set("ysq_job_no", "J1");
            SaveServiceHelper.update(new DynamicObject[]{f});
        }
        long a = file("a.pdf").getLong("id");
        String url = attachmentUrl(a);
        list.select(a).itemClick("tbldel");
        assertEquals(List.of("b.txt", "c.txt"), names(list));
        assertTrue(AttachmentServiceHelper.getAttachments("ysq_rpa_sfile", a, "attachmentpanel").isEmpty());
        // After deletion the stored content is gone too: reading the old URL throws.
        assertThrows(UncheckedIOException.class, () -> FileServiceFactory.getAttachmentFileService().getInputStream(url));
        assertEquals(List.of("页面上传", "页面删除"), logTypes(a));
        // The count falls from 3 to 2 after one delete, and to 0 once the other two are deleted.
        assertEquals(2, QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_file_ref_count", null).getInt("ysq_file_ref_count"));
        list.select(file("b.txt").getLong("id"), file("c.txt").getLong("id")).itemClick("tbldel");
        assertEquals(0, QueryServiceHelper.queryOne("ysq_rpa_job", "ysq_file_ref_count", null).getInt("ysq_file_ref_count"));
    }

    // ------------------------------------------------------------------ clean

    /** a.pdf and b.txt uploaded on the page (group WEB/张三) and a robot's file of process P1. */
    private ListView cleanList() {
        // Page uploads form one group. The robot file saved next has create type LOCAL and process
        // P1, so it forms a second group.
        upload("", "a.pdf", "b.txt");
        save("ysq_rpa_sfile", "ysq_file_name", "r.xlsx", "ysq_file_name_low", "r.xlsx", "ysq_file_type", "xlsx", "ysq_file_size", 4096L,
                "ysq_file_create_type", "LOCAL", "ysq_proc_code", "P1", "ysq_proc_name", "开票", "ysq_cur_org_name", "财务部",
                "createtime", new Date());
        return Host.openList("ysq_process_file_clean", null);
    }

    @Test
    void cleaningDeletesTheChosenGroupsFilesAndTheLinkShowsAGroup() {
        ListView clean = cleanList();
        // Row 1 is the page-upload group. It shows no process code or name ("-"), a total of 32B
        // (16 + 16) and 2 files.
        Map<String, Object> web = clean.getCells().get(1);
        assertEquals(List.of("WEB", "张三", "-", "-", "32B", 2L), Arrays.asList(web.get("ysq_file_create_type"), web.get("ysq_user_name"),
                web.get("ysq_proc_code"), web.get("ysq_proc_name"), web.get("ysq_file_size"), web.get("ysq_file_count")));
        // Row 0 is the robot group, where 4096 bytes show as 4KB.
        assertEquals("4KB", cell(clean, 0, "ysq_file_size"));
        // The user-name link on a group opens a file list holding just that group's files.
        clean.clickHyperlink("ysq_user_name", 1);
        assertEquals(List.of("a.pdf", "b.txt"), names((ListView) clean.lastShownForm()));

        clean.itemClick("tbldel");
        assertEquals("未选择相应数据。", last(clean));
        long a = file("a.pdf").getLong("id");
        // Cleaning asks for confirmation first because the files cannot be recovered.
        clean.selectRows(1).itemClick("tbldel");
        assertEquals("清理选中的记录后文件将无法恢复，确定要清理该记录吗？", clean.getConfirms().get(0).getMessage());
        // Yes removes the whole selected group. Only the robot file remains, and a clean entry is
        // added to each removed file's log.
        clean.answerConfirm(MessageBoxResult.Yes);
        assertEquals(List.of("LOCAL"), List.of(cell(clean, 0, "ysq_file_create_type")));
        assertEquals(1, clean.getRows().size());
        assertEquals(List.of("r.xlsx"), names(Host.openList("ysq_rpa_sfile", null)));
        assertEquals(List.of("页面上传", "清理"), logTypes(a));
    }

    @Test
    void theCleanListFiltersGroupsByTypeDateAndSearch() {
        ListView clean = cleanList();
        // The type filter acts on groups: "excel" keeps only the group holding r.xlsx.
        clean.filter("ysq_file_type", "excel");
        assertEquals(List.of("LOCAL"), List.of(cell(clean, 0, "ysq_file_create_type")));
        assertEquals(1, clean.getRows().size());
        // Calling filter with no values clears the type filter before the date tests.
        clean.filter("ysq_file_type");
        // A range in 2020 excludes every group because all files were created during the test.
        clean.filter("createtime", "2020-01-01 00:00:00", "2020-12-31 00:00:00");
        assertEquals(0, clean.getRows().size());
        // The value "13" selects a range covering both groups.
        clean.filter("createtime", "13");
        assertEquals(2, clean.getRows().size());
        // A "#" quick search on the clean list matches the process name.
        clean.quickSearch("#开票");
        assertEquals(List.of("开票"), List.of(cell(clean, 0, "ysq_proc_name")));
        assertEquals(1, clean.getRows().size());
    }
}
