/*
 * Runs the order-pool receive, data-check, order-check and priority steps through RunStart on a
 * renumbered copy of examples/orderpool.json. file sets the run log id, ctxId, needrunsteps_tag
 * and step list, and lets the caller edit the records. orders and stepRow then read back the pool
 * orders and the step rows of the log. Later tests use the tag either to skip steps or to restrict
 * the checks to given order ids.
 */
package kd.mmc.mps.calcnode.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RunStart;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The order-pool steps receive, data check, order check and priority through RunStart on examples/orderpool.json, each test with the example's ids 31xx moved to its own NNxx (the one order status CREATED stays). */
class OrderPoolStepsTest {
    /**
     * Full class names serve both as step list entries and as keys in a needrunsteps_tag.
     */
    private static final String RECEIVE = OrderPoolGetDataStep.class.getName(), DATA_CHECK = OrderPoolDataCheckStep.class.getName(),
            ORDER_CHECK = OrderPoolOrderCheckStep.class.getName(), PRIORITY = OrderPoolPriorityStep.class.getName();
    /**
     * Message a step logs when the tag leaves it out.
     */
    private static final String SKIPPED = "本次运行不需要执行此步骤，已跳过。";

    /** Runs the example moved to ids NNxx (NN = prefix) with the given run log id, needrunsteps_tag and steps. */
    private static void run(int prefix, long ctxId, String tag, Consumer<JSONObject> records, String... steps) throws Exception {
        assertTrue(RunStart.run(file(prefix, ctxId, tag, records, steps)));
    }

    private static JSONObject file(int prefix, long ctxId, String tag, Consumer<JSONObject> records, String... steps) throws Exception {
        // The word boundaries limit renaming to whole four-digit tokens starting 31. With prefix
        // 71, 3121 becomes 7121, while "SO-31-A" stays unchanged.
        JSONObject file = JSON.parseObject(Files.readString(Path.of("examples/orderpool.json")).replaceAll("\\b31(\\d\\d)\\b", prefix + "$1"));
        JSONObject log = file.getJSONObject("records").getJSONArray("msplan_runlog").getJSONObject(0);
        log.put("id", ctxId);
        log.put("needrunsteps_tag", tag);
        file.put("ctxId", ctxId);
        file.put("steps", Arrays.asList(steps));
        file.remove("print");
        // Record edits run after renumbering, so they must use the moved ids.
        records.accept(file.getJSONObject("records"));
        return file;
    }

    private static void run(int prefix, String... steps) throws Exception {
        // The default run log id is prefix * 100 + 70, e.g. 7170 for prefix 71, with no tag and no
        // record edits.
        run(prefix, prefix * 100 + 70, null, r -> { }, steps);
    }

    /** The pool orders of org NN00, in the order of their source rows. */
    private static List<DynamicObject> orders(int prefix) {
        return Arrays.asList(BusinessDataServiceHelper.load("mps_orderpoolmodel", "", new QFilter[]{new QFilter("org.id", "=", prefix * 100L)}));
    }

    /** {entryprocessdata, entrydetailmsg} of a step's run log row. */
    private static List<Object> stepRow(long ctxId, int step) {
        // step is 1-based, so step 1 reads entry row 0.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ctxId, "msplan_runlog").getDynamicObjectCollection("entryentity").get(step - 1);
        return Arrays.asList(row.getInt("entryprocessdata"), row.getString("entrydetailmsg"));
    }

    @Test
    void receiveMakesOneCreatedOrderPerSourceRow() throws Exception {
        run(71, RECEIVE);
        // every source row of the entity, the other tests' too, is received once more by each run
        int rows = Store.ids("mrp_srcorder", null).size();
        // The processed count equals the total number of source rows.
        assertEquals(List.of(rows, "获取订单池数据" + rows + "行。"), stepRow(7170, 1));
        List<DynamicObject> orders = orders(71);
        assertEquals(3, orders.size());
        DynamicObject a = orders.get(0);
        // Ids are moved: requesting org 7100 and source bill 7121 come from 3100 and 3121.
        assertEquals(List.of("SO-31-A", "1", "L1", 7100L, 7121L, "CREATED", "C", 2),
                List.of(a.getString("orderno"), a.getString("orderseq"), a.getString("lot"), a.getLong("reqorg_id"),
                        a.getLong("srcbillid"), a.getString("orderstatus.number"), a.getString("billstatus"), a.getInt("deliverleadtime")));
        assertEquals(0, new BigDecimal("10").compareTo(a.getBigDecimal("orderqty")));
    }

