/*
 * Checks order pool records and records how many were checked in the run log's step entry. doWork
 * loads the run log and honours the skip flag. It then loads the run plan and reads an optional
 * `_bizIds` list from the log's needrunsteps_tag JSON. countCheckData loads either those exact
 * records or every record of the plan's creating organization and hands them to the OrderManager
 * builder's checkData stage. Once the plan is loaded, the finally block clears its runstatus
 * whether checking succeeds or throws.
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
 *
 * 数据检查节点
 *
 * */
public class OrderPoolDataCheckStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolDataCheckStep.class);

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {

        // The empty string is returned when the run log or run plan cannot be loaded; no step log
        // is written in those cases.
        String result = "";

        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (null == runlog) {
            return result;
        }

        //判断此步骤是否需要跳过
        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            // Skipping returns before the run plan is loaded, so its runstatus is left untouched.
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolDataCheckStep_0", "mmc-mps-mservice-calcnode");
        }

        DynamicObject runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
        if (null == runPlan) {
            return result;
        }

        // The finally block clears and saves runstatus even if parsing, checking or log writing
        // throws; the exception still propagates afterwards.
        try {
            //从"需运行步骤"字段读取 _bizIds 用于精确检查指定的数据
            Set<Long> bizIdSet = extractBizIdsFromNeedRunSteps(runlog);

            //检查数据
            int checkedCount = countCheckData(runPlan, bizIdSet);

            //返回信息
            result = String.format(ResManager.loadKDString("生成数据检查完成，共检查%s条数据。", "OrderPoolDataCheckStep_2", "mmc-mps-mservice-calcnode"), checkedCount);

            //更新步骤日志
            updateStepLog(stepIdx, runlog, checkedCount, result);

        } finally {
            //处理完成后清空运行状态
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
        }

        return result;
    }

    /**
     * 数据检查，返回实际检查的数据数量
     * @param runPlan 运行方案
     * @param bizIdSet 指定的业务数据ID集合，为空或null时检查组织下所有数据
     * @return 实际检查的数据数量
     */
    public static int countCheckData(DynamicObject runPlan, Set<Long> bizIdSet) {
        //主入口，调用构建者设计器和指定的运行方案完成数据检查
        long orgId = 0L;
        // With no createorg, orgId stays 0 and the organization filter becomes org.id = 0.
        DynamicObject org = runPlan.getDynamicObject("createorg");
        if (org != null) {
            orgId = org.getLong("id");
        }
		String selectFields = "id,orderno,orderseq,ordertype,reqorg,lot,supplyorg,productresourcecheck,productcheckresult,productabnormalinfo,productcheckdetail,productcheckdetailid";
        // 如果有指定的业务数据ID，只加载这些数据进行检查（精准运行）
		// 否则，加载指定组织下的所有数据
        DynamicObject[] orders;
        // A non-empty ID set wins and the organization is ignored. For example, `_bizIds` [101,
        // 102] loads only ids 101 and 102. A null or empty set falls through to the
        // whole-organization query.
        if (bizIdSet != null && !bizIdSet.isEmpty()) {
            orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", selectFields, new QFilter[]{
                new QFilter("id", "in", bizIdSet)
            });
        } else {
			orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", selectFields, new QFilter[]{
                new QFilter("org.id", "=", orgId)
            });
        }
        // Nothing matched, so the checker is not built and 0 is reported.
        if(orders == null || orders.length == 0){
            return 0;
        }
        //检查订单池数据
        OrderManager orderManager = new OrderManager.OrderManagerBuilder().setOrders(Arrays.asList(orders)).checkData("DataChecker", runPlan).build();

        // The count is the size of the manager's order list after checking, not orders.length; a
        // null list counts as 0.
        return orderManager.getOrders() != null ? orderManager.getOrders().size() : 0;
    }

    /**
     * 从 needrunsteps_tag 字段解析 _bizIds
     * @param runlog 运行日志对象
     * @return 包含业务数据ID的 Set，如果没有则返回 null
     */
    private Set<Long> extractBizIdsFromNeedRunSteps(DynamicObject runlog) {
        try {
            String needRunStepsJson = runlog.getString("needrunsteps_tag");
            // A missing or blank tag means no precise run, and null makes countCheckData check the
            // whole organization.
            if (needRunStepsJson == null || needRunStepsJson.isEmpty()) {
                return null;
            }
            Map<String, Object> map = JSON.parseObject(needRunStepsJson, Map.class);
            if (map == null || !map.containsKey("_bizIds")) {
                return null;
            }
            Object bizIdsObj = map.get("_bizIds");
            if (!(bizIdsObj instanceof Collection)) {
                return null;
            }
            Set<Long> result = new LinkedHashSet<>();
            // Numbers are converted with longValue and strings are parsed. For example, [101,
            // "102", true] yields {101, 102}, and the boolean is ignored. Order is kept and
            // duplicates collapse in the LinkedHashSet.
            for (Object id : (Collection) bizIdsObj) {
                if (id instanceof Number) {
                    result.add(((Number) id).longValue());
                } else if (id instanceof String) {
                    result.add(Long.parseLong((String) id));
                }
            }
            return result;
        } catch (Exception e) {
            // Any parse failure, such as a non-numeric string like "x", is logged and returns
            // null. This widens the check to the whole organization rather than failing the step.
            log.error("解析 needrunsteps_tag 中的 _bizIds 失败", e);
            return null;
        }
    }

    /**
     * 更新步骤日志
     */
    private void updateStepLog(int stepIdx, DynamicObject runlog, int dataCount, String message) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");

        //找到对应步骤的记录
        List<DynamicObject> list = entryentity.stream()
                .filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq")))
                .collect(Collectors.toList());

        DynamicObject stepEntry;
        if (!list.isEmpty()) {
            stepEntry = list.get(0);
        } else {
            //添加新行
            stepEntry = entryentity.addNew();
            // 设置步骤顺序
            stepEntry.set("entrystepseq", String.valueOf(stepIdx));
        }

        //更新步骤日志
        stepEntry.set("entryprocessdata", dataCount);
        stepEntry.set("entrydetailmsg", message);

        // The whole run log is saved, including any newly added entry row.
        SaveServiceHelper.update(new DynamicObject[]{runlog});
    }
}
