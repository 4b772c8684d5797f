/*
 * Checks LicenseUtils in a host whose licence service refuses every request. The counts from
 * licenseNums are zero and the seat checks say no for each type. A my-app row whose app licence is
 * refused is marked unlicensed. Used seats are counted from the saved agent rows alone.
 */
package ysq.rpac.rpamc.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDException;
import kd.bos.servicehelper.QueryServiceHelper;
import ysq.rpac.rpamc.common.model.LicenseVO;
import ysq.rpac.rpamc.common.utils.LicenseUtils;

/** Licences stay refused here: every count is 0 and every seat check says no. */
class LicenseUtilsTest extends HostTestBase {


    @Test
    void countsAreZeroAndEverySeatIsRefused() {
        // An app-center row with a permit code exists, yet every count is still zero.
        save("ysq_app_center", "ysq_proc_code", "app1", "ysq_app_permit_code", "P1");
        LicenseVO lic = LicenseUtils.licenseNums();
        assertEquals(0, lic.getRobots());
        assertEquals(0, lic.getAssistants());
        assertEquals(0, lic.getStudios());
        assertEquals(0, lic.getCsRobot());
        // The types include an empty and an unknown one; each type is passed as the assertion
        // message, so a failure names the type that passed.
        for (String type : new String[]{"robot", "assistant", "studio", "standardRobot", "", "other"}) {
            assertFalse(LicenseUtils.remainingLicCheck(type), type);
        }
        assertFalse(LicenseUtils.remainingCsLicCheck());
    }

    @Test
    void refusedAppLicenceMarksMyAppUnlicensed() {
        save("ysq_app_center", "ysq_proc_code", "app1", "ysq_app_permit_code", "P1");
        // The my-app row starts with status "1". After the refused check, the query shows it
        // rewritten to "0". A code that has no app-center row also gives false.
        save("ysq_app_mine", "ysq_proc_code", "app1", "ysq_lic_status", "1");
        assertFalse(LicenseUtils.checkStdAppLicense("app1"));
        assertEquals("0", QueryServiceHelper.queryOne("ysq_app_mine", "ysq_lic_status", null).getString("ysq_lic_status"));
        assertFalse(LicenseUtils.checkStdAppLicense("unknown"));
    }

    @Test
    void usedSeatsCountAgentsOfTheType() {
        // Two robot rows and one studio row are saved, so robot counts 2 and assistant counts 0. A
        // blank or unknown type throws KDException instead of counting 0.
        save("ysq_rpa_agent", "ysq_agent_type", "robot");
        save("ysq_rpa_agent", "ysq_agent_type", "robot");
        save("ysq_rpa_agent", "ysq_agent_type", "studio");
        assertEquals(2, LicenseUtils.getUsedLicNums("robot"));
        assertEquals(0, LicenseUtils.getUsedLicNums("assistant"));
        assertThrows(KDException.class, () -> LicenseUtils.getUsedLicNums(""));
        assertThrows(KDException.class, () -> LicenseUtils.getUsedLicNums("printer"));
    }
}
