/*
 * Runs the start flow and checks the item list it ends on. The one claimed item is running and
 * carries the invoice number. The item's log holds "add" then "pop". Clearing the items from the
 * parent queue list empties the items and their log but keeps the queue.
 */
package ysq.rpac.rpamc.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.list.ListView;

class StartTest {

    @Test
    void theStartSavesAQueueAndShowsTheClaimedItem() {
        ListView items = Start.run();
        assertEquals(1, items.getRows().size());
        DynamicObject row = items.getRows().get(0);
        // Popping the item moved it to "running".
        assertEquals("running", row.getString("ysq_status"));
        assertEquals("发票池", row.getString("ysq_queue_name"));
        assertTrue(String.valueOf(items.getCells().get(0).get("ysq_custom_field")).contains("FP-0001"));

        items.select(row.getLong("id")).itemClick("ysq_query_log");
        ListView log = (ListView) items.lastShownForm();
        // The log keeps the add and the pop in that order.
        assertEquals(List.of("add", "pop"), log.getRows().stream().map(r -> r.getString("ysq_action")).collect(Collectors.toList()));
        ListView queues = (ListView) items.getParentView();
        // Clearing works on the queue list row, not on the item list.
        queues.select(queues.getRowIds().get(0)).itemClick("ysq_item_clear");
        items.refresh();
        log.refresh();
        assertEquals(0, items.getRows().size());
        assertEquals(0, log.getRows().size());
        // The queue itself survives the clear.
        assertEquals(1, queues.getRows().size());
    }
}
