/*
 * Builds, once per calculation context, the starting capacity picture for master production
 * scheduling. It loads the filtered unscheduled-order ids from Redis and queries those orders plus
 * the other orders sharing their ctxid. It caches a priority-sorted copy of the filtered orders
 * under a key built from the context id. It then sums quantities per line and material from those
 * orders and from scheduled plans inside the scheme window, and converts them into used time per
 * line by the line's capacity type. That time is subtracted from each line's calendar capacity,
 * and the instance is registered in the ExecutionEnv for later steps.
 */
package kd.mmc.mps.calcnode.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.mps.common.plan.MpsPlanCacheManager;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.mservice.plan.MpsPlanCacheKeys;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 未排计划单model
 *
 */
public class MpsUnscheduModel {

    //过滤以后的未排计划单内码集合
    private List<Long> unscheduData;

    //未排计划单的ctxid
    private Long logId;

    //select到底哪些字段
    private String allSelectField;

    //产线与已排产能的map
    private Map<Long, BigDecimal> exsitLineToQty;

    //物料分组与物料的map
    private Map<Long, Set<Long>> matTypeTomat;

    //结存管理组与物料的map
    private Map<Long, Set<Long>> matGroupTomat;

    //物料与物料类别的map
    private Map<Long, Long> matTomatType;

    //物料与结存管理组的map
    private Map<Long, Long> matTomatGroup;

    //物料主键id集合
    private Set<Long> maIds;

    //要保存的序时薄实体名
    private List<String> entityId;

    //要保存的序时薄头字段名和值
    private List<Object[]> saveValue;

    //要保存的序时薄分录字段和值的map
    private Map<Long, List<Object[]>> saveDetailValue;

    //执行环境
    private ExecutionEnv env;

    //产线规则部分
    private MpsProLineRuleModel mpsProLineRuleModel;

    //排程方案部分
    private MpsPlanSchemeModel mpsPlanSchemeModel;

    //原单据id集
    private Set<Long> sourceBillId;

    //原单据分录id集
    private Set<Long> sourceBillEntityId;

    //原单据类型
    private Set<Long> sourceBillTypeId;

    /**
     * Each step reads fields set by an earlier one, so the order cannot change freely: ids before
     * the queries, the select field list before both queries, logId before the other-orders query,
     * material ids before the mapping queries, and the mappings and total capacity before used
     * capacity is computed.
     */
    public MpsUnscheduModel(ExecutionEnv env) {
        this.env = env;
        this.exsitLineToQty = new HashMap<Long, BigDecimal>(16);
        this.mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        this.mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        // The ids read here feed both the "in" filter of getSelectDataSet and the "not in" filter
        // of getOtherOderDataSet.
        this.unscheduData = this.getUnscheduDatas();
        this.allSelectField = this.getAllSelectField();
        DataSet selectDataSet = this.getSelectDataSet();
        // A DataSet is consumed as it is iterated, so the ctxid is read from a copy and the
        // original stays available for sorting and the union.
        this.logId = this.getLogid(selectDataSet.copy());
        DataSet sortOrderDataSet = this.getSortOrderDataSet(selectDataSet);
        // Only a copy of the sorted rows is cached; its cache id is stored under the context key
        // so another step can reopen the sorted orders.
        CachedDataSet cache = sortOrderDataSet.copy().cache(new CacheHint());
        String cacheId = cache.getCacheId();
        MpsPlanCacheManager.put(MpsPlanCacheKeys.unscheduDataChacheKey(env.getCtxId()), cacheId);
        DataSet otherOderDataSet = this.getOtherOderDataSet();
        // The union covers every unscheduled order of the same ctxid, not just the filtered ones,
        // so capacity the others will take is counted too.
        DataSet unionDataset = selectDataSet.union(otherOderDataSet);
        // Read from a copy because getUnscheduProMatNum iterates the union itself afterwards.
        this.getUnscheduMessage(unionDataset.copy());
        //某产线排了某物料的数量的map,
        Map<String, BigDecimal> linedMatIdToNum = this.getScheduPlanOrderMessage();
        //某产线应排某物料的数量的map
        Map<String, BigDecimal> unschedulinedMatNum = this.getUnscheduProMatNum(unionDataset);
        // Both mapping queries filter on maIds, which getUnscheduMessage has just filled.
        this.getMatToMatType();
        this.getMatToMatGroup();
        // Sets each line's total capacity from the calendar; dailyCapa divides by that value, so
        // this must run before getAllExistCapa.
        this.getLineCapa(mpsPlanSchemeModel);
        // After merging, unschedulinedMatNum holds scheduled plus still-to-schedule quantity per
        // "line,material" key, and that map drives the capacity charge.
        this.mergeNum(linedMatIdToNum, unschedulinedMatNum);
        this.getAllExistCapa(unschedulinedMatNum);
        // Runs last, when exsitLineToQty holds the full used time of every line.
        this.subExistCapa();
        // Registers this instance so later steps can fetch the mappings, log id and ids from the
        // environment.
        this.env.putService(this.getClass(), this);
    }

