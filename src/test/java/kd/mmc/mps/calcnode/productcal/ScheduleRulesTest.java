package kd.mmc.mps.calcnode.productcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.host.RunStart;
import kd.mmc.mps.calcnode.model.MpsProLineRuleModel;
import kd.mmc.mps.calcnode.model.MpsUnscheduModel;
import kd.mmc.mps.calcnode.newcalc.MpsBranceLineSaveStep;
import kd.mmc.mps.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.mps.calcnode.productcal.model.SchedulePlanSaveModel;
import kd.mmc.mps.calcnode.productcal.model.ScheduleResult;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Scheduling rules on the lines of schedulerules.json (two shifts 08-12 and 13-17, one batch of 10
 * per hour, schedule dates 12-02 to 12-04 after one locked day): each test schedules its own orders
 * as if the split had put them on its line.
 */
class ScheduleRulesTest {

    @BeforeAll
    static void store() throws Exception {
        RunStart.run(JSON.parseObject(Files.readString(Paths.get("src/test/resources/schedulerules.json"))));
    }

    /** Writes split rows {order id, line id, qty} back as the split's last step does, runs the step and returns all its results. */
    private static List<ScheduleResult> schedule(long ctxId, long[]... split) {
        ExecutionEnv env = new ExecutionEnv(ctxId, null);
        MpsPlanSchemeModel scheme = new MpsPlanSchemeModel(12250);
        scheme.init(env);
        new MpsProLineRuleModel(env).setMpsWorkingCalendarModel(scheme);
        MpsUnscheduModel unscheduModel = new MpsUnscheduModel();
        List<Object[]> rows = new ArrayList<>();
        List<String> entryIds = new ArrayList<>();
        for (long[] r : split) {
            // each order's one entry has the order id + 10
            rows.add(new Object[]{r[0], r[0] + 10, r[1], BigDecimal.valueOf(r[2]), BigDecimal.valueOf(r[2]), "", 1, ctxId});
            entryIds.add(String.valueOf(r[0] + 10));
        }
        unscheduModel.setSaveValue(rows);
        unscheduModel.setSaveDetailValue(new HashMap<>());
        unscheduModel.setEntityId(entryIds);
        env.putService(MpsUnscheduModel.class, unscheduModel);
        new MpsBranceLineSaveStep().doWork(env, 1);
        new MPSProductPlanCalculateStep().doWork(env, 2);
        return env.getService(SchedulePlanSaveModel.class).getSheduleResultList();
    }

    /** The allocations as "material day begin-end qty". */
    private static List<String> plans(List<ScheduleResult> results) {
        List<String> plans = new ArrayList<>();
        for (ScheduleResult r : results) {
            if (r.getOrder() != null && r.getScheduledQty().signum() > 0) {
                plans.add(String.format("%d %tm-%<td %<tH:%<tM-%tH:%<tM %s", r.getOrder().getMaterial(), r.getScheduleBeginDate(),
                        r.getScheduleEndDate(), r.getScheduledQty().stripTrailingZeros().toPlainString()));
            }
        }
        return plans;
    }

    private static boolean said(List<ScheduleResult> results, String text) {
        return results.stream().anyMatch(r -> r.getException() != null && r.getException().contains(text));
    }

    @Test
    void lockedPlanSplitsShift() {
        // locked plan 09:00-10:00 in the first shift
        assertEquals(List.of("12501 12-02 08:00-09:00 10", "12501 12-02 10:00-12:00 20", "12501 12-02 13:00-16:00 30"),
                plans(schedule(12091, new long[]{12001, 12601, 60})));
    }

    @Test
    void changeoverLimitPerDay() {
        List<ScheduleResult> results = schedule(12092, new long[]{12002, 12602, 10}, new long[]{12003, 12602, 10}, new long[]{12004, 12602, 10});
        assertEquals(List.of("12501 12-02 08:00-09:00 10", "12502 12-02 09:00-10:00 10", "12503 12-03 08:00-09:00 10"), plans(results));
        assertTrue(said(results, "换产次数超限"));
    }

    @Test
    void mutualExclusionPerDay() {
        List<ScheduleResult> results = schedule(12093, new long[]{12005, 12603, 10}, new long[]{12006, 12603, 10});
        assertEquals(List.of("12501 12-02 08:00-09:00 10", "12502 12-03 08:00-09:00 10"), plans(results));
        assertTrue(said(results, "互斥规则冲突"));
    }

    @Test
    void dayWithoutCalendar() {
        // the line's daily-capacity records cover 12-03 only
        List<ScheduleResult> results = schedule(12094, new long[]{12007, 12604, 10});
        assertEquals(List.of("12501 12-03 08:00-09:00 10"), plans(results));
        assertTrue(said(results, "无生产日历"));
    }
}
