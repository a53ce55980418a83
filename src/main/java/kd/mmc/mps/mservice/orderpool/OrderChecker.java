/*
 * Order-pool stage "OrderChecker": checks that each order can be told apart in the pool: it needs
 * an order number, and no other order checked with it may have the same order number and line.
 * Writes the order check fields (checked flag, result "A" passed / "B" failed, what failed as
 * abnormal info, the check detail) and saves the orders.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderChecker implements OrderManager.OrderHandler<DynamicObject> {

    @Override
    public List<DynamicObject> handle(List<DynamicObject> orders, DynamicObject runPlan) {
        String[][] items = {{"orderno", ResManager.loadKDString("订单号", "OrderChecker_0", "mmc-mps-mservice")}};
        Map<String, Integer> keyCount = new HashMap<>();
        for (DynamicObject order : orders) {
            keyCount.merge(order.getString("orderno") + "#" + order.getString("orderseq"), 1, Integer::sum);
        }
        for (DynamicObject order : orders) {
            List<String> missing = missing(order, items);
            String duplicate = missing.isEmpty() && keyCount.get(order.getString("orderno") + "#" + order.getString("orderseq")) > 1
                    ? String.format(ResManager.loadKDString("订单号%1$s行号%2$s重复。", "OrderChecker_1", "mmc-mps-mservice"),
                            order.getString("orderno"), order.getString("orderseq")) : null;
            writeResult(order, "order", missing, duplicate);
        }
        SaveServiceHelper.update(orders.toArray(new DynamicObject[0]));
        return orders;
    }

    /** 缺少的检查项名称：items 为 {字段, 名称} */
    static List<String> missing(DynamicObject order, String[][] items) {
        List<String> missing = new ArrayList<>();
        for (String[] item : items) {
            Object value = order.get(item[0]);
            if (value == null || value.toString().trim().isEmpty()) {
                missing.add(item[1]);
            }
        }
        return missing;
    }

    /** 写检查结果：prefix 为 product（数据检查）或 order（订单检查） */
    static void writeResult(DynamicObject order, String prefix, List<String> missing, String otherError) {
        String error = missing.isEmpty() ? otherError
                : String.format(ResManager.loadKDString("缺少%s。", "OrderChecker_2", "mmc-mps-mservice"), String.join("、", missing));
        order.set(prefix + "resourcecheck", true);
        order.set(prefix + "checkresult", error == null ? "A" : "B");
        order.set(prefix + "abnormalinfo", error == null ? "" : error);
        order.set(prefix + "checkdetail", error == null ? ResManager.loadKDString("检查通过。", "OrderChecker_3", "mmc-mps-mservice") : error);
    }
}
