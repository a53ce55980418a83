/*
 * Drives the order-pool steps for inventory allocation, material supply assessment, production
 * supply-organisation allocation and scheduling through RunStart on the inline RUN template. run
 * first lets a test edit the template, then puts the quoted step class name in place of STEPS and
 * shifts every @n by a per-test base, so each test stores its own ids. rows and order read the
 * results back through the same base. Two tests add a database check constraint first so that a
 * save fails.
 */
package kd.mmc.mps.calcnode.orderpool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RunStart;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/** The order-pool steps of inventory allocation, supply assessment, supply-organisation allocation and scheduling. */
class OrderPoolAllocateScheduleTest {
    /**
     * Prefixed to a step's simple name to give the class name RunStart expects in steps.
     */
    private static final String PKG = "kd.mmc.mps.calcnode.orderpool.";
    /** A run of three pool orders of org @1; every @n becomes base + n. */
    private static final String RUN = """
        {"records": {
          "bos_org": [{"id": @1, "number": "P"}, {"id": @2, "number": "A"}, {"id": @3, "number": "B"}],
          "mps_orderstatus": [{"id": @4, "number": "CREATED"}],
          "mps_orderpoolmodel": [
            {"id": @11, "orderno": "O1", "org": @1, "orderstatus": @4, "billstatus": "C", "lot": "L1", "orderqty": 10, "priority": 1},
            {"id": @12, "orderno": "O2", "org": @1, "orderstatus": @4, "billstatus": "C", "lot": "L2", "orderqty": 5, "priority": 3},
            {"id": @13, "orderno": "O3", "org": @1, "orderstatus": @4, "billstatus": "C", "orderqty": 20, "priority": 2, "invallocate": "Y"}],
          "mrp_invallocplan": [{"id": @20, "number": "IAP"}], "mrp_bizplan": [{"id": @21, "number": "BP"}],
          "mrp_assscheme": [{"id": @22, "number": "AS"}], "pfcs_schedulplan": [{"id": @23, "number": "SP", "dailyqty": 10}],
          "msplan_allocscheme": [{"id": @24, "number": "AA", "name": "by lot", "matchkeys": "lot", "entryentity": [
            {"level": 2, "matchvalue": "L1", "supplyorg": @3}, {"level": 1, "matchvalue": "L1", "supplyorg": @2},
            {"level": 1, "matchvalue": "L2", "supplyorg": @3}]}],
          "msplan_runplan": [{"id": @30, "number": "RP", "createorg": @1, "invallocplan": @20, "invallocbizplan": @21,
            "allocapplyplan": @24, "promisepentry": [{"materialassplan": @22, "supbizplan": @21, "schedulplandef": @23}],
            "lgallocscope_tag": "{\\"filterCondition\\":{\\"filterRow\\":[{\\"fieldName\\":\\"org.id\\",\\"compareType\\":\\"=\\",\\"value\\":@1},{\\"fieldName\\":\\"orderqty\\",\\"compareType\\":\\">\\",\\"value\\":0}]}}"}],
          "msplan_runlog": [{"id": @40, "number": "RL@40", "plangramentity": "msplan_runplan", "plangram": @30}]},
         "logEntity": "msplan_runlog", "ctxId": @40, "steps": [STEPS]}
        """;

    private static boolean run(int base, String step, UnaryOperator<String> edit) throws Exception {
        // The edit runs before the placeholders are replaced, so edits may add @n too. A null step
        // leaves steps as an empty array, so only the records are stored.
        Matcher m = Pattern.compile("@(\\d+)").matcher(edit.apply(RUN).replace("STEPS", step == null ? "" : "\"" + PKG + step + "\""));
        StringBuilder json = new StringBuilder();
        while (m.find()) {
            // For example, with base 50000, "@11" becomes 50011 and "RL@40" becomes "RL50040"; the
            // replacement is only digits, so appendReplacement has no group reference to expand.
            m.appendReplacement(json, String.valueOf(base + Integer.parseInt(m.group(1))));
        }
        // appendTail adds the text that follows the last placeholder before the JSON is parsed.
        return RunStart.run(JSON.parseObject(m.appendTail(json).toString()));
    }

