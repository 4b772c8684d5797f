// Stand-in host: building data sets from store rows.
package host;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;

public final class DataSets {
    private DataSets() {
    }

    public static DataSet of(List<Map<String, Object>> rows) {
        return new DataSet(rows);
    }
}
