package ysq.rpac.rpamc.common.utils;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Orders process versions by ysq_proc_ver, newest first, so index 0 is the latest version.
 */
public class ProcVerComparator implements Comparator<DynamicObject> {

    @Override
    public int compare(DynamicObject o1, DynamicObject o2) {
        // The arguments are swapped so that higher versions sort first.
        return VersionUtil.compare(version(o2), version(o1));
    }

    private static String version(DynamicObject obj) {
        if (obj == null) {
            // A null record or a null version compares as "". Versions are trimmed before
            // comparing.
            return "";
        }
        String ver = obj.getString("ysq_proc_ver");
        return ver == null ? "" : ver.trim();
    }
}