    private static List<String> rows(int base) {
        List<String> rows = new ArrayList<>();
        // The run log id is base + 40, the same as the run's ctxId @40.
        for (DynamicObject row : Store.loadOne("msplan_runlog", base + 40).getDynamicObjectCollection("entryentity")) {
            rows.add(row.getString("entrystepseq") + " " + row.getString("entrydetailmsg"));
        }
        return rows;
    }

    private static DynamicObject order(int base, int n) {
        return Store.loadOne("mps_orderpoolmodel", base + n);
    }

    @Test
    void inventoryAllocationTakesUnallocatedOrdersAndCopiesLogRows() throws Exception {
        assertTrue(run(50000, "OrderPoolInventoryAllocateStep", s -> s));
        List<String> rows = rows(50000);
        // Only 2 orders are handled because O3 already carries invallocate Y.
        assertEquals("1 库存分配完成，共处理2条订单履约单。", rows.get(0));
        // Rows copied from the allocation log are numbered under step 1 as 1-1 and 1-2.
        assertEquals(List.of("1-1", "1-2"), List.of(rows.get(1).split(" ")[0], rows.get(2).split(" ")[0]));
    }

    @Test
    void inventoryAllocationWithoutPlanIsSkipped() throws Exception {
        // Without invallocplan the step logs a single skip row and leaves order 11's invallocate
        // null.
        assertTrue(run(51000, "OrderPoolInventoryAllocateStep", s -> s.replace("\"invallocplan\": @20, ", "")));
        assertEquals(List.of("1 未设置库存分配方案，当前步骤跳过执行。"), rows(51000));
        assertEquals(null, order(51000, 11).getString("invallocate"));
    }

    @Test
    void subStepsGoBetweenTheirStepAndTheNextAndAreUpdatedInPlace() throws Exception {
        // No step runs here. The run log is stored with a needrunsteps_tag that limits work to
        // order @11 and with existing rows 1, 2 and 3 for the step to slot into.
        run(52000, null, s -> s.replace("\"plangram\": @30}", "\"plangram\": @30, \"needrunsteps_tag\": \"{\\\"_bizIds\\\":[@11]}\","
                + " \"entryentity\": [{\"entrystepseq\": \"1\"}, {\"entrystepseq\": \"2\"}, {\"entrystepseq\": \"3\"}]}"));
        ExecutionEnv env = new ExecutionEnv(52040, "msplan_runlog");
        new OrderPoolInventoryAllocateStep().doWork(env, 2);
        // The second call must not add rows: the expected sequence holds only one 2-1 and one 2-2,
        // placed before row 3.
        new OrderPoolInventoryAllocateStep().doWork(env, 2);
        List<String> seqs = new ArrayList<>();
        for (String row : rows(52000)) {
            seqs.add(row.split(" ")[0]);
        }
        assertEquals(List.of("1", "2", "2-1", "2-2", "3"), seqs);
        // Row 2-1 reports one order requested and one found, matching the single id in the tag.
        assertTrue(rows(52000).get(2).endsWith("请求1条，找到1条"));
    }

    @Test
    void materialSupplyCopiesAssessmentRows() throws Exception {
        assertTrue(run(53000, "OrderPoolMaterialSupplyStep", s -> s));
        List<String> rows = rows(53000);
        assertEquals("1 物料供需计算完成。", rows.get(0));
        assertEquals(List.of("1-1", "1-2"), List.of(rows.get(1).split(" ")[0], rows.get(2).split(" ")[0]));
    }

    @Test
    void materialSupplyFailsWithTheServiceErrorWhenTheSchemeIsMissing() throws Exception {
        // Scheme @99 is not among the records, so the run fails, and the message names the shifted
        // id 54099.
        assertFalse(run(54000, "OrderPoolMaterialSupplyStep", s -> s.replace("\"materialassplan\": @22", "\"materialassplan\": @99")));
        assertEquals(List.of("1 物料供需计算启动失败：物料评估方案不存在：54099"), rows(54000));
    }

