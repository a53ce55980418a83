/*
 * Order-pool stage "DataChecker": checks that each order holds the data the pool needs to plan it
 * (order number, order line and requesting organisation), writes the product check fields
 * (checked flag, result "A" passed / "B" failed, the missing data as abnormal info, the check
 * detail) and saves the orders.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataChecker implements OrderManager.OrderHandler<DynamicObject> {

    @Override
    public List<DynamicObject> handle(List<DynamicObject> orders, DynamicObject runPlan) {
        String[][] items = {
                {"orderno", ResManager.loadKDString("订单号", "DataChecker_0", "mmc-mps-mservice")},
                {"orderseq", ResManager.loadKDString("订单行号", "DataChecker_1", "mmc-mps-mservice")},
                {"reqorg", ResManager.loadKDString("需求组织", "DataChecker_2", "mmc-mps-mservice")}};
        for (DynamicObject order : orders) {
            OrderChecker.writeResult(order, "product", OrderChecker.missing(order, items), null);
        }
        SaveServiceHelper.update(orders.toArray(new DynamicObject[0]));
        return orders;
    }
}
