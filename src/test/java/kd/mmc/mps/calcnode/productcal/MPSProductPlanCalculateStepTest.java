/*
 * Runs examples/schedule.json through RunStart and checks the schedule plans of calc number 6001.
 * Every plan with a quantity must fall between 01-06 and 01-11, start inside 08:00-16:00 on the
 * shift entry of system 6600, and on L2 stay clear of the lock. Capacity-shortage rows add the
 * remaining quantity taken from their message. The quantities summed per source entry must equal
 * the assigned quantity of the split entries of orders 6900-6902.
 */
package kd.mmc.mps.calcnode.productcal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.RunStart;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The line split run of examples/schedule.json followed by the scheduling step: line L1 (6700) works
 * Monday to Friday 08:00-16:00, L2 (6701) every day with a locked plan on 01-06 09:00-11:00; plan
 * window 01-05 to 01-11 with one locked day.
 */
class MPSProductPlanCalculateStepTest {
    /**
     * Milliseconds in one hour.
     */
    private static final long HOUR = 3600000L;

    @Test
    void schedulesTheSplitOrders() throws Exception {
        assertTrue(RunStart.run(JSON.parseObject(Files.readString(Paths.get("examples/schedule.json")))));
        // The single shift entry of system 6600; each plan must carry this id.
        long shift = QueryServiceHelper.query("mps_shiftsystem", "entryentity.id sid", new QFilter[]{new QFilter("id", "=", 6600L)}).get(0).getLong("sid");
        // 01-05 is the locked day, so plans may start on 01-06.
        Date first = (Date) Store.convert("2026-01-06", Date.class);
        Date lockStart = (Date) Store.convert("2026-01-06 09:00:00", Date.class);
        Map<Long, BigDecimal> done = new HashMap<>();
        boolean shortage = false;
        for (DynamicObject plan : QueryServiceHelper.query("mps_schedulplan_s", "billno,scheduleline,scheduledate,shitfclass,starttime,endtime,"
                + "scheduleqty,msg,sourceorderentryid", new QFilter[]{new QFilter("calcno", "=", "6001")})) {
            BigDecimal qty = plan.getBigDecimal("scheduleqty");
            String msg = plan.getString("msg");
            if (qty.signum() > 0) {
                Date day = plan.getDate("scheduledate");
                long start = plan.getDate("starttime").getTime();
                assertFalse(plan.getString("billno").isEmpty());
                assertTrue(!day.before(first) && day.before((Date) Store.convert("2026-01-11", Date.class)), day.toString());
                assertEquals(shift, plan.getLong("shitfclass"));
                // The start must fall 8 to 16 hours after the plan day's midnight, i.e. 08:00 up
                // to 16:00.
                assertTrue(start >= day.getTime() + 8 * HOUR && start < day.getTime() + 16 * HOUR);
                if (plan.getLong("scheduleline") == 6701L) {
                    assertTrue(plan.getDate("endtime").getTime() <= lockStart.getTime() || start >= lockStart.getTime() + 2 * HOUR);
                }
            } else if (msg != null && msg.startsWith("产能不足,剩余待排产数量“")) {
                // The remaining quantity is the text between the curly quotes of the shortage
                // message.
                qty = new BigDecimal(msg.substring(msg.indexOf('“') + 1, msg.indexOf('”')));
                shortage = true;
            }
            // Plan and shortage quantities are summed per source order entry.
            done.merge(plan.getLong("sourceorderentryid"), qty, BigDecimal::add);
        }
        assertTrue(shortage);
        int entries = 0;
        for (DynamicObject entry : QueryServiceHelper.query("mps_unscheduledorders", "entryentity.id eid,entryentity.assaginedqty qty",
                new QFilter[]{new QFilter("id", "in", List.of(6900L, 6901L, 6902L)), new QFilter("entryentity.calcline", "!=", 0L)})) {
            assertEquals(0, entry.getBigDecimal("qty").compareTo(done.get(entry.getLong("eid"))));
            entries++;
        }
        assertEquals(3, entries);
    }
}