    @Test
    void produceAllocationSetsTheSupplyOrgOfTheLowestRuleLevel() throws Exception {
        assertTrue(run(55000, "OrderPoolProduceAllocateStep", s -> s));
        // Three orders are handled and two get a supply organisation; O3 has no lot to match.
        assertEquals(List.of("1 生产分配完成，共处理3条订单，分配成功2条。"), rows(55000));
        // O1's lot L1 matches both a level-2 rule (org @3) and a level-1 rule (org @2), and the
        // level-1 org 55002 is chosen.
        assertEquals(55002L, order(55000, 11).getLong("supplyorg_id"));
        assertEquals(55003L, order(55000, 12).getLong("supplyorg_id"));
        assertEquals(0L, order(55000, 13).getLong("supplyorg_id"));
        // The allocation record is found by runnumber equal to the run log id 55040.
        List<Object> ids = Store.ids("mps_supporgalloc", new QFilter[]{new QFilter("runnumber", "=", 55040L)});
        assertEquals(1, ids.size());
        List<String> allocated = new ArrayList<>();
        for (DynamicObject e : Store.loadOne("mps_supporgalloc", ids.get(0)).getDynamicObjectCollection("mps_supporgalloc_e")) {
            allocated.add(e.getString("orderno") + ">" + e.getLong("supplyorg_id"));
        }
        // The record's entries list O2 before O1, and O3 is absent.
        assertEquals(List.of("O2>55003", "O1>55002"), allocated);
    }

    @Test
    void produceAllocationFailsWhenTheOrdersCannotBeSaved() throws Exception {
        // the store refuses supply organisation A on an order, as a validation rule would
        Store.type("mps_orderpoolmodel");
        // COALESCE lets orders with no supply org pass, so only the save of O1 with org 57002,
        // from rule L1 level 1, is refused.
        Store.execute("ALTER TABLE t_mps_orderpoolmodel ADD CONSTRAINT c_supplyorg_57002 CHECK (COALESCE(fsupplyorgid, 0) <> 57002)", List.of());
        assertFalse(run(57000, "OrderPoolProduceAllocateStep", s -> s));
        // The failing row's text is passed as the assertion message so it shows on failure.
        assertTrue(rows(57000).get(0).startsWith("1 FAILED: 订单履约单保存失败"), rows(57000).get(0));
    }

    @Test
    void schedulingCountsOrdersAndCopiesCalculationLogRows() throws Exception {
        // O1 and O2 are given supply orgs @2 and @3, and O3 none.
        assertTrue(run(56000, "OrderPoolScheduleStep", s -> s.replace("\"lot\": \"L1\",", "\"lot\": \"L1\", \"supplyorg\": @2,")
                .replace("\"lot\": \"L2\",", "\"lot\": \"L2\", \"supplyorg\": @3,")
                // an earlier run left five sub-step rows
                .replace("\"plangram\": @30}", "\"plangram\": @30, \"entryentity\": [{\"entrystepseq\": \"1\"}, {\"entrystepseq\": \"1-0\"},"
                        + " {\"entrystepseq\": \"1-1\"}, {\"entrystepseq\": \"1-2\"}, {\"entrystepseq\": \"1-3\"}, {\"entrystepseq\": \"1-4\"}]}")));
        List<String> rows = rows(56000);
        // The summary counts 2 scheduled orders and 1 unscheduled one.
        assertEquals("1 排产计划执行完成，排产2条，未排1条，适应度=0.67", rows.get(0));
        // The stale rows 1-0 to 1-4 are replaced: only three new sub-rows follow row 1, for four
        // rows in all.
        assertEquals(List.of("1-0", "1-1", "1-2"), List.of(rows.get(1).trim().split(" ")[0], rows.get(2).split(" ")[0], rows.get(3).split(" ")[0]));
        assertEquals(4, rows.size());
    }
}
