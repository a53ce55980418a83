/*
 * Pulls orders from the run plan's configured data sources into the order pool. After the skip
 * check it loads the run plan and asks OrderManager to receive orders for the data source IDs. It
 * stamps the plan's initial bill status and delivery lead time on each order and saves them
 * through the "save" operation on mps_orderpoolmodel. It then writes the received count into the
 * run log's step entry. A finally block clears the plan's runstatus once the plan is loaded.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.orderpool.OrderManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 获取订单池数据
 */
public class OrderPoolGetDataStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolGetDataStep.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        String result = "";

        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());

        // With no run log there is no skip check and no plan load, and the step returns the empty
        // string.
        if (null != runlog) {
            //判断此步骤是否需要跳过
            if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
                return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolGetDataStep_0", "mmc-mps-mservice-calcnode");
            }
        }

        DynamicObject runPlan = null;
        if(null != runlog){
            runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
            // The finally block covers every path after loading, including an empty data source
            // set, so runstatus is always reset.
            try {
                //获取数据源数据
                Set<Long> dataSourceIds = OrderPoolUtils.getDataSourceIds(runPlan);
                // With no data sources, nothing is received, the step log is not updated and the
                // result stays empty.
                if (!dataSourceIds.isEmpty()){
                    //接收订单池数据
                    OrderManager orderReceiver = new OrderManager.OrderManagerBuilder().receiveOrders("OrderReceiver", dataSourceIds).build();
                    //更新订单状态
                    String billInitStatus = runPlan.getString("billinitstatus");
                    // A blank billinitstatus leaves each order with whatever billstatus the
                    // receiver produced.
                    if(null != billInitStatus && !billInitStatus.isEmpty()){
                        for (DynamicObject order : orderReceiver.getOrders()) {
                            order.set("billstatus", billInitStatus);
                        }
                    }
                    // 填充交货提前期字段
                    OrderPoolUtils.fillDeliverLeadTime(orderReceiver.getOrders(), runPlan);
                    //保存到订单池中
                    if(!orderReceiver.getOrders().isEmpty()){
                        DynamicObject[] orderArr = orderReceiver.getOrders().toArray(new DynamicObject[0]);
                        // The "save" operation reports failure through OperationResult instead of
                        // throwing, so the result is checked explicitly.
                        OperationResult saveResult = OperationServiceHelper.executeOperate("save", "mps_orderpoolmodel", orderArr, OperateOption.create());
                        // A failed save is logged and fails the step with its messages, so no later
                        // step runs on orders that were not saved.
                        if(!saveResult.isSuccess()){
                            StringBuilder sb = new StringBuilder();
                            sb.append(ResManager.loadKDString("订单池数据保存失败", "OrderPoolGetDataStep_2", "mmc-mps-mservice-calcnode"));
                            if(saveResult.getAllErrorOrValidateInfo() != null){
                                for(IOperateInfo info : saveResult.getAllErrorOrValidateInfo()){
                                    sb.append("\n").append(info.getMessage());
                                }
                            }
                            log.error(sb.toString());
                            throw new RuntimeException(sb.toString());
                        }
                    }
                    //更新步骤日志
                    updateStepLog(stepIdx, runlog, orderReceiver);
                    result = ResManager.loadKDString("获取订单池数据%s行。", "OrderPoolGetDataStep_1", "mmc-mrp-common");
                    // The message is formatted with the received order count; for example, 25
                    // orders fills %s with 25.
                    result = String.format(result, orderReceiver.getOrders().size());
                }
            }finally {
                //数据获取完成后清空运行状态
                if(null != runPlan){
                    runPlan.set("runstatus", "");
                    SaveServiceHelper.update(new DynamicObject[]{runPlan});
                }
            }
        }
        return result;
    }

    /**
     * 更新步骤日志（根据步骤序号更新）
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, OrderManager orderReceiver){
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        // Entries are matched by stepIdx as text. If no entry exists, nothing is added or saved,
        // so the count is silently not recorded.
        List<DynamicObject> list = entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        if (!list.isEmpty()){
            DynamicObject stepInfo = list.get(0);
            //更新步骤日志
            stepInfo.set("entryprocessdata", orderReceiver.getOrders().size());
            SaveServiceHelper.update(new DynamicObject[]{runlog});
        }
    }
}
