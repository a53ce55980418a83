// Stand-in for the remote scheduling service (mmc/pfcs SchedulingApiService): schedules the
// order-pool orders of the requested product organisations that have a supply organisation, by
// priority, one after another against the daily quantity of a stored scheduling plan
// (pfcs_schedulplan), and writes the calculation log (pfcs_calculate_log) named by the calNum.
package kd.bos.host.remote;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SchedulingApiService {
    private static final long DAY_MS = 24L * 3600 * 1000;

    public Map<String, Object> schedule(Map<String, Object> request) {
        Map<String, Object> response = new HashMap<>();
        Long planId = (Long) request.get("planSchemeId");
        DynamicObject plan = Store.loadOne("pfcs_schedulplan", planId);
        if (plan == null) {
            response.put("success", false);
            response.put("message", "排产方案不存在：" + planId);
            return response;
        }
        Date start = (Date) request.get("startDate");
        int planDays = ((Number) request.get("planDays")).intValue();
        BigDecimal daily = plan.getBigDecimal("dailyqty");
        DynamicObject[] orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", "",
                new QFilter[]{new QFilter("org.id", "in", request.get("productOrgs"))});
        Arrays.sort(orders, Comparator.comparingInt((DynamicObject o) -> -o.getInt("priority")).thenComparingLong(o -> o.getLong("id")));
        List<Map<String, Object>> scheduled = new ArrayList<>();
        List<Map<String, Object>> unscheduled = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        BigDecimal load = BigDecimal.ZERO;
        for (DynamicObject order : orders) {
            Map<String, Object> item = new HashMap<>();
            item.put("orderId", order.getPkValue());
            item.put("orderno", order.getString("orderno"));
            if (order.getLong("supplyorg_id") == 0L) {
                item.put("reason", "未分配供应组织");
                unscheduled.add(item);
                continue;
            }
            BigDecimal next = load.add(order.getBigDecimal("orderqty"));
            int day = daily.signum() > 0 ? next.divide(daily, 0, RoundingMode.CEILING).max(BigDecimal.ONE).intValue() : 1;
            if (day > planDays) {
                item.put("reason", "超出排产天数");
                unscheduled.add(item);
                continue;
            }
            load = next;
            Date end = new Date(start.getTime() + day * DAY_MS);
            item.put("supplyorg", order.getLong("supplyorg_id"));
            item.put("endDate", end);
            scheduled.add(item);
            order.set("expectsbmtdate", end);
            changed.add(order);
        }
        if (Boolean.TRUE.equals(request.get("saveResult"))) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pfcs_calculate_log");
        String calNum = CodeRuleServiceHelper.getNumber("pfcs_calculate_log", log, null);
        log.set("number", calNum);
        logRow(log, "读取订单：" + orders.length + "条", "A");
        logRow(log, "排产计算：排产" + scheduled.size() + "条，未排" + unscheduled.size() + "条", unscheduled.isEmpty() ? "A" : "C");
        logRow(log, Boolean.TRUE.equals(request.get("saveResult")) ? "保存排产结果" : "不保存排产结果", "A");
        SaveServiceHelper.save(new DynamicObject[]{log});
        response.put("success", true);
        response.put("schedulingResults", scheduled);
        response.put("unScheduledOrders", unscheduled);
        response.put("fitness", orders.length == 0 ? BigDecimal.ONE
                : new BigDecimal(scheduled.size()).divide(new BigDecimal(orders.length), 2, RoundingMode.HALF_UP));
        response.put("scoreDesc", "排产" + scheduled.size() + "/" + orders.length + "，方案" + plan.getString("number"));
        response.put("calNums", List.of(Map.of("calNum", calNum)));
        return response;
    }

    private static void logRow(DynamicObject log, String name, String status) {
        DynamicObject row = log.getDynamicObjectCollection("treeentryentity").addNew();
        row.set("entry_stepname", name);
        row.set("entry_calculatestatus", status);
    }
}
