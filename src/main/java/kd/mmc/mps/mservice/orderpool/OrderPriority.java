/*
 * Order-pool stage "OrderPriority": ranks the orders by the entry rows of a msplan_priority_model
 * (field `fieldflag`, `sorttype` "asc" or "desc"; an empty value ranks last either way; ties fall to
 * the order id), then writes `priority` so that a larger number ranks earlier (the first of n orders
 * gets n, the last 1) and saves the orders.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OrderPriority implements OrderManager.OrderHandler<Long> {

    @Override
    public List<DynamicObject> handle(List<DynamicObject> orders, Long priorityModelId) {
        DynamicObject model = BusinessDataServiceHelper.loadSingle(priorityModelId, "msplan_priority_model");
        Comparator<DynamicObject> order = (a, b) -> 0;
        for (DynamicObject row : model.getDynamicObjectCollection("entryentity")) {
            String field = row.getString("fieldflag");
            if (field != null && !field.isEmpty()) {
                Comparator<Comparable<Object>> direction = "desc".equalsIgnoreCase(row.getString("sorttype"))
                        ? Comparator.reverseOrder() : Comparator.naturalOrder();
                order = order.thenComparing(o -> value(o, field), Comparator.nullsLast(direction));
            }
        }
        List<DynamicObject> ranked = new ArrayList<>(orders);
        ranked.sort(order.thenComparing(o -> o.getLong("id")));
        for (int i = 0; i < ranked.size(); i++) {
            ranked.get(i).set("priority", ranked.size() - i);
        }
        SaveServiceHelper.update(ranked.toArray(new DynamicObject[0]));
        return ranked;
    }

    /** 排序值：引用取其ID，空值为 null */
    @SuppressWarnings("unchecked")
    private static Comparable<Object> value(DynamicObject order, String field) {
        Object v = order.get(field);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        return v == null || "".equals(v) ? null : (Comparable<Object>) v;
    }
}
