/*
 * The order pool's manager: holds the orders of one step and runs the stages the builder names on
 * them. A stage is named by the first argument of the builder's method, the simple name of a class
 * of this package implementing OrderHandler ("OrderReceiver", "DataChecker", "OrderChecker",
 * "OrderPriority"); each stage takes the orders held so far and gives the orders held after it.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public class OrderManager {

    private final List<DynamicObject> orders;

    private OrderManager(List<DynamicObject> orders) {
        this.orders = orders;
    }

    /**
     * 管理的订单
     */
    public List<DynamicObject> getOrders() {
        return orders;
    }

    /**
     * 订单池的处理环节
     */
    public interface OrderHandler<T> {
        List<DynamicObject> handle(List<DynamicObject> orders, T param);
    }

    public static class OrderManagerBuilder {

        private List<DynamicObject> orders = new ArrayList<>();

        public OrderManagerBuilder setOrders(List<DynamicObject> orders) {
            this.orders = new ArrayList<>(orders);
            return this;
        }

        /** 接收数据源的订单 */
        public OrderManagerBuilder receiveOrders(String name, Set<Long> dataSourceIds) {
            return run(name, dataSourceIds);
        }

        /** 数据检查 */
        public OrderManagerBuilder checkData(String name, DynamicObject runPlan) {
            return run(name, runPlan);
        }

        /** 订单检查 */
        public OrderManagerBuilder checkOrders(String name, DynamicObject runPlan) {
            return run(name, runPlan);
        }

        /** 按优先级模型计算优先级 */
        public OrderManagerBuilder calPriority(String name, Long priorityModelId) {
            return run(name, priorityModelId);
        }

        public OrderManager build() {
            return new OrderManager(orders);
        }

        @SuppressWarnings("unchecked")
        private <T> OrderManagerBuilder run(String name, T param) {
            OrderHandler<T> handler;
            try {
                handler = (OrderHandler<T>) Class.forName(OrderManager.class.getPackage().getName() + "." + name)
                        .getConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException(String.format(ResManager.loadKDString("订单池处理环节不存在：%s",
                        "OrderManager_0", "mmc-mps-mservice-calcnode", new Object[0]), name), e);
            }
            orders = handler.handle(orders, param);
            return this;
        }
    }
}
