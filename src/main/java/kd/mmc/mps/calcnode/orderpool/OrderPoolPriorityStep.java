/*
 * Runs one step of an order-pool calculation run. It loads the run log for the execution context
 * and stops early when the log is missing or marks this step as skipped. Otherwise it loads the
 * run plan and reads the plan's priority mode, priority model and range of order statuses. The
 * model's entry rows add field names to the order query, so the loaded order-pool orders carry the
 * model's fields before OrderManager computes "OrderPriority". Every exit after the plan loads
 * records a count and message on the matching step entry, and the finally block clears and saves
 * the plan's run status.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.orderpool.OrderManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class OrderPoolPriorityStep implements ICalcStep {
    private static final Log log = LogFactory.getLog(OrderPoolPriorityStep.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // Stays empty when the run log or the plan cannot be loaded, so those exits return an
        // empty message and write nothing to the step log.
        String result = "";
        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (runlog == null) {
            // Returns before the try block, so no plan is touched and its run status is left as it
            // was.
            return result;
        }

        // 检查是否需要跳过当前步骤
        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            // The skip path also returns before the plan is loaded, so neither the step log nor
            // the plan's run status is updated.
            result = ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolPriorityStep_0",
                    "mmc-mps-mservice-calcnode");
            return result;
        }

        // 加载方案
        DynamicObject runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
        if (runPlan == null) {
            return result;
        }
        // The finally block resets runstatus on every path once the plan is known, including when
        // a load or the priority calculation throws.
        try {
            // 获取优先级应用模式
            String priorityMode = runPlan.getString("prioritymode");

            // 如果应用模式是"3"，则不执行优先级计算，直接跳过
            if ("3".equals(priorityMode)) {
                result = ResManager.loadKDString("优先级应用模式为空，跳过优先级计算。", "OrderPoolPriorityStep_1",
                        "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }

            // 获取优先级模型
            Long priorityModelId = runPlan.getLong("prioritymodel.id");
            // An id of 0 counts as no model set; the skip is recorded with zero processed orders.
            if (priorityModelId == 0) {
                result = ResManager.loadKDString("优先级模型未设置，跳过优先级计算。", "OrderPoolPriorityStep_2",
                        "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }
            // 获取优先级计算范围(订单状态ID列表)
            DynamicObjectCollection rangeRows = runPlan.getDynamicObjectCollection("prioritycalcrange");
            // Collects the primary keys of the referenced order statuses; an empty range gives an
            // empty in-list for the query filter below.
            List<Long> orderStatusIds = new ArrayList<>(rangeRows.size());
            for (DynamicObject row : rangeRows) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                orderStatusIds.add((Long) basedataObj.getPkValue());
            }
            // 获取创建组织ID
            DynamicObject org = runPlan.getDynamicObject("createorg");
            // A missing create organisation falls back to 0, and orders are then filtered by org
            // id 0.
            long orgId = org != null ? org.getLong("id") : 0;

            DynamicObject priorityModel = BusinessDataServiceHelper.loadSingle(priorityModelId, "msplan_priority_model", "entryentity, entryentity.fieldflag");
            DynamicObjectCollection entryRows = priorityModel.getDynamicObjectCollection("entryentity");

            StringBuilder selectBuilder = new StringBuilder();
            // The select list always begins with id, priority and orderstatus; for example, flags
            // qty and duedate give "id,priority,orderstatus,qty,duedate".
            selectBuilder.append("id").append(",").append("priority").append(",").append("orderstatus");

            for (DynamicObject entryRow : entryRows) {
                String fieldFlag = entryRow.getString("fieldflag");
                // Null or blank flags are skipped so no empty column name enters the select list.
                if(fieldFlag == null || fieldFlag.isEmpty()){
                    continue;
                }
                selectBuilder.append(",").append(fieldFlag);
            }

            // 查询订单池订单数据
            DynamicObject[] orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", selectBuilder.toString(),
                    // 过滤条件：创建组织 + 订单状态在计算范围内
                    new QFilter[]{
                            new QFilter("org.id", "=", orgId),
                            new QFilter("orderstatus.id", "in", orderStatusIds)
                    });
            if (orders == null || orders.length == 0) {
                result = ResManager.loadKDString("未找到符合条件的订单数据，跳过优先级计算。", "OrderPoolPriorityStep_3",
                        "mmc-mps-mservice-calcnode");
                updateStepLog(stepIdx, runlog, 0, result);
                return result;
            }

            // 执行优先级计算
            new OrderManager.OrderManagerBuilder()
                    .setOrders(Arrays.asList(orders))
                    .calPriority("OrderPriority", priorityModelId)
                    .build();

            // 运行结果日志
            result = String.format(ResManager.loadKDString("优先级计算完成，共处理%s条订单。", "OrderPoolPriorityStep_4",
                    "mmc-mps-mservice-calcnode"), orders.length);
            // The processed count is the number of loaded orders passed to the calculation.
            updateStepLog(stepIdx, runlog, orders.length, result);
        } finally{
            // Runs on every exit after the plan loaded, clearing the status to an empty string
            // before saving the plan.
            runPlan.set("runstatus", "");
            // 保存方案
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
        }

        return result;
    }

    /**
     * 更新步骤日志
     *
     * @param stepIdx 步骤索引
     * @param runlog 运行日志对象
     * @param processData 处理数据量
     * @param message 详细信息
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, int processData, String message) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        // Matches by comparing stepIdx as text with entrystepseq; for example, stepIdx 3 matches
        // an entry whose sequence reads "3", and only the first match is updated.
        List<DynamicObject> list = entryentity.stream()
                .filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        // When no entry has that sequence, nothing is set and the run log is not saved.
        if (!list.isEmpty()) {
            DynamicObject stepEntry = list.get(0);
            stepEntry.set("entryprocessdata", processData);
            stepEntry.set("entrydetailmsg", message);
            SaveServiceHelper.update(new DynamicObject[]{runlog});
        }
    }
}