    /**
     * 这里是将某产线应排某物料和排了某物料的数量合并
     * @param linedMatIdToNum
     * @param unschedulinedMatNum
     */
    private void mergeNum(Map<String, BigDecimal> linedMatIdToNum, Map<String, BigDecimal> unschedulinedMatNum) {
        // Adds each scheduled quantity into the to-schedule map in place; e.g. {"10,5"=3} merged
        // into {"10,5"=2, "11,5"=4} gives {"10,5"=5, "11,5"=4}, and keys found only in the
        // scheduled map are copied over.
        for (Map.Entry<String, BigDecimal> linedMatIdToNumEntry : linedMatIdToNum.entrySet()) {
            String linedMatId = linedMatIdToNumEntry.getKey();
            BigDecimal num = linedMatIdToNumEntry.getValue();
            if(unschedulinedMatNum.containsKey(linedMatId)){
                unschedulinedMatNum.put(linedMatId, unschedulinedMatNum.get(linedMatId).add(num));
            }else{
                unschedulinedMatNum.put(linedMatId, num);
            }
        }
    }

    /**
     * 获取某产线应排某物料数量的map
     * @param unionDataset
     * @return
     */
    private Map<String, BigDecimal> getUnscheduProMatNum(DataSet unionDataset) {
        // Keys are "lineId,matId" strings, the same format getScheduPlanOrderMessage builds so
        // that mergeNum can match them.
        Map<String, BigDecimal> linedMatIdToNum = new HashMap(16);
        while (unionDataset.hasNext()) {
            Row next = unionDataset.next();
            BigDecimal unscheduledqty = next.getBigDecimal("entryentity.assaginedqty");
            // A missing assigned quantity counts as zero.
            if(unscheduledqty==null){
                unscheduledqty=BigDecimal.ZERO;
            }
            Long lineId = next.getLong("entryentity.appointline");
            // The appointed line wins; the calculated line is used only when the appointed one is
            // empty or 0.
            if(lineId==null || lineId.equals(0L)){
                lineId = next.getLong("entryentity.calcline");
            }
            Long matId = next.getLong("materiel");
            String schedustatus = next.getString("schedustatus");
            // Rows with neither line are skipped, because no line can be charged for them.
            if(lineId==null || lineId.equals(0L)){
                continue;
            }
            String linedMatId = lineId+","+matId;
            // Status "A" contributes the whole assigned quantity.
            if("A".equals(schedustatus)){
                if(linedMatIdToNum.containsKey(linedMatId)){
                    BigDecimal bigDecimal = linedMatIdToNum.get(linedMatId);
                    bigDecimal=bigDecimal.add(unscheduledqty);
                    linedMatIdToNum.put(linedMatId,bigDecimal);
                }else {
                    linedMatIdToNum.put(linedMatId, unscheduledqty);
                }

            } else if ("C".equals(schedustatus)) {
                BigDecimal locknum = next.getBigDecimal("entryentity.locknum");
                if(locknum==null || locknum.compareTo(BigDecimal.ZERO)<=0){
                    continue;
                }
                BigDecimal unAssinedNum = unscheduledqty.subtract(locknum);
                if(linedMatIdToNum.containsKey(linedMatId)){
                    BigDecimal bigDecimal = linedMatIdToNum.get(linedMatId);
                    bigDecimal=bigDecimal.add(unAssinedNum);
                    linedMatIdToNum.put(linedMatId,bigDecimal);
                }else {
                    linedMatIdToNum.put(linedMatId, unAssinedNum);
                }

            }
        }
        return linedMatIdToNum;
    }
    /**
     * Leaves every field null and computes nothing, so the accessors return null on such an
     * instance.
     */
    public MpsUnscheduModel() {
    }

