/*
 * Schedules the orders that the line split of this run placed on each production line, by day and
 * shift, and saves the resulting schedule plans. For every line of MpsProLineRuleModel it builds
 * one Order per unscheduled-order entry whose calculated line is that line and whose order the
 * split assigned to it (MpsUnscheduModel.getSaveValue rows of this run), lets a ProductionScheduler
 * schedule them, and hands all lines' results to SchedulePlanSaveModel, whose mps_schedulplan_s
 * records are saved here.
 */
package kd.mmc.mps.calcnode.productcal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.calcnode.model.MpsProLineRuleModel;
import kd.mmc.mps.calcnode.model.MpsProductionLineModel;
import kd.mmc.mps.calcnode.model.MpsUnscheduModel;
import kd.mmc.mps.calcnode.productcal.model.Order;
import kd.mmc.mps.calcnode.productcal.model.SchedulePlanSaveModel;
import kd.mmc.mps.calcnode.productcal.model.ScheduleResult;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 排程计算
 */
public class MPSProductPlanCalculateStep implements ICalcStep {

    private static final String ORDER_FIELDS = "id,billno,productorg,materiel,orderqty,demanddate,sourceunit,baseunit,"
            + "sourcebilltype,sourcebillid,sourcebillentryid,sourcebillno,tracknumber,configure,mergekey,"
            + "entryentity.id entryid,entryentity.seq entryseq,entryentity.assaginedqty assaginedqty";

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        MpsProLineRuleModel mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        MpsUnscheduModel mpsUnscheduModel = env.getService(MpsUnscheduModel.class);
        // 本次分线结果：产线 -> 分到该产线的未排计划单
        Map<Long, Set<Long>> lineToOrderIds = new HashMap<>(16);
        List<Object[]> splitRows = mpsUnscheduModel.getSaveValue();
        for (Object[] row : splitRows == null ? new ArrayList<Object[]>(0) : splitRows) {
            // Row layout of the split: 0 order id, 2 line id (0 = no line), 4 quantity.
            Long lineId = (Long) row[2];
            BigDecimal qty = (BigDecimal) row[4];
            if (lineId != null && lineId != 0L && qty != null && qty.signum() > 0) {
                lineToOrderIds.computeIfAbsent(lineId, k -> new HashSet<>(16)).add((Long) row[0]);
            }
        }
        List<ScheduleResult> results = new ArrayList<>(16);
        for (MpsProductionLineModel line : mpsProLineRuleModel.getProductionLineModels()) {
            Set<Long> orderIds = lineToOrderIds.get(line.getProductionlineid());
            if (orderIds == null) {
                continue;
            }
            // A scheduler keeps locked plans and batch surplus per instance, so each line gets its
            // own.
            ProductionScheduler scheduler = new ProductionScheduler();
            scheduler.initEnv(env);
            results.addAll(scheduler.schedule(line, getOrders(line.getProductionlineid(), orderIds)));
        }
        SchedulePlanSaveModel saveModel = new SchedulePlanSaveModel();
        saveModel.setEnv(env);
        saveModel.init(results);
        List<DynamicObject> plans = saveModel.getSaveDataList();
        SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        long exceptions = results.stream().filter(r -> StringUtils.isNotBlank(r.getException())).count();
        return ResManager.loadKDString("保存排程计划：{0};带异常的排程结果：{1}。", "MPSProductPlanCalculateStep_0",
                "mmc-mps-mservice-calcnode", new Object[]{plans.size(), exceptions});
    }

    /**
     * 分到该产线的未排计划单分录转为排程订单
     */
    private List<Order> getOrders(long lineId, Set<Long> orderIds) {
        QFilter idFilter = new QFilter("id", "in", orderIds);
        QFilter lineFilter = new QFilter("entryentity.calcline", "=", lineId);
        List<Order> orders = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("mps_unscheduledorders", ORDER_FIELDS, new QFilter[]{idFilter, lineFilter})) {
            BigDecimal qty = row.getBigDecimal("assaginedqty");
            if (qty == null || qty.signum() <= 0) {
                continue;
            }
            Order order = new Order();
            order.setOrgId(row.getLong("productorg"));
            order.setMaterial(row.getLong("materiel"));
            order.setOrderqty(row.getBigDecimal("orderqty"));
            order.setRequiredQty(qty);
            order.setRemainingQty(qty);
            order.setRequireDate(row.getDate("demanddate"));
            order.setSourceunit(row.getLong("sourceunit"));
            order.setBaseUnit(row.getLong("baseunit"));
            order.setSourcebilltype(row.getLong("sourcebilltype"));
            order.setSourcebillid(row.getLong("sourcebillid"));
            order.setSourcebillentryid(row.getLong("sourcebillentryid"));
            order.setSourcebillno(row.getString("sourcebillno"));
            order.setTracknumber(row.getLong("tracknumber"));
            order.setConfigure(row.getLong("configure"));
            order.setMergeKey(row.getString("mergekey"));
            order.setSourceorderid(row.getLong("id"));
            order.setSourceorderentryid(row.getLong("entryid"));
            order.setSourceorderbillno(row.getString("billno"));
            order.setSourceOrderSeq(row.getInt("entryseq"));
            orders.add(order);
        }
        return orders;
    }
}
