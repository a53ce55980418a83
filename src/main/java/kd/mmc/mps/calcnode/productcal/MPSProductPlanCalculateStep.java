/*
 * Schedules the orders that the line split of this run placed on each production line, by day and
 * shift, and saves the resulting schedule plans. For every line of MpsProLineRuleModel it builds
 * one Order per unscheduled-order entry that the split of this run wrote for that line (the
 * entries MpsBranceLineSaveStep saved), lets a ProductionScheduler
 * schedule them, and hands all lines' results to SchedulePlanSaveModel, whose mps_schedulplan_s
 * records are saved here.
 */
package kd.mmc.mps.calcnode.productcal;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.calcnode.model.MpsProLineRuleModel;
import kd.mmc.mps.calcnode.model.MpsProductionLineModel;
import kd.mmc.mps.calcnode.newcalc.MpsBranceLineSaveStep;
import kd.mmc.mps.calcnode.productcal.model.Order;
import kd.mmc.mps.calcnode.productcal.model.SchedulePlanSaveModel;
import kd.mmc.mps.calcnode.productcal.model.ScheduleResult;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 排程计算
 */
public class MPSProductPlanCalculateStep implements ICalcStep {

    /**
     * One query row per unscheduled-order entry. Header fields repeat on each row, and the entry
     * id, seq and assigned quantity are aliased as entryid, entryseq and assaginedqty for
     * getOrders.
     */
    private static final String ORDER_FIELDS = "id,billno,productorg,materiel,orderqty,demanddate,sourceunit,baseunit,"
            + "sourcebilltype,sourcebillid,sourcebillentryid,sourcebillno,tracknumber,configure,mergekey,"
            + "entryentity.id entryid,entryentity.seq entryseq,entryentity.assaginedqty assaginedqty";

    /**
     * Needs MpsProLineRuleModel and MpsBranceLineSaveStep to be registered in the environment by
     * the earlier split steps of this run.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        MpsProLineRuleModel mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        // Only the entries the save step wrote in this run are scheduled, so entries left from
        // other runs on the same line are not touched.
        Set<Long> entryIds = env.getService(MpsBranceLineSaveStep.class).getSavedEntryIds();
        List<ScheduleResult> results = new ArrayList<>(16);
        for (MpsProductionLineModel line : mpsProLineRuleModel.getProductionLineModels()) {
            List<Order> orders = getOrders(line.getProductionlineid(), entryIds);
            // A line with no assigned entries gets no scheduler and contributes no results.
            if (orders.isEmpty()) {
                continue;
            }
            // A scheduler keeps locked plans and batch surplus per instance, so each line gets its
            // own.
            ProductionScheduler scheduler = new ProductionScheduler();
            // initEnv must come before schedule, since the scheduler works from the run's
            // environment.
            scheduler.initEnv(env);
            results.addAll(scheduler.schedule(line, orders));
        }
        // setEnv comes before init so the save model can use the environment when it turns the
        // results into records. All lines' results go through one save model.
        SchedulePlanSaveModel saveModel = new SchedulePlanSaveModel();
        saveModel.setEnv(env);
        saveModel.init(results);
        List<DynamicObject> plans = saveModel.getSaveDataList();
        SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        // Results whose exception text is non-blank are counted for the step message; they are not
        // removed from the saved plans.
        long exceptions = results.stream().filter(r -> StringUtils.isNotBlank(r.getException())).count();
        return ResManager.loadKDString("保存排程计划：{0};带异常的排程结果：{1}。", "MPSProductPlanCalculateStep_0",
                "mmc-mps-mservice-calcnode", new Object[]{plans.size(), exceptions});
    }

    /**
     * 分到该产线的未排计划单分录转为排程订单
     */
    private List<Order> getOrders(long lineId, Set<Long> entryIds) {
        // Both filters are on entry fields, so each returned row is one entry that was written
        // this run and placed on this line.
        QFilter idFilter = new QFilter("entryentity.id", "in", entryIds);
        QFilter lineFilter = new QFilter("entryentity.calcline", "=", lineId);
        List<Order> orders = new ArrayList<>(16);
        for (DynamicObject row : QueryServiceHelper.query("mps_unscheduledorders", ORDER_FIELDS, new QFilter[]{idFilter, lineFilter})) {
            BigDecimal qty = row.getBigDecimal("assaginedqty");
            // An entry with zero or negative assigned quantity yields no Order and therefore no
            // plan.
            if (qty.signum() <= 0) {
                continue;
            }
            Order order = new Order();
            order.setOrgId(row.getLong("productorg"));
            order.setMaterial(row.getLong("materiel"));
            order.setOrderqty(row.getBigDecimal("orderqty"));
            // Required and remaining quantities start at this line's share, while orderqty keeps
            // the whole order. For example, an order of 100 split 60/40 gives this line's Order 60
            // required, 60 remaining and an orderqty of 100.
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
            // These fields link the plan back to the unscheduled order and the exact entry it was
            // built from.
            order.setSourceorderid(row.getLong("id"));
            order.setSourceorderentryid(row.getLong("entryid"));
            order.setSourceorderbillno(row.getString("billno"));
            order.setSourceOrderSeq(row.getInt("entryseq"));
            orders.add(order);
        }
        return orders;
    }
}
