package ysq.rpac.rpamc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class StartTest {

    @Test
    void theStartSavesAQueueAndShowsTheClaimedItem() {
        ListView items = Start.run();
        assertEquals(1, items.getRows().size());
        DynamicObject row = items.getRows().get(0);
        assertEquals("running", row.getString("ysq_status"));
        assertEquals("发票池", row.getString("ysq_queue_name"));
        assertTrue(String.valueOf(items.getCells().get(0).get("ysq_custom_field")).contains("FP-0001"));
    }
}