    @Test
    void receiveFailsWhenTheOrdersCannotBeSaved() throws Exception {
        // the store refuses pool orders of org 7700, as a validation rule would; the data check does not run
        Store.type("mps_orderpoolmodel");
        // Prefix 77 puts every order on org 7700, so the constraint refuses the whole save.
        Store.execute("ALTER TABLE t_mps_orderpoolmodel ADD CONSTRAINT c_org_7700 CHECK (forgid <> 7700)", List.of());
        // finally drops the constraint even when the assertion fails, so later runs can still
        // save.
        try {
            assertFalse(RunStart.run(file(77, 7770, null, r -> { }, RECEIVE, DATA_CHECK)));
        } finally {
            // every later receive takes these source rows too
            Store.execute("ALTER TABLE t_mps_orderpoolmodel DROP CONSTRAINT c_org_7700", List.of());
        }
        assertTrue(stepRow(7770, 1).get(1).toString().startsWith("FAILED: 订单池数据保存失败"), stepRow(7770, 1).toString());
        // The data check's row has no message because the run stopped after the failed receive.
        assertNull(stepRow(7770, 2).get(1));
    }

    @Test
    void dataCheckFailsTheOrderMissingItsNumber() throws Exception {
        run(72, RECEIVE, DATA_CHECK);
        assertEquals(List.of(3, "生成数据检查完成，共检查3条数据。"), stepRow(7270, 2));
        List<DynamicObject> orders = orders(72);
        // Only the third order, which has no number, fails with B.
        assertEquals(List.of("A", "A", "B"), orders.stream().map(o -> o.getString("productcheckresult")).toList());
        assertEquals("缺少订单号。", orders.get(2).getString("productabnormalinfo"));
    }

    @Test
    void orderCheckFailsMissingAndDuplicateOrderNumbers() throws Exception {
        // The second source row is given the first row's bill number, making a duplicate, while
        // the third still has none; all three orders end up failing.
        run(73, 7370, null, r -> r.getJSONArray("mrp_srcorder").getJSONObject(1).put("billno", "SO-31-A"), RECEIVE, ORDER_CHECK);
        assertEquals(List.of(3, "订单检查完成，共检查3条订单。"), stepRow(7370, 2));
        assertEquals(List.of("订单号SO-31-A行号1重复。", "订单号SO-31-A行号1重复。", "缺少订单号。"),
                orders(73).stream().map(o -> o.getString("orderabnormalinfo")).toList());
        assertEquals(List.of("B", "B", "B"), orders(73).stream().map(o -> o.getString("ordercheckresult")).toList());
    }

    @Test
    void priorityRanksByTheModelFields() throws Exception {
        run(74, RECEIVE, PRIORITY);
        assertEquals(List.of(3, "优先级计算完成，共处理3条订单。"), stepRow(7470, 2));
        // ship date ascending, then quantity descending: B (01-05), C (01-10, 20), A (01-10, 10)
        assertEquals(List.of(1, 3, 2), orders(74).stream().map(o -> o.getInt("priority")).toList());
    }

    @Test
    void aTagNamingOnlyTheDataCheckSkipsTheOtherSteps() throws Exception {
        run(75, RECEIVE);
        // The first run received the orders; this run lists all four steps, but the tag names only
        // the data check, so receive is skipped and the same 3 orders are checked.
        run(75, 7571, "{\"" + DATA_CHECK + "\": true}", r -> { }, RECEIVE, DATA_CHECK, ORDER_CHECK, PRIORITY);
        assertEquals(List.of(SKIPPED, "生成数据检查完成，共检查3条数据。", SKIPPED, SKIPPED),
                List.of(stepRow(7571, 1).get(1), stepRow(7571, 2).get(1), stepRow(7571, 3).get(1), stepRow(7571, 4).get(1)));
        // The priority step was skipped, so every priority stays 0.
        assertEquals(List.of(0, 0, 0), orders(75).stream().map(o -> o.getInt("priority")).toList());
    }

    @Test
    void bizIdsCheckThatOrderAlone() throws Exception {
        run(76, RECEIVE);
        // The third order is the one missing its number.
        long id = (Long) orders(76).get(2).getPkValue();
        // A tag holding only _bizIds runs both steps, but on that single order.
        run(76, 7671, "{\"_bizIds\": [" + id + "]}", r -> { }, DATA_CHECK, ORDER_CHECK);
        assertEquals(List.of(1, "生成数据检查完成，共检查1条数据。"), stepRow(7671, 1));
        assertEquals(List.of(1, "订单检查完成，共检查1条订单。"), stepRow(7671, 2));
        assertEquals("B", orders(76).get(2).getString("ordercheckresult"));
        // The other orders keep null results because neither check touched them.
        assertNull(orders(76).get(0).getString("productcheckresult"));
        assertNull(orders(76).get(1).getString("ordercheckresult"));
    }
}
