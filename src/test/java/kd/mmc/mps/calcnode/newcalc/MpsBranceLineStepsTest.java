package kd.mmc.mps.calcnode.newcalc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RunStart;
import kd.bos.host.Store;
import kd.mmc.mps.common.consts.MpsPlanExcepetion;

/** The line split (unscheduled orders split across production lines) on the run file examples/linesplit.json. */
class MpsBranceLineStepsTest {

    private static final Set<String> IDS = Set.of("id", "ctxid", "createorg", "requirepriomodel", "proplansch", "workcalendar",
            "shiftwork", "prolinenum", "pronum", "baseunit", "productorg", "materiel", "prochangerules", "prepronum", "afterpronum",
            "paramid", "initmaterial");

    /** The example run file with every id moved by k, so that runs of one JVM keep apart. */
    private static JSONObject example(long k) throws Exception {
        JSONObject run = JSON.parseObject(new String(Files.readAllBytes(Paths.get("examples", "linesplit.json")), "UTF-8"));
        move(run.getJSONObject("records"), k);
        long ctxId = run.getLongValue("ctxId") + k;
        run.put("ctxId", ctxId);
        run.getJSONArray("models").getJSONObject(0).put("id", 6250 + k);
        run.put("redis", JSON.parseObject("{\"mpsnewcalc" + ctxId + "_ids\": \"" + (6902 + k) + "," + (6901 + k) + "," + (6900 + k) + "\"}"));
        return run;
    }

