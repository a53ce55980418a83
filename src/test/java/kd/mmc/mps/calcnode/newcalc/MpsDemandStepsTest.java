/*
 * Checks the demand-fetch step and the demand-save run against JSON run definitions under
 * examples. prepare loads a run's records only, then initialises the scheme model and the resource
 * data model on a new ExecutionEnv, so a single step can be driven with doWork and its demand rows
 * inspected. run instead executes the whole definition through RunStart. It compares the run log's
 * entry messages in order with the expected ones and collects the unscheduled orders of that ctxId
 * keyed by source bill id.
 */
package kd.mmc.mps.calcnode.newcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.host.RunStart;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.calcnode.model.MpsPlanResourceDataModel;
import kd.mmc.mps.common.consts.MpsPlanExcepetion;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/** Fetching demand and saving it as unscheduled orders on the run files examples/demand*.json. */
class MpsDemandStepsTest {

    private static JSONObject runFile(String name) throws Exception {
        // Reads the whole run definition as UTF-8, relative to the working directory.
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", name)), "UTF-8"));
    }

    /** Stores the run file's records and initialises its models for a run of another ctx id, without steps. */
    private static ExecutionEnv prepare(String name, long ctxId) throws Exception {
        JSONObject run = runFile(name);
        // With steps and print gone, RunStart has only records to store, and the caller runs the
        // steps itself on the returned env.
        run.remove("steps");
        run.remove("print");
        RunStart.run(run);
        ExecutionEnv env = new ExecutionEnv(ctxId, null);
        // The scheme id is taken from the first element of the definition's models array.
        new MpsPlanSchemeModel(run.getJSONArray("models").getJSONObject(0).getLongValue("id")).init(env);
        new MpsPlanResourceDataModel().init(env);
        return env;
    }

    /** Runs a run file; gives its orders by source bill id and checks what each step logged. */
    private static Map<Long, DynamicObject> run(String name, String... stepMessages) throws Exception {
        JSONObject run = runFile(name);
        assertTrue(RunStart.run(run));
        long ctxId = run.getLongValue("ctxId");
        // The run log's id is the ctxId, and its entry rows follow the steps in order, so
        // stepMessages[i] is matched with row i; rows beyond the given messages are not checked.
        DynamicObject log = Store.loadOne("msplan_runlog", ctxId);
        for (int i = 0; i < stepMessages.length; i++) {
            assertEquals(stepMessages[i], log.getDynamicObjectCollection("entryentity").get(i).getString("entrydetailmsg"));
        }
        // TreeMap keeps source bill ids ascending, so keySet().toString() is stable, e.g. "[801,
        // 804]"; a repeated sourcebillid would keep only the last order.
        Map<Long, DynamicObject> orders = new TreeMap<>();
        for (DynamicObject o : BusinessDataServiceHelper.load("mps_unscheduledorders", "", new QFilter[]{new QFilter("ctxid", "=", ctxId)})) {
            orders.put(o.getLong("sourcebillid"), o);
        }
        return orders;
    }

    @Test
    void fetchesTheSchemeOrgsDemandWithBaseUnits() throws Exception {
        ExecutionEnv env = prepare("demand.json", 9101);
        // doWork returns the step's log message; here it reports 3 fetched rows.
        assertEquals("获取数据行：3。", new MpsPlanGetDemandDataStep().doWork(env, 1));
        Map<Long, String> rows = new TreeMap<>();
        for (Row row : env.getService(MpsPlanResourceDataModel.class).getDemandData(false)) {
            // Each row becomes "materiel/qty/sourceunit/baseunit"; intValue drops any fraction of
            // the quantity.
            rows.put(row.getLong("sourcebillid"), row.getLong("materiel") + "/" + row.getBigDecimal("orderqty").intValue()
                    + "/" + row.getLong("sourceunit") + "/" + row.getLong("baseunit"));
        }
        // Bill 801 keeps source unit 402 beside base unit 401, and bill 802 is fetched even though
        // its quantity is 0.
        assertEquals("{801=501/10/402/401, 802=502/0/401/401, 804=502/20/401/401}", rows.toString());
    }

    @Test
    void fetchesOnlyTheRunLogsDemandWhenOneIsCached() throws Exception {
        ExecutionEnv env = prepare("demand.json", 9104);
        // The key is ctxId + "_runlognumber". Three rows under CL-01 and none under CL-02 show
        // that the fetch is narrowed to the cached run log number.
        AppCache.get("mps").put("9104_runlognumber", "CL-01");
        assertEquals("获取数据行：3。", new MpsPlanGetDemandDataStep().doWork(env, 1));
        AppCache.get("mps").put("9104_runlognumber", "CL-02");
        assertEquals("获取数据行：0。", new MpsPlanGetDemandDataStep().doWork(env, 1));
    }

    @Test
    void savesNewDemandAsUnscheduledOrders() throws Exception {
        // Expected rows: step 1 fetched 3; step 2 inserted 2 and updated 0.
        Map<Long, DynamicObject> orders = run("demand.json", "获取数据行：3。", "插入数据行：2;更新数据行：0。");
        // The save step's row also records its processed count, 2, in entryprocessdata.
        assertEquals(2, Store.loadOne("msplan_runlog", 9001L).getDynamicObjectCollection("entryentity").get(1).getInt("entryprocessdata"));
        // Of the three fetched bills, 802 (quantity 0) gets no order.
        assertEquals("[801, 804]", orders.keySet().toString());
        for (DynamicObject o : orders.values()) {
            // Each new order has billstatus A, schedustatus A, a mergekey of its material id
            // followed by "_0_0", and exactly one entry.
            assertEquals("A/A/" + o.getLong("materiel_id") + "_0_0/1", o.getString("billstatus") + "/" + o.getString("schedustatus")
                    + "/" + o.getString("mergekey") + "/" + o.getDynamicObjectCollection("entryentity").size());
            // The single entry's unscheduled quantity equals the header order quantity, compared
            // with compareTo so that scale is ignored.
            assertEquals(0, o.getBigDecimal("orderqty").compareTo(o.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("unscheduledqty")));
        }
        assertEquals(0, new BigDecimal("20").compareTo(orders.get(804L).getBigDecimal("orderqty")));
    }

    @Test
    void updatesMatchedOrdersAndTellsWhatChanged() throws Exception {
        // demand-update.json matches existing orders, so nothing is inserted and two are updated.
        Map<Long, DynamicObject> orders = run("demand-update.json", "获取数据行：3。", "插入数据行：0;更新数据行：2。");
        assertEquals("[811, 814]", orders.keySet().toString());
        // Order 811's quantity changed to 15, so its exception message is the quantity-change text
        // followed by "\n\r"; order 814 is left with an empty message.
        assertEquals(MpsPlanExcepetion.orderQtyChange() + "\n\r", orders.get(811L).getString("exceptionmessage"));
        assertEquals(0, new BigDecimal("15").compareTo(orders.get(811L).getBigDecimal("orderqty")));
        assertEquals("", orders.get(814L).getString("exceptionmessage"));
    }
}
