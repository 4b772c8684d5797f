/*
 * Checks that version text compares segment by segment as numbers, so 1.10.0 is newer than 1.9.9.
 * It also checks that the latest-version lookup and ProcVerComparator agree with that order for
 * process versions saved for one code.
 */
package ysq.rpac.rpamc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import ysq.rpac.rpamc.common.utils.ProcVerComparator;
import ysq.rpac.rpamc.common.utils.VersionUtil;

class VersionTest extends HostTestBase {

    @Test
    void segmentsCompareAsNumbers() {
        assertEquals(1, VersionUtil.compare("1.10.0", "1.9.9"));
        assertEquals(-1, VersionUtil.compare("1.0.2", "1.0.10"));
        // A missing segment counts as zero, so "1.0" and "1" are equal.
        assertEquals(0, VersionUtil.compare("1.0", "1"));
    }

    @Test
    void latestVersionAndComparatorPutNewestFirst() {
        List<DynamicObject> vers = new ArrayList<>();
        for (String v : new String[]{"1.9.0", "1.10.0", "1.2.5"}) {
            DynamicObject ver = BusinessDataServiceHelper.newDynamicObject("ysq_rpa_process_ver");
            ver.set("ysq_proc_code", "invoice");
            ver.set("ysq_proc_ver", v);
            SaveServiceHelper.save(new DynamicObject[]{ver});
            vers.add(ver);
        }
        assertEquals("1.10.0", VersionUtil.latestVersion("invoice"));
        // A process code with no saved versions gives "0" rather than null.
        assertEquals("0", VersionUtil.latestVersion("other"));
        // The rows are saved in the order 1.9.0, 1.10.0, 1.2.5. The comparator sorts them newest
        // first as 1.10.0, 1.9.0, 1.2.5, where plain text order would put 1.9.0 first.
        vers.sort(new ProcVerComparator());
        assertEquals("1.10.0", vers.get(0).getString("ysq_proc_ver"));
        assertEquals("1.2.5", vers.get(2).getString("ysq_proc_ver"));
    }
}
