/*
 * Runs the order-check step of an order-pool run: it loads the run log and plan, decides which
 * order-pool orders to check, runs them through the order manager's checker, and records the count
 * on this step's row. The orders come from an optional "_bizIds" list in the run log's
 * needrunsteps_tag JSON. A non-empty list selects orders by id, and anything else falls back to
 * every order of the plan's creating org. The plan's runstatus is cleared in a finally block
 * whether checking succeeds or throws. Exceptions are not caught here and reach the caller.
 */
package kd.mmc.mps.calcnode.orderpool;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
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

/**
 *  订单检查步骤
 *  从订单池中获取订单，并使用订单检查器进行检查
 */
public class OrderPoolOrderCheckStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolOrderCheckStep.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        String result = "";
        //1.获取本次运行日志
        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (runlog == null) {
            return result;
        }
        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            // Skipping writes nothing to the step row and leaves runstatus unchanged, because the
            // try block is never entered.
            return result = ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolOrderCheckStep_0", "mmc-mps-mservice-calcnode", new Object[0]);
        }
        //2.获取计划方案对象


        DynamicObject runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
        if (runPlan == null) {
            return result;
        }

        // No catch block: a failure in loading or checking leaves the step row unwritten but still
        // clears runstatus before propagating.
        try {
            // ---------------------------------------------------
            // 1. 确定本次需要检查的订单ID集合（从 needrunsteps_tag 中读取 _bizIds）
            //    没有或解析为空 -> 按 org 过滤
            //    有且非空     -> 按 id in (ids) 过滤
            // ---------------------------------------------------
            Set<Long> bizIdSet = extractBizIdsFromNeedRunSteps(runlog);
            // ---------------------------------------------------
            // 2. 查询订单池订单：有 bizIds 按 id in 过滤，否则按 org 过滤
            //    检查交给 OrderManager 处理
            // ---------------------------------------------------
            int checkedCount = countCheckOrders(runPlan, bizIdSet);

            result = String.format(ResManager.loadKDString("订单检查完成，共检查%s条订单。", "OrderPoolOrderCheckStep_2", "mmc-mps-mservice-calcnode", new Object[0]), checkedCount);
            // The count recorded is the number of orders held by the order manager after the
            // check, not the number of ids requested.
            updateStepLog(stepIdx, runlog, checkedCount, result);

        } finally {
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
        }

        return result;
    }

    /**
     * 查询符合本次过滤条件的订单，并使用 OrderManager 完成订单检查，返回检查数量
     *
     * @param runPlan   计划方案对象（取 createorg）
     * @param bizIdSet  指定订单ID集合；为 null 则按 org 过滤
     */
    public static int countCheckOrders(DynamicObject runPlan, Set<Long> bizIdSet) {
        // A missing createorg gives org id 0 for the org filter.
        DynamicObject org = runPlan.getDynamicObject("createorg");
        long orgId = org != null ? org.getLong("id") : 0L;

        // 查询字段
        String selectFields = "id,orderno,orderseq,ordertype,reqorg,lot,supplyorg,orderresourcecheck,ordercheckresult,orderabnormalinfo,ordercheckdetail,ordercheckdetailid";
        DynamicObject[] orders;

        // A null or empty id set both fall back to the org filter, so an empty "_bizIds" list
        // checks the whole org.
        if (bizIdSet != null && !bizIdSet.isEmpty()) {
            //按本次指定的业务对象 ID 重新检查
            orders = BusinessDataServiceHelper.load(
                    "mps_orderpoolmodel",
                    selectFields,
                    new QFilter[]{new QFilter("id", "in", bizIdSet)}
            );
        } else {
            //按组织过滤（无 bizIds）
            orders = BusinessDataServiceHelper.load(
                    "mps_orderpoolmodel",
                    selectFields,
                    new QFilter[]{new QFilter("org.id", "=", orgId)}
            );
        }

        // With no matching orders the checker is never built, and 0 is reported.
        if (orders == null || orders.length == 0) {
            return 0;
        }

        //使用 OrderManager + OrderChecker 检查订单
        OrderManager orderManager = new OrderManager.OrderManagerBuilder()
                .setOrders(Arrays.asList(orders))
                .checkOrders("OrderChecker", runPlan)
                .build();

        // The manager is built with the loaded orders and the "OrderChecker" checker for this
        // plan. Its order list is counted, and a null list counts as 0.
        return orderManager.getOrders() != null ? orderManager.getOrders().size() : 0;
    }

    /**
     * 解析 needrunsteps_tag JSON，提取 "_bizIds" 数组值
     *
     * @param runlog 计划运算日志单据
     * @return 指定检查的订单ID集合；null 或空集合 → 按 org 过滤
     */
    private Set<Long> extractBizIdsFromNeedRunSteps(DynamicObject runlog) {
        // Every failure path returns null, including malformed JSON and an unparsable id, so the
        // caller silently falls back to the org filter.
        try {
            String needRunStepsJson = runlog.getString("needrunsteps_tag");
            if (needRunStepsJson == null || needRunStepsJson.isEmpty()) {
                return null;
            }
            Map<String, Object> map = JSON.parseObject(needRunStepsJson, Map.class);
            if (map == null || !map.containsKey("_bizIds")) {
                return null;
            }
            Object bizIdsObj = map.get("_bizIds");
            // "_bizIds" must be a JSON array. A scalar or object value is ignored.
            if (!(bizIdsObj instanceof Collection)) {
                return null;
            }
            // LinkedHashSet drops duplicate ids and keeps first-seen order, e.g. [5, "5", 7] gives
            // {5, 7}. Elements that are neither numbers nor strings are skipped.
            Set<Long> result = new LinkedHashSet<>();
            for (Object id : (Collection<?>) bizIdsObj) {
                if (id instanceof Number) {
                    result.add(((Number) id).longValue());
                } else if (id instanceof String) {
                    // A non-numeric string throws here, and the catch block then discards every id
                    // already collected.
                    result.add(Long.parseLong((String) id));
                }
            }
            return result;
        } catch (Exception e) {
            log.error("解析 needrunsteps_tag 中的 _bizIds 失败", e);
            return null;
        }
    }

    /**
     * 更新步骤日志
     *
     * @param stepIdx   步骤序号
     * @param runlog    运算日志
     * @param dataCount 处理数据量
     * @param message   结果描述
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, int dataCount, String message) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        // Unlike the material step's log helper, this one adds the step row when it is missing, so
        // the count and message are always written.
        DynamicObject stepEntry;
        if (!list.isEmpty()) {
            stepEntry = list.get(0);
        } else {
            stepEntry = entryentity.addNew();
            stepEntry.set("entrystepseq", String.valueOf(stepIdx));
        }
        stepEntry.set("entryprocessdata", dataCount);
        stepEntry.set("entrydetailmsg", message);
        SaveServiceHelper.update(new DynamicObject[]{runlog});
    }
}