    /**
     * 这里获取排了某物料得数量
     * @return
     */
    private Map<String, BigDecimal> getScheduPlanOrderMessage() {
        Map<String, BigDecimal> linedToNum = new HashMap(16);
        String selectField="id,biztype,scheduledate,sourcebillid,sourcebilltype,sourcebillentryid,scheduleqty,scheduleline,materiel";
        // The window comes from the scheduling scheme and includes both end dates.
        QFilter beginDateFilter = new QFilter("scheduledate", ">=", mpsPlanSchemeModel.getScheduBeginDate());
        QFilter endDateFilter = new QFilter("scheduledate", "<=", mpsPlanSchemeModel.getScheduEndDate());
        DataSet dataSet = QueryServiceHelper.queryDataSet("getScheduPlanOrderMessage", "mps_schedulplan_s", selectField,
                new QFilter[]{beginDateFilter, endDateFilter}, "");
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            BigDecimal scheduleqty = next.getBigDecimal("scheduleqty");
            Long scheduleline = next.getLong("scheduleline");
            Long materiel = next.getLong("materiel");
            // Sums scheduleqty per "line,material", using the same key format as
            // getUnscheduProMatNum.
            String lineMatid = scheduleline + "," + materiel;
            if(linedToNum.containsKey(lineMatid)){
                BigDecimal bigDecimal = linedToNum.get(lineMatid);
                bigDecimal=bigDecimal.add(scheduleqty);
                linedToNum.put(lineMatid, bigDecimal);
            }else {
                linedToNum.put(lineMatid, scheduleqty);
            }
        }
        return linedToNum;
    }

    /**
     *这里是将计算好的已排产能在剩余产能中减掉
     */
    private void subExistCapa() {
        List<MpsProductionLineModel> productionLineModels = this.mpsProLineRuleModel.getProductionLineModels();
        for (MpsProductionLineModel mpsProductionLineModel : productionLineModels) {
            long id = mpsProductionLineModel.getProductionlineid();
            // A line with no entry in exsitLineToQty keeps its full total capacity.
            BigDecimal exsitQty = this.exsitLineToQty.get(id);
            BigDecimal totalCapa = mpsProductionLineModel.getTotalCapa();
            if(exsitQty==null){
                exsitQty=BigDecimal.ZERO;
            }
            BigDecimal subTotalCapa = totalCapa.subtract(exsitQty);
            // Remaining capacity is floored at zero: a total of 28800 with 30000 used becomes 0,
            // not -1200.
            if(subTotalCapa.compareTo(BigDecimal.ZERO) < 0){
                subTotalCapa=BigDecimal.ZERO;
            }
            mpsProductionLineModel.setTotalCapa(subTotalCapa);
        }
    }

    /**
     * 这里计算应排和已排产能
     * @param linedMatIdToNum
     */
    private void getAllExistCapa(Map<String, BigDecimal> linedMatIdToNum) {
        for (Map.Entry<String, BigDecimal> linedMatIdToNumEntry : linedMatIdToNum.entrySet()) {
            String linedMatId = linedMatIdToNumEntry.getKey();
            BigDecimal num = linedMatIdToNumEntry.getValue();
            // Splits the "line,material" key back into its two ids.
            String[] split = linedMatId.split(",");
            // A null quantity is treated as zero.
            if(num==null){
                num=BigDecimal.ZERO;
            }
            Long lineId = Long.parseLong(split[0]);
            Long matId = Long.parseLong(split[1]);
            if(lineId==null || lineId.equals(0L)){
                continue;
            }
            unscheduStatusDeal(lineId, matId, num);
        }
    }

    /**
     * 计算该未排计划单根据该产线和物料应占用了多少已排产能
     * @param lineId
     * @param matId
     * @param unscheduledqty
     */
    private void unscheduStatusDeal(Long lineId, Long matId, BigDecimal unscheduledqty) {
        List<MpsProductionLineModel> productionLineModels = this.mpsProLineRuleModel.getProductionLineModels();
        MpsProductionLineModel productionLine = new MpsProductionLineModel().getProduction(productionLineModels, lineId);
        // Lines that are not in the line rule model add nothing.
        if(productionLine==null){
            return;
        }
        String capacityType = productionLine.getCapacityType();
        // Dispatches on capacity type: "A" is per-unit time, "B" is per-batch time and "C" is
        // daily output, as the method comments say. Any other type adds nothing.
        if("A".equals(capacityType)){
            this.unitHourCapa(productionLine,matId,lineId,unscheduledqty);
        } else if ("B".equals(capacityType)) {
            this.batchHourCapa(productionLine,matId,lineId,unscheduledqty);
        } else if ("C".equals(capacityType)) {
            this.dailyCapa(productionLine,matId, lineId, unscheduledqty);
        }
    }

    /**
     * 日产能计算已排产能
     * @param productionLine
     * @param matId
     * @param lineId
     * @param unscheduledqty
     */
    private void dailyCapa(MpsProductionLineModel productionLine, Long matId, Long lineId, BigDecimal unscheduledqty) {
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        BigDecimal totalCapa = productionLine.getTotalCapa();
        Integer workDayNum = productionLine.getWorkDayNum();
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            // Only entries that name a material directly are matched here; group entries are
            // ignored for daily capacity.
            if(!"bd_material".equals(mpsProductionScheduModel.getProductiontype())){
                continue;
            }
            if(mpsProductionScheduModel.getProductionid()!=matId.longValue()){
                continue;
            }
            BigDecimal dailynums = mpsProductionScheduModel.getDailyproduction();
            // Used time is totalCapa ÷ (dailyproduction × work days) × quantity in seconds, as the
            // split charges it, with the division kept to 8 decimals and rounded half up.
            // For example, 60000 ÷ (600 × 5) = 20, and 20 × 3 = 60 for a quantity of 3.
            dailynums=totalCapa.divide(dailynums.multiply(new BigDecimal(Integer.toString(workDayNum))),8,RoundingMode.HALF_UP).multiply(unscheduledqty);
            if(this.exsitLineToQty.containsKey(lineId)){
                BigDecimal exsitLineQty = this.exsitLineToQty.get(lineId);
                dailynums=dailynums.add(exsitLineQty);
            }
            this.exsitLineToQty.put(lineId,dailynums);
            // Only the first matching entry is used.
            break;
        }
    }

    /**
     * 批时产能计算已排产能
     * @param productionLine
     * @param matId
     * @param lineId
     * @param unscheduledqty
     */
    private void batchHourCapa(MpsProductionLineModel productionLine, Long matId, Long lineId, BigDecimal unscheduledqty) {
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        // There is no break here, so every entry that matches the material adds its own time to
        // the line. A match can be direct, by material group or by control group.
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            BigDecimal beatTime = mpsProductionScheduModel.getBeattime();
            String timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            BigDecimal beatnum = mpsProductionScheduModel.getBeatnum();
            if("bd_material".equals(mpsProductionScheduModel.getProductiontype())){
                Long productionid = mpsProductionScheduModel.getProductionid();
                if(productionid.equals(matId)){
                    this.getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, lineId, matId, unscheduledqty);
                }
            } else if ("bd_materialgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                long productionid = mpsProductionScheduModel.getProductionid();
                // The group lookup uses matTypeTomat from getMatToMatType; a null set means no
                // queried material is in that group.
                Set<Long> matIds = this.matTypeTomat.get(productionid);
                if(matIds!=null && matIds.contains(matId)){
                    this.getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, lineId, matId, unscheduledqty);
                }
            } else if ("bd_materialcontrolgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                long productionid = mpsProductionScheduModel.getProductionid();
                // The control-group lookup uses matGroupTomat from getMatToMatGroup.
                Set<Long> matIds = this.matGroupTomat.get(productionid);
                if(matIds!=null && matIds.contains(matId)){
                    this.getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, lineId, matId, unscheduledqty);
                }
            }
        }
    }

    /**
     * 批时产能计算已排某物料产能
     *
     * @param beatnum
     * @param beatTime
     * @param timeunitnumber
     * @param lineId
     * @param matId
     * @param unscheduledqty
     */
    private void getBatchHourCapaByMat(BigDecimal beatnum, BigDecimal beatTime, String timeunitnumber, Long lineId,
                                       Long matId, BigDecimal unscheduledqty) {
        // Converts the beat time to seconds; any unit other than hour or minute is used unchanged.
        if ("hour".equals(timeunitnumber)) {
            beatTime = beatTime.multiply(new BigDecimal(3600));
        }else if ("minute".equals(timeunitnumber)) {
            beatTime = beatTime.multiply(new BigDecimal(60));
        }
        if (this.mpsPlanSchemeModel.getBulkPro()) {
            // In bulk mode, time is charged per whole batch, rounded up. For a quantity of 25 and
            // a beatnum of 10, divide is 2 and the remainder is 5, giving 3 batches; a 2-minute
            // beat (120 s) then charges 360.
            BigDecimal divide = unscheduledqty.divide(beatnum, 0, RoundingMode.DOWN);
            BigDecimal remainder = unscheduledqty.remainder(beatnum);
            if(remainder.compareTo(BigDecimal.ZERO)>0){
                beatTime = beatTime.multiply(divide.add(BigDecimal.ONE));
            }else {
                beatTime = beatTime.multiply(divide);
            }

        } else {
            // Otherwise time is proportional: 120 ÷ 10 = 12 (4 decimals, half up), and 12 × 25 =
            // 300. A beatnum of zero makes either branch throw ArithmeticException.
            beatTime = beatTime.divide(beatnum, 4, RoundingMode.HALF_UP).multiply(unscheduledqty);
        }
        // Adds the result to any time already charged to the same line.
        if(this.exsitLineToQty.containsKey(lineId)){
            BigDecimal bigDecimal = this.exsitLineToQty.get(lineId);
            this.exsitLineToQty.put(lineId,beatTime.add(bigDecimal));
        }else {
            this.exsitLineToQty.put(lineId,beatTime);
        }



    }

    /**
     * 单时产能计算已排产能
     * @param productionLine
     * @param matId
     * @param lineId
     * @param unscheduledqty
     */
    private void unitHourCapa(MpsProductionLineModel productionLine, Long matId, Long lineId, BigDecimal unscheduledqty) {
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        // Entries are checked in list order and the first match ends the loop. A later entry that
        // would also match, even a direct material entry, is never used.
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            Long productionid = mpsProductionScheduModel.getProductionid();
            BigDecimal productioncycle = mpsProductionScheduModel.getBeattime();
            String cycleunitNumber = mpsProductionScheduModel.getTimeunitnumber();
            BigDecimal preparetime = mpsProductionScheduModel.getPreparetime();
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            if("bd_material".equals(mpsProductionScheduModel.getProductiontype())){
                if(productionid.equals(matId)){
                    // Preparation time is converted to seconds and charged once per line and
                    // material key, not per unit.
                    BigDecimal perparTime = this.getPerparTime(preparetimeUnitNumber, preparetime);
                    this.getUnitAllSubCapa(productioncycle,cycleunitNumber,unscheduledqty,lineId,perparTime);
                    break;
                }
            }else if("bd_materialgroup".equals(mpsProductionScheduModel.getProductiontype())){
                Set<Long> matIds = this.matTypeTomat.get(productionid);
                if(matIds!=null && matIds.contains(matId)){
                    BigDecimal perparTime = this.getPerparTime(preparetimeUnitNumber, preparetime);
                    this.getUnitAllSubCapa(productioncycle,cycleunitNumber,unscheduledqty,lineId,perparTime);
                    break;
                }
            }else if("bd_materialcontrolgroup".equals(mpsProductionScheduModel.getProductiontype())){
                Set<Long> matIds = this.matGroupTomat.get(productionid);
                if(matIds!=null && matIds.contains(matId)){
                    BigDecimal perparTime = this.getPerparTime(preparetimeUnitNumber, preparetime);
                    this.getUnitAllSubCapa(productioncycle,cycleunitNumber,unscheduledqty,lineId,perparTime);
                    break;
                }
            }
        }
    }

    private void getUnitAllSubCapa(BigDecimal productioncycle, String cycleunitNumber, BigDecimal unscheduledqty, Long lineId, BigDecimal perparTime) {
        // Used time is cycle seconds × quantity + preparation seconds, added to what the line
        // already holds. A 2-minute cycle (120 s) × 10 + a half-hour preparation (1800 s) gives
        // 3000.
        productioncycle = this.getPerparTime(cycleunitNumber, productioncycle).multiply(unscheduledqty).add(perparTime);
        if(this.exsitLineToQty.containsKey(lineId)){
            BigDecimal exsitLineQty = this.exsitLineToQty.get(lineId);
            productioncycle=productioncycle.add(exsitLineQty);
        }
        this.exsitLineToQty.put(lineId,productioncycle);
    }



    /**
     * 获取通用时间单位转秒
     * @param unitNumber
     * @param time
     * @return
     */
    private BigDecimal getPerparTime(String unitNumber, BigDecimal time) {
        // Converts hours and minutes to seconds; any other unit value returns the time unchanged.
        // This serves both cycle and preparation times.
        if ("hour".equals(unitNumber)) {
            time = time.multiply(new BigDecimal(3600));
        }else if ("minute".equals(unitNumber)) {
            time = time.multiply(new BigDecimal(60));
        }
        return time;
    }

    /**
     * 物料类型分组  按类型找物料和 物料找类型映射
     */
    private void getMatToMatType() {
        // Requires maIds to be filled by getUnscheduMessage first; the "in" filter only returns
        // group rows for those materials.
        this.matTypeTomat = new HashMap(this.maIds.size());
        this.matTomatType = new HashMap(this.maIds.size());
        DataSet materialgroupdetail = QueryServiceHelper.queryDataSet("getMatTomatType", "bd_materialgroupdetail",
                "group,material",
                new QFilter[]{new QFilter("material", "in", this.maIds)}, "");
        while (materialgroupdetail.hasNext()) {
            Row next = materialgroupdetail.next();
            Long material = next.getLong("material");
            Long group = next.getLong("group");
            // If a material has rows in several groups, matTomatType keeps the group from the last
            // row read, while matTypeTomat lists the material under every group.
            this.matTomatType.put(material,group);
            if(matTypeTomat.containsKey(group)){
                this.matTypeTomat.get(group).add(material);
            }else{
                Set<Long> matIds = new HashSet<Long>(16);
                matIds.add(material);
                this.matTypeTomat.put(group,matIds);
            }
        }
    }

    /**
     * 获取物料对结存管理组映射
     */
    private void getMatToMatGroup() {
        this.matGroupTomat = new HashMap(this.maIds.size());
        this.matTomatGroup = new HashMap(this.maIds.size());
        // Reads the control group through the mftcontrolentry entry, aliased to materialcontrol;
        // each control entry of a material yields its own row.
        DataSet materialmftinfo = QueryServiceHelper.queryDataSet("getMatToMatGroup", "bd_materialmftinfo",
                "masterid,mftcontrolentry.materialcontrol materialcontrol",
                new QFilter[]{new QFilter("masterid", "in", this.maIds)}, "");
        while (materialmftinfo.hasNext()) {
            Row next = materialmftinfo.next();
            Long material = next.getLong("masterid");
            Long group = next.getLong("materialcontrol");
            // As with the type mapping, the last row wins in matTomatGroup, while matGroupTomat
            // keeps the material under every group read.
            this.matTomatGroup.put(material,group);
            if(matGroupTomat.containsKey(group)){
                this.matGroupTomat.get(group).add(material);
            }else{
                Set<Long> matIds = new HashSet<Long>(16);
                matIds.add(material);
                this.matGroupTomat.put(group,matIds);
            }
        }
    }

    /**
     * 这里会从过滤后的data中获取到未排计划单剩余的物料
     */
    private void getUnscheduMessage(DataSet unionDataset) {
        // The sets are recreated on each call, so nothing carries over from earlier data.
        maIds = new HashSet(16);
        sourceBillId=new HashSet<>(16);
        sourceBillEntityId=new HashSet<Long>(16);
        sourceBillTypeId=new HashSet<Long>(16);
        while (unionDataset.hasNext()) {
            Row next = unionDataset.next();
            // Every row's material is collected, whatever its status, so the mapping queries cover
            // all orders in the union.
            maIds.add(next.getLong("materiel"));
            String schedustatus = next.getString("schedustatus");
            // Source bill, entry and type ids are gathered only for rows whose status is not "A".
            if(!"A".equals(schedustatus)){
                sourceBillId.add(next.getLong("sourcebillid"));
                sourceBillEntityId.add(next.getLong("sourcebillentryid"));
                sourceBillTypeId.add(next.getLong("sourcebilltype"));
            }
        }

    }

    /**
     * 获取总产能
     */
    private void getLineCapa(MpsPlanSchemeModel mpsPlanSchemeModel) {
        List<MpsProductionLineModel> productionLineModels = mpsProLineRuleModel.getProductionLineModels();
        List<MpsWorkingCalendarModel> mpsWorkingCalendarModel = mpsProLineRuleModel.getMpsWorkingCalendarModel();
        // Passes the scheme's begin and end dates, so calendar time and scheduled plans share one
        // window.
        this.getTotalCapa(productionLineModels, mpsWorkingCalendarModel, mpsPlanSchemeModel.getScheduBeginDate(), mpsPlanSchemeModel.getScheduEndDate());

    }

    /**
     * 获取产线的总产能，每条产线按日历工作时间乘以产能利用率
     */
    private void getTotalCapa(List<MpsProductionLineModel> productionLineModels, List<MpsWorkingCalendarModel> mpsWorkingCalendarModel
            , Date scheduBeginDate, Date scheduEndDate) {
        for (MpsProductionLineModel mpsProductionLineModel : productionLineModels) {
            long lineId = mpsProductionLineModel.getProductionlineid();
            // Total capacity is the calendar working time of the line in the window × utilization
            // × 0.01. For example, 28800 at 80 gives 23040.
            BigDecimal lineDateTime = new MpsWorkingCalendarModel().getLineDateTime(mpsWorkingCalendarModel, lineId, scheduBeginDate, scheduEndDate);
            BigDecimal capacityutilization = mpsProductionLineModel.getCapacityutilization();
            lineDateTime = lineDateTime.multiply(capacityutilization)
                    .multiply(BigDecimal.valueOf(0.01));
            // Overwrites the line's total, so repeated calls do not accumulate.
            mpsProductionLineModel.setTotalCapa(lineDateTime);
            Integer workDayNum = new MpsWorkingCalendarModel().getWorkDayNum(mpsWorkingCalendarModel, lineId, scheduBeginDate, scheduEndDate);
            // The working-day count is stored on the line alongside the total.
            mpsProductionLineModel.setWorkDayNum(workDayNum);
        }
    }

    /**
     * 获取过滤集合以外的同一ctxid的未排计划单数据集
     * @return
     */
    private DataSet getOtherOderDataSet() {
        // Depends on logId from getLogid; when no filtered order had a non-zero ctxid, this
        // matches orders whose ctxid is 0.
        QFilter logId_qFilter = new QFilter("ctxid", "=", this.logId);
        // Excludes the filtered ids, so the two query results never overlap in the union.
        QFilter id_qFilter = new QFilter("id", "not in", this.unscheduData);
        return QueryServiceHelper.queryDataSet("mps", "mps_unscheduledorders", this.allSelectField,
                new QFilter[]{id_qFilter, logId_qFilter}, "");
    }

    /**
     * 获取未排计划单的数据
     * @return
     */
    private DataSet getSelectDataSet() {
        // Uses the same field list as getOtherOderDataSet, which the union with that result
        // requires.
        QFilter id_qFilter = new QFilter("id", "in", this.unscheduData);
        return QueryServiceHelper.queryDataSet("mps", "mps_unscheduledorders", this.allSelectField,
                new QFilter[]{id_qFilter}, "");
    }

    /**
     * 对集合内的数据按排程方案中的排产优先级排序
     * @param dataSet
     * @return
     */
    private DataSet getSortOrderDataSet(DataSet dataSet) {
        // The order comes from the demand priority model chosen in the scheduling scheme.
        return PriorityCalculationHelper.sortByDataSet(this.mpsPlanSchemeModel.getDemandPriorityModelId(), dataSet);
    }

    /**
     * 获取过滤后的未排计划单
     *
     * @return
     */
    private List<Long> getUnscheduDatas() {
        JedisManager jedisManager = new JedisManager(MPSScheduleUtils.getUrl());
        // The Redis key is "mpsnewcalc" + ctxId + "_ids", and its value must be comma-separated
        // decimal ids. Any element that does not parse makes Long.parseLong throw
        // NumberFormatException.
        List<Long> unscheduIds = new ArrayList(16);
        try {
            String unscheduIdsText = jedisManager.get().get("mpsnewcalc" + this.env.getCtxId() + "_ids");
            for (String id : unscheduIdsText.split(",")) {
                unscheduIds.add(Long.parseLong(id));
            }
        } finally {
            // The connection is closed whether or not all ids parse.
            jedisManager.close();
        }
        return unscheduIds;

    }

    /**
     * 获取ctxid，取第一个不为0的值
     * @param selectDataSet
     */
    private Long getLogid(DataSet selectDataSet) {
        Long ctxId = 0L;
        while (selectDataSet.hasNext()) {
            Row next = selectDataSet.next();
            Long rowCtxId = next.getLong("ctxid");
            // Null and zero ctxids are skipped; the first other value is returned, and 0 is
            // returned when none is found.
            if (rowCtxId == null || rowCtxId == 0) {
               continue;
            }
            ctxId = rowCtxId;
            break;
        }
        return ctxId;
    }

    /**
     * 获取select的字段
     * @return
     */
    private String getAllSelectField() {
        StringBuilder selectField = new StringBuilder();
        // Header fields come first, then entry fields with the "entryentity." prefix, all in one
        // comma-separated string.
        DataEntityPropertyCollection properties = this.getEntryProperties(false);
        this.getSelectField(properties, false, selectField);
        DataEntityPropertyCollection entityProperties = this.getEntryProperties(true);
        this.getSelectField(entityProperties, true, selectField);
        // Drops the trailing comma left by the last field appended; e.g.
        // "materiel,schedustatus,entryentity.appointline," becomes
        // "materiel,schedustatus,entryentity.appointline".
        return selectField.substring(0, selectField.length() - 1);
    }

    /**
     * 获取select的字段
     *
     * @param properties
     * @param isEntity
     * @param selectField
     */
    public void getSelectField(DataEntityPropertyCollection properties, Boolean isEntity, StringBuilder selectField) {
        for (IDataEntityProperty property : properties) {
            Class<?> propertyType = property.getPropertyType();
            // Properties flagged as ignored by the database, or with no property type, are left
            // out of the query.
            if (property.isDbIgnore() || propertyType == null) {
                continue;
            }
            String name = property.getName();
            // A name ending in "_id" is cut by those three characters, so the query names the
            // field without the suffix.
            if (name.endsWith("_id")) {
                name = name.substring(0, name.length() - 3);
            }
            if (isEntity) {
                // Entry fields are qualified with "entryentity." so the query reaches into the
                // entry rows.
                selectField.append("entryentity").append('.');
            }
            selectField.append(name).append(',');
        }
    }

    /**
     * 获取实体的所有字段
     *
     * @param isEntity
     * @return
     */
    public DataEntityPropertyCollection getEntryProperties(Boolean isEntity) {
        DataEntityPropertyCollection properties;
        if (isEntity) {
            // For entry fields, the properties come from the item type of the "entryentity"
            // collection rather than from the header.
            EntryProp entryProp = (EntryProp) this.getMainEntityType().getProperty("entryentity");
            properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        } else {
            properties = this.getMainEntityType().getProperties();
        }
        return properties;
    }

    /**
     * 获取实体
     *
     * @return
     */
    public MainEntityType getMainEntityType() {
        // The metadata of mps_unscheduledorders is fetched on every call; nothing is held in a
        // field.
        return MetadataServiceHelper.getDataEntityType("mps_unscheduledorders");
    }

    /**
     * Returns the map itself, so callers see and can change the same instance.
     */
    public Map<Long, Set<Long>> getMatTypeTomat() {
        return matTypeTomat;
    }

    public void setMatTypeTomat(Map<Long, Set<Long>> matTypeTomat) {
        this.matTypeTomat = matTypeTomat;
    }

    public Map<Long, Set<Long>> getMatGroupTomat() {
        return matGroupTomat;
    }

    public void setMatGroupTomat(Map<Long, Set<Long>> matGroupTomat) {
        this.matGroupTomat = matGroupTomat;
    }

    public List<Object[]> getSaveValue() {
        return saveValue;
    }

    public void setSaveValue(List<Object[]> saveValue) {
        this.saveValue = saveValue;
    }

    public Map<Long, List<Object[]>> getSaveDetailValue() {
        return saveDetailValue;
    }

    public void setSaveDetailValue(Map<Long, List<Object[]>> saveDetailValue) {
        this.saveDetailValue = saveDetailValue;
    }

    public List<String> getEntityId() {
        return entityId;
    }

    public void setEntityId(List<String> entityId) {
        this.entityId = entityId;
    }

    public void setUnscheduData(List<Long> unscheduData) {
        this.unscheduData = unscheduData;
    }

    /**
     * Counts the filtered ids read from Redis, not the union of orders.
     */
    public int getUnscheduDataSize() {
        return this.unscheduData.size();
    }

    public List<Long> getUnscheduData() {
        return unscheduData;
    }

    public Map<Long, Long> getMatTomatType() {
        return matTomatType;
    }

    public void setMatTomatType(Map<Long, Long> matTomatType) {
        this.matTomatType = matTomatType;
    }

    public Map<Long, Long> getMatTomatGroup() {
        return matTomatGroup;
    }

    public void setMatTomatGroup(Map<Long, Long> matTomatGroup) {
        this.matTomatGroup = matTomatGroup;
    }

    /**
     * Holds the first non-zero ctxid of the filtered orders, or 0 if there was none.
     */
    public Long getLogId() {
        return logId;
    }
}