    private static void move(Object node, long k) {
        if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(o -> move(o, k));
        } else if (node instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) node).entrySet()) {
                if (IDS.contains(e.getKey()) && e.getValue() instanceof Number) {
                    e.setValue(((Number) e.getValue()).longValue() + k);
                } else {
                    move(e.getValue(), k);
                }
            }
        }
    }

    private static JSONObject record(JSONObject run, String entity, int i) {
        return run.getJSONObject("records").getJSONArray(entity).getJSONObject(i);
    }

    /** Runs the file; gives per order "line:qty" of its entries (line as offset from L1 = 6700) and per line remaining capacity. */
    private static List<String> split(JSONObject run, long k, long... orders) throws Exception {
        assertTrue(RunStart.run(run));
        List<String> result = new ArrayList<>();
        for (long id : orders) {
            DynamicObject order = Store.loadOne("mps_unscheduledorders", id + k);
            StringBuilder s = new StringBuilder();
            for (DynamicObject e : order.getDynamicObjectCollection("entryentity")) {
                long line = e.getLong("calcline_id");
                s.append(line == 0 ? "-" : "L" + (line - k - 6699)).append(':').append(e.getBigDecimal("assaginedqty").intValue()).append(' ');
            }
            s.append('|');
            for (DynamicObject d : order.getDynamicObjectCollection("detailentity")) {
                long line = d.getLong("detailline_id");
                s.append(' ').append(line == 0 ? "-" : "L" + (line - k - 6699)).append('=').append(d.getBigDecimal("detailqty").intValue());
            }
            result.add(s.toString());
        }
        return result;
    }

    @Test
    void splitsByPriorityAndCapacityAndLaterRunsChargeTheAssignedLines() throws Exception {
        long k = 50000;
        // Earliest demand first: 500 × 120 s whole on L1 (5 work days × 8 h), then 700 more fill L1 and
        // 800 go to L2 (no calendar: 7 days × 8 h) as 8 batches of 1 h; the spoke has no line.
        assertEquals(List.of("L1:500 | L1=84000", "L1:700 L2:800 | L1=0 L2=172800", "-:50 | -=0"),
                split(example(k), k, 6900, 6901, 6902));
        assertEquals(MpsPlanExcepetion.noMatToProduction(),
                Store.loadOne("mps_unscheduledorders", 6902 + k).getDynamicObjectCollection("entryentity").get(0).getString("message"));
        // A later run of one more order: the assigned 1200 units fill L1, the 800 take 8 h of L2.
        JSONObject later = example(k);
        JSONObject order = record(later, "mps_unscheduledorders", 1).fluentPut("id", 6903 + k);
        order.put("entryentity", JSON.parseArray("[{\"unscheduledqty\": 100}]"));
        later.put("records", JSON.parseObject("{\"mps_unscheduledorders\": [" + order + "]}"));
        later.put("redis", JSON.parseObject("{\"mpsnewcalc" + (6001 + k) + "_ids\": \"" + (6903 + k) + "\"}"));
        assertEquals(List.of("L2:100 | L1=0 L2=169200"), split(later, k, 6903));
    }

    /** The example with L1 of capacity type C, 100 a day, working 10 h on the days given as {date, day type}. */
    private static JSONObject typeC(long k, String[][] days) throws Exception {
        JSONObject run = example(k);
        JSONObject rule = record(run, "mps_prolineruledef", 0);
        rule.put("capacitytype", "C");
        rule.getJSONArray("m_entryentity").getJSONObject(0).fluentPut("dayoutput", 100).remove("timeunit");
        JSONArray calendar = new JSONArray();
        for (String[] d : days) {
            calendar.add(JSON.parseObject("{\"paramid\": " + (6250 + k) + ", \"prolinenum\": " + (6700 + k) + ", \"caldate\": \"" + d[0]
                    + "\", \"daytype\": \"" + d[1] + "\", \"entryentity\": [{\"begintime\": 28800, \"endtime\": 68400, \"capacity\": 10}]}"));
        }
        run.getJSONObject("records").put("mps_prodctcalandcapacity", calendar);
        return run;
    }

    @Test
    void dailyCapacityRecordsAndTypeC() throws Exception {
        long k = 10000;
        // L1 works 10 h on two days of the window (a rest day and a day outside it do not count).
        JSONObject run = typeC(k, new String[][]{{"2026-01-05", "1"}, {"2026-01-06", "2"}, {"2026-01-08", "1"}, {"2026-01-12", "1"}});
        run.put("redis", JSON.parseObject("{\"mpsnewcalc" + (6001 + k) + "_ids\": \"" + (6900 + k) + "\"}"));
        // 72000 s for 2 days × 100 units a day: 360 s a unit, 500 units take 180000 s; 200 fit, 300 go to L2.
        assertEquals(List.of("L1:200 L2:300 | L1=0 L2=190800"), split(run, k, 6900));

        // Seven work days (plan days 6): 252000 s for 700 units, and what is left per work day no longer divides by 7.
        String[][] week = new String[7][];
        for (int d = 0; d < 7; d++) {
            week[d] = new String[]{"2026-01-" + String.format("%02d", 5 + d), "1"};
        }
        for (boolean earlier : new boolean[]{false, true}) {
            k = earlier ? 12000 : 11000;
            run = typeC(k, week);
            run.put("redis", JSON.parseObject("{\"mpsnewcalc" + (6001 + k) + "_ids\": \"" + (6901 + k) + "," + (6900 + k) + "\"}"));
            if (earlier) {
                // 100 units of the frame already on L1 take 100 × 252000 ÷ (100 × 7) = 36000 s before the split.
                JSONObject order = JSON.parseObject(record(run, "mps_unscheduledorders", 0).toJSONString()).fluentPut("id", 6903 + k);
                order.put("entryentity", JSON.parseArray("[{\"calcline\": " + (6700 + k) + ", \"unscheduledqty\": 100, \"assaginedqty\": 100}]"));
                run.getJSONObject("records").getJSONArray("mps_unscheduledorders").add(order);
            }
            // The time a unit takes comes from what is left: 500 of 700 units leave 2/7 of 252000 or of 216000 s.
            assertEquals(List.of("L1:500 | L1=" + (earlier ? 61714 : 72000), "L1:700 L2:800 | L1=0 L2=172800"), split(run, k, 6900, 6901));
        }
    }

    @Test
    void bulkProductionReusesTheSurplusOfWholeBatchesOfAGroup() throws Exception {
        long k = 20000;
        JSONObject run = example(k);
        record(run, "mps_proplanparamset", 0).put("isusebatchpro", true);
        record(run, "mps_prolineruledef", 0).getJSONArray("m_entryentity").getJSONObject(0).put("pronum", 6501 + k);
        // L2 makes the frame's group in batches; a group of none of the run's materials comes first.
        JSONArray l2 = record(run, "mps_prolineruledef", 1).getJSONArray("m_entryentity");
        l2.add(0, JSON.parseObject(l2.getJSONObject(0).toJSONString()).fluentPut("pronum", 6631 + k));
        l2.forEach(e -> ((JSONObject) e).put("protype", "bd_materialgroup"));
        l2.getJSONObject(1).put("pronum", 6630 + k);
        run.getJSONObject("records").fluentPut("bd_materialgroup", JSON.parseArray("[{\"id\": " + (6630 + k) + "}, {\"id\": " + (6631 + k) + "}]"))
                .put("bd_materialgroupdetail", JSON.parseArray("[{\"id\": " + (6632 + k) + ", \"group\": " + (6630 + k) + ", \"material\": " + (6500 + k) + "}]"));
        record(run, "mps_unscheduledorders", 0).put("orderqty", 250);
        record(run, "mps_unscheduledorders", 0).getJSONArray("entryentity").getJSONObject(0).put("unscheduledqty", 250);
        record(run, "mps_unscheduledorders", 1).getJSONArray("entryentity").getJSONObject(0).put("unscheduledqty", 30);
        // 250 on L2 take 3 batches (10800 s) and leave 50; the next 30 come from those 50 at no time.
        List<String> orders = split(run, k, 6900, 6901);
        assertEquals("L2:250 | L2=190800", orders.get(0));
        assertEquals("L2:30 | -=30 L2=190800", orders.get(1));
    }

    @Test
    void changeoverLossIsChargedUnlessIgnored() throws Exception {
        for (boolean ignore : new boolean[]{false, true}) {
            long k = ignore ? 40000 : 30000;
            JSONObject run = example(k);
            record(run, "mps_proplanparamset", 0).put("isignorechangeloss", ignore);
            run.getJSONObject("records").put("mps_exchangerule", JSON.parseArray("[{\"id\": " + (6620 + k) + ", \"entryentity\": ["
                    + "{\"preprotype\": \"bd_material\", \"prepronum\": " + (6501 + k) + ", \"afterprotype\": \"F\", \"changeloss\": 9, \"timeunit\": \"A\"},"
                    + "{\"preprotype\": \"bd_material\", \"prepronum\": " + (6500 + k) + ", \"afterprotype\": \"bd_material\", \"afterpronum\": "
                    + (6501 + k) + ", \"changeloss\": 30, \"timeunit\": \"B\"}]}]"));
            JSONObject rule = record(run, "mps_prolineruledef", 0);
            rule.put("prochangerules", 6620 + k);
            rule.getJSONArray("m_entryentity").add(JSON.parseObject("{\"protype\": \"bd_material\", \"pronum\": " + (6501 + k)
                    + ", \"prolineprio\": 1, \"beat\": 1, \"beattime\": 60, \"baseunit\": " + (6400 + k) + "}"));
            record(run, "mps_unscheduledorders", 1).put("materiel", 6501 + k);
            record(run, "mps_unscheduledorders", 1).getJSONArray("entryentity").getJSONObject(0).put("unscheduledqty", 100);
            // Frame then spoke on L1: 60000 s, then 100 × 60 s plus 30 min for the change frame -> spoke.
            assertEquals(List.of("L1:500 | L1=84000", "L1:100 | L1=" + (ignore ? 78000 : 76200)), split(run, k, 6900, 6901));
        }
    }
}
