/*
 * Splits unscheduled MPS order entries across production lines by capacity and hands the resulting
 * save rows to MpsUnscheduModel. branceLine reads each unscheduled row and skips rows that already
 * carry a line. For the others it walks the material's sorted candidate lines. For each line it
 * computes the production time in seconds for capacity type A, B or C, adds preparation and
 * changeover time, and lets setrObjectValue schedule all or part of the remaining quantity,
 * lowering the line's capacity. Shared state ties the steps together: remaining quantity per
 * order, surplus per line and material, the previous material per line, and the schedule entry
 * last matched. Because of that last one, a capacity method must run before setrObjectValue.
 */
package kd.mmc.mps.calcnode.newcalc;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.calcnode.model.MpsChangeLineModel;
import kd.mmc.mps.calcnode.model.MpsMaToProLineModel;
import kd.mmc.mps.calcnode.model.MpsPlanResourceDataModel;
import kd.mmc.mps.calcnode.model.MpsProLineRuleModel;
import kd.mmc.mps.calcnode.model.MpsProductionLineModel;
import kd.mmc.mps.calcnode.model.MpsProductionScheduModel;
import kd.mmc.mps.calcnode.model.MpsUnscheduModel;
import kd.mmc.mps.calcnode.model.MpsWorkingCalendarModel;
import kd.mmc.mps.common.consts.MpsPlanExcepetion;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MpsBranceLineStep implements ICalcStep {
    protected ExecutionEnv env;
    /**
     * Line rule data; doWork fetches it from the environment and takes material-to-line mappings,
     * production lines and working calendars from it.
     */
    private MpsProLineRuleModel mpsProLineRuleModel;
    private MpsUnscheduModel mpsUnscheduModel;
    private MpsPlanSchemeModel mpsPlanSchemeModel;
    /**
     * Entry ids of rows sent through line splitting. This list is created once with the instance,
     * and doWork does not clear it.
     */
    private List<String> entityIds = Lists.newArrayListWithCapacity(16);
    /**
     * The schedule entry last picked by unitHouBrance, batchHourBrance or dailyCapa.
     * setrObjectValue reads its beat time, time unit and beat count, so it must be set before
     * setrObjectValue runs.
     */
    private MpsProductionScheduModel mpsProductionScheduModel;
    /**
     * Header rows of eight slots, laid out by setObjectValue. Each row is one scheduled or
     * unscheduled quantity for an order.
     */
    private List<Object[]> saveList;
    /**
     * Detail rows of five slots, grouped by order id. setDetailMessage fills slots 0 to 3 and
     * setSameIdValue fills the sequence in slot 4.
     */
    private Map<Long, List<Object[]>> saveDetailoList;
    /**
     * Surplus quantity per key "lineId,matId". It arises when whole batches produce more than an
     * order needs and bulk production is on. dealProSubQty uses it up for later orders of the same
     * material on that line.
     */
    private Map<String, BigDecimal> lineMatIdToQty;
    /**
     * Remaining unscheduled quantity per order id. It is seeded from the row and lowered by every
     * step that schedules part of the order.
     */
    private Map<Long, BigDecimal> sourIdTounscheduledqty;

    /**
     * Pulls the scheme, line rule and unscheduled models from the environment, resets the per-run
     * collections and runs the split. It always returns an empty string.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        this.env = env;
        mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        mpsUnscheduModel = env.getService(MpsUnscheduModel.class);
        // Fresh collections for each run, so rows from an earlier doWork call are not saved again,
        // except entityIds.
        saveList = new ArrayList<>(16);
        saveDetailoList = new HashMap<>(16);
        lineMatIdToQty = new HashMap<>(16);
        sourIdTounscheduledqty = new HashMap<>(16);
        List<MpsMaToProLineModel> mpsMaToProLineModel = mpsProLineRuleModel.getMpsMaToProLineModel();
        List<MpsProductionLineModel> productionLineModels = mpsProLineRuleModel.getProductionLineModels();
        List<MpsWorkingCalendarModel> mpsWorkingCalendarModel = mpsProLineRuleModel.getMpsWorkingCalendarModel();
        branceLine(mpsMaToProLineModel, productionLineModels, mpsWorkingCalendarModel);
        return "";
    }




    private void branceLine(List<MpsMaToProLineModel> mpsMaToProLineModel, List<MpsProductionLineModel> productionLineModels, List<MpsWorkingCalendarModel> mpsWorkingCalendarModel) {
        MpsPlanResourceDataModel resourceDataModel = env.getService(MpsPlanResourceDataModel.class);
        DataSet unscheduData = resourceDataModel.getUnscheduData();
        Boolean noOtherLinePro = mpsPlanSchemeModel.getNoOtherLinePro();
        // Maps each line to the material it starts with in the schedule window. getChangeTime
        // reads this map and overwrites it, so changeover loss follows the previous material
        // across orders within the run.
        Map<Long, Long> lineToPreMat = new MpsWorkingCalendarModel().getInitMat(mpsWorkingCalendarModel, mpsPlanSchemeModel.getScheduBeginDate(),
                mpsPlanSchemeModel.getScheduEndDate());
        // Caches per material of the sorted candidate line ids and names. They are built once per
        // material and reused by later rows of that material.
        Map<Long, List<Long>> matIdToProLine = new HashMap<>(16);
        Map<Long, List<String>> matIdToProLineName = new HashMap<>(16);
        // Sequence written into detail slot 4. It advances after each line attempt that records a
        // capacity result. Existing-line rows and missing-line details reuse the current value
        // without advancing it.
        int detailSeq=1;
        while (unscheduData.hasNext()) {
            Row unScheduRow = unscheduData.next();
            Long matId = unScheduRow.getLong("materiel");
            // A nonzero appointed line wins; otherwise the calculated line is used. Null and 0
            // both count as no line.
            Long lineId = unScheduRow.getLong("entryentity.appointline");
            if (lineId == null || lineId.equals(0L)) {
                lineId = unScheduRow.getLong("entryentity.calcline");
            }
            Long orderId = unScheduRow.getLong("id");

            // Rows that already have a line get only a detail row with the assigned quantity and
            // the exsitProLine message. They get no header row, no entity id and no remaining
            // quantity.
            if (lineId != null && !lineId.equals(0L)) {
                Object[] saveDetailObject = new Object[5];
                BigDecimal assaginedqty = unScheduRow.getBigDecimal("entryentity.assaginedqty");
                setDetailMessage(saveDetailObject, orderId, assaginedqty, MpsPlanExcepetion.exsitProLine(), lineId);
                setSameIdValue(orderId, saveDetailObject,detailSeq);
                continue;
            }
            Long entryId = unScheduRow.getLong("entryentity.id");
            BigDecimal unscheduledqty = unScheduRow.getBigDecimal("entryentity.unscheduledqty");
            // Falls back to the header order quantity when the entry has no unscheduled quantity.
            if (unscheduledqty == null) {
                unscheduledqty = unScheduRow.getBigDecimal("orderqty");
            }
            // Seeds the remaining quantity. It is keyed by order id, so every later read and write
            // for this row goes through this map.
            sourIdTounscheduledqty.put(orderId, unscheduledqty);
            List<Long> sortProductionLineIds;
            List<String> sortProductionLineNames;
            if (!matIdToProLine.containsKey(matId)) {
                // First row of this material: the candidate lines are resolved once, and their ids
                // and names are cached side by side in the same order.
                List<MpsMaToProLineModel> sortProductionLineIdList = new MpsMaToProLineModel().getSortProductionLineIds(mpsMaToProLineModel, matId, mpsUnscheduModel);
                sortProductionLineIds = sortProductionLineIdList.stream().map(x -> x.getProductionLineid()).collect(Collectors.toList());
                matIdToProLine.put(matId, sortProductionLineIds);
                sortProductionLineNames = sortProductionLineIdList.stream().map(x -> x.getProductionLineName()).collect(Collectors.toList());
                matIdToProLineName.put(matId, sortProductionLineNames);
            } else {
                sortProductionLineIds = matIdToProLine.get(matId);
                sortProductionLineNames = matIdToProLineName.get(matId);
            }
            // Per-row copy from which lines are removed as they are used up. Removing from it
            // leaves the cached list intact for the next row of the same material.
            List<Long> sortProductionLineIds_clone=new ArrayList<>(sortProductionLineIds);
            // Filled by the capacity methods with preparation time in seconds for the material,
            // then read by getPerparAndLossCapa. A new map per row keeps one row's preparation
            // time from leaking into another.
            Map<Long, BigDecimal> matToPerparTime = new HashMap<>(16);
            if (entryId != null && entryId != 0) {
                entityIds.add(entryId.toString());
            }
            // No candidate line: noMatToProduction records a detail row and a line-0 header row
            // carrying the full quantity.
            if (sortProductionLineIds == null || sortProductionLineIds.isEmpty()) {
                noMatToProduction(orderId, entryId,detailSeq);
                detailSeq = detailSeq + 1;
                continue;
            }
            for (Long proLineId : sortProductionLineIds) {
                // Re-read on every line because the previous line may have scheduled part of the
                // order.
                unscheduledqty = sourIdTounscheduledqty.get(orderId);
                Object[] saveObject = new Object[8];
                Object[] saveDetailObject = new Object[5];
                boolean isContinue = true;
                MpsProductionLineModel productionLine = new MpsProductionLineModel().getProduction(productionLineModels, proLineId);
                if (productionLine == null) {
                    setDetailMessage(saveDetailObject, orderId, BigDecimal.ZERO, MpsPlanExcepetion.productionNotExist(Long.toString(proLineId)), 0L);
                    setSameIdValue(orderId, saveDetailObject,detailSeq);
                    continue;
                }
                BigDecimal totalCapa = productionLine.getTotalCapa();
                // Same "lineId,matId" key format as in dealProSubQty and setrObjectValue, so all
                // three reach the same surplus entry.
                String proMatId = proLineId + "," + matId;
                // With bulk production, a line without capacity is still tried when surplus exists
                // for this line and material, so that surplus can be used. Without bulk
                // production, capacity alone decides.
                if (mpsPlanSchemeModel.getBulkPro()) {
                    if (((lineMatIdToQty.get(proMatId) == null)
                            || BigDecimal.ZERO.compareTo(lineMatIdToQty.get(proMatId)) == 0)
                            && totalCapa.compareTo(BigDecimal.ZERO) <= 0) {//不存在余量，并且产能为0，则不排

                        boolean isTotalZero = setTotalIsZeroMessage(noOtherLinePro, saveDetailObject, orderId, entryId, productionLine, sortProductionLineIds_clone,sortProductionLineNames, unscheduledqty);
                        setSameIdValue(orderId, saveDetailObject,detailSeq);
                        // true means another candidate line remains, so the next one is tried.
                        // false means a line-0 header row for the remaining quantity has already
                        // been written, so the row is finished.
                        if (isTotalZero) {
                            detailSeq = detailSeq + 1;
                            continue;
                        } else {
                            detailSeq = detailSeq + 1;
                            break;
                        }
                    }
                } else if (totalCapa.compareTo(BigDecimal.ZERO) <= 0) {

                    boolean isTotalZero = setTotalIsZeroMessage(noOtherLinePro, saveDetailObject, orderId, entryId, productionLine, sortProductionLineIds_clone,sortProductionLineNames, unscheduledqty);
                    setSameIdValue(orderId, saveDetailObject,detailSeq);
                    if (isTotalZero) {
                        detailSeq = detailSeq + 1;
                        continue;
                    } else {
                        detailSeq = detailSeq + 1;
                        break;
                    }
                }

                // Each capacity type gives seconds of production. A is cycle time times quantity,
                // B is whole batches times beat time, and C is derived from daily output. For any
                // other value no time is computed, isContinue stays true, and a detail row holding
                // only its sequence is still recorded.
                String capacityType = productionLine.getCapacityType();
                if ("A".equals(capacityType)) {
                    BigDecimal unitCapa = unitHouBrance(productionLine, matId, unscheduledqty, matToPerparTime);
                    // Only type B passes its batch time here, because getPerparAndLossCapa adds
                    // changeover for type B only when that time is positive.
                    BigDecimal perparTime = getPerparAndLossCapa(productionLine, matId, lineToPreMat, proLineId, matToPerparTime, BigDecimal.ZERO, capacityType);
                    isContinue = setrObjectValue(orderId, entryId, proLineId, totalCapa, unitCapa, productionLine, saveObject, sortProductionLineIds_clone,sortProductionLineNames, noOtherLinePro, perparTime, saveDetailObject, matId);
                } else if ("B".equals(capacityType)) {
                    // Type B may first take the order's quantity from line surplus through
                    // dealProSubQty, which lowers the remaining quantity before the time is
                    // computed.
                    BigDecimal batchHourCapa = batchHourBrance(productionLine, matId,orderId, unscheduledqty, totalCapa, matToPerparTime, entryId);
                    BigDecimal perparTime = getPerparAndLossCapa(productionLine, matId, lineToPreMat, proLineId, matToPerparTime, batchHourCapa, capacityType);
                    isContinue = setrObjectValue(orderId, entryId, proLineId, totalCapa, batchHourCapa, productionLine, saveObject, sortProductionLineIds_clone,sortProductionLineNames, noOtherLinePro, perparTime, saveDetailObject, matId);
                } else if ("C".equals(capacityType)) {
                    BigDecimal dailyCapa = dailyCapa(productionLine, matId, lineId, unscheduledqty, matToPerparTime);
                    BigDecimal perparTime = getPerparAndLossCapa(productionLine, matId, lineToPreMat, proLineId, matToPerparTime, BigDecimal.ZERO, capacityType);
                    isContinue = setrObjectValue(orderId, entryId, proLineId, totalCapa, dailyCapa, productionLine, saveObject, sortProductionLineIds_clone,sortProductionLineNames, noOtherLinePro, perparTime, saveDetailObject, matId);
                }
                setSameIdValue(orderId, saveDetailObject,detailSeq);
                detailSeq = detailSeq + 1;
                // setrObjectValue returns false once the order is fully scheduled or no further
                // line may be tried.
                if (!isContinue) {
                    break;
                }
            }

        }
        // Publishes everything gathered to the model only after the whole data set has been read.
        saveCusparam();

    }

    /**
     * Handles a line with no capacity left. When noOtherLinePro is false, it writes a line-0
     * header row for the whole remaining quantity, naming this line, and returns false. Otherwise
     * it drops the line from the row's copy and returns true while other lines remain. Once none
     * remain, it writes the line-0 header row naming all candidate lines and returns false. Either
     * way the detail row carries the noOtherLineSchedu message for this line.
     */
    private Boolean setTotalIsZeroMessage(Boolean noOtherLinePro, Object[] saveDetailObject, Long id, Long entryId, MpsProductionLineModel productionLine, List<Long> sortProductionLineIds_clone, List<String> sortProductionLineNames,
                                          BigDecimal unscheduledqty) {
        if (!noOtherLinePro) {//不涉及后续产线，则跳出循环
            setDetailMessage(saveDetailObject, id, BigDecimal.ZERO, MpsPlanExcepetion.noOtherLineSchedu(), productionLine.getProductionlineid());
            Object[] saveObject_nullline = new Object[8];
            setObjectValue(saveObject_nullline, id, entryId, 0L, unscheduledqty, MpsPlanExcepetion.noLineSchedu(productionLine.getProductionLineiNumber()), unscheduledqty);
            saveList.add(saveObject_nullline);//没有余产能的产能没有单据，这里再加上
            return false;
        } else {
            sortProductionLineIds_clone.remove(Long.valueOf(productionLine.getProductionlineid()));
            setDetailMessage(saveDetailObject, id, BigDecimal.ZERO, MpsPlanExcepetion.noOtherLineSchedu(), productionLine.getProductionlineid());
            if (sortProductionLineIds_clone.size() == 0) {//没有其他产线
                Object[] saveObject_nullline = new Object[8];
                setObjectValue(saveObject_nullline, id, entryId, 0L, unscheduledqty, MpsPlanExcepetion.noLineSchedu(Joiner.on(",").join(sortProductionLineNames)), unscheduledqty);
                saveList.add(saveObject_nullline);//没有余产能的产能没有单据，这里再加上
                return false;
            }
        }
        return true;
    }

    /**
     * 未找到匹配物料与排产线的逻辑
     *
     * @param orderId
     * @param entryId
     * @param detailSeq
     */
    private void noMatToProduction(Long orderId, Long entryId,int detailSeq) {
        // The detail row is registered under the order with the caller's sequence.
        Object[] saveDetailObject = new Object[5];
        setDetailMessage(saveDetailObject, orderId, BigDecimal.ZERO, MpsPlanExcepetion.noMatToProduction(), 0L);
        setSameIdValue(orderId, saveDetailObject,detailSeq);
        Object[] headerNoLine = new Object[8];
        // The quantity seeded in branceLine, so the line-0 header row carries the full remaining
        // quantity as both scheduled and unscheduled value.
        BigDecimal unScheduledQty=sourIdTounscheduledqty.get(orderId);
        setObjectValue(headerNoLine, orderId, entryId, 0L, unScheduledQty, MpsPlanExcepetion.noMatToProduction(), unScheduledQty);
        saveList.add(headerNoLine);
    }

    /**
     * 为了一个排产单据有唯一key值
     *
     * @param id
     * @param saveDetailObject
     * @param detailSeq
     */
    public void setSameIdValue(Long id, Object[] saveDetailObject,int detailSeq) {
        // Rows of the same order are appended in call order under its id. For example, order 7
        // might collect rows with sequences 0, 3 and 4, where 0 comes from a surplus row written
        // by dealProSubQty.
        saveDetailObject[4] = detailSeq;
        if (saveDetailoList.containsKey(id)) {
            List<Object[]> list = saveDetailoList.get(id);
            list.add(saveDetailObject);
        } else {
            List<Object[]> list = new ArrayList<>(8);
            list.add(saveDetailObject);
            saveDetailoList.put(id, list);
        }
    }

    /**
     * 将值存入模型，方便用于后续保存
     */
    private void saveCusparam() {
        // Entity ids, header rows and detail rows go to the model together, so later saving sees
        // one consistent set.
        mpsUnscheduModel.setEntityId(entityIds);
        mpsUnscheduModel.setSaveValue(saveList);
        mpsUnscheduModel.setSaveDetailValue(saveDetailoList);
    }

    /**
     * 获取准备时间及损耗产量
     *
     * @param productionLine
     * @param matId
     * @param lineToPreMat
     * @param proLineId
     * @param matToPerparTime
     * @return
     */
    private BigDecimal getPerparAndLossCapa(MpsProductionLineModel productionLine, Long matId, Map<Long, Long> lineToPreMat, Long proLineId, Map<Long, BigDecimal> matToPerparTime, BigDecimal batchHourCapa, String capacityType) {
        // getChangeTime is always called, even when its result is not added, so the line's
        // previous material is updated in every case.
        BigDecimal changeTime = getChangeTime(productionLine, matId, lineToPreMat, proLineId);
        // Preparation time in seconds is stored by the capacity method that matched; it is zero
        // when none matched.
        BigDecimal perparTime = matToPerparTime.get(matId);
        if (perparTime == null) {
            perparTime = BigDecimal.ZERO;
        }
        // Example: preparation time 0.5 hour gives 1800 s. With a changeover of 600 s the result
        // is 2400 s. For type B the changeover is added only when the batch time is positive.
        if ("B".equals(capacityType)) {
            if (batchHourCapa.compareTo(BigDecimal.ZERO) > 0) {
                perparTime = perparTime.add(changeTime);
            }
        } else {
            perparTime = perparTime.add(changeTime);
        }
        return perparTime;
    }

    /**
     * 日产品对应数量分线
     *
     * @param productionLine
     * @param matId
     * @param lineId
     * @param unscheduledqty
     * @param matToPerparTime
     * @return
     */
    private BigDecimal dailyCapa(MpsProductionLineModel productionLine, Long matId, Long lineId, BigDecimal unscheduledqty, Map<Long, BigDecimal> matToPerparTime) {
        // Only schedule entries of type bd_material whose production id equals the material are
        // considered, and the first match wins. With no match the result is zero and the schedule
        // entry field keeps its earlier value.
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        BigDecimal totalCapa = productionLine.getTotalCapa();
        Integer workDayNum = productionLine.getWorkDayNum();
        BigDecimal capacityutilization = productionLine.getCapacityutilization();
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            BigDecimal preparetime = mpsProductionScheduModel.getPreparetime();
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();

            if ("bd_material".equals(mpsProductionScheduModel.getProductiontype()) && mpsProductionScheduModel.getProductionid() == matId.longValue()) {
                this.mpsProductionScheduModel = mpsProductionScheduModel;
                // Rewrites the shared schedule entry. Beat count becomes daily output times
                // utilization percent, for example 100 × 90 × 0.01 = 90. Beat time becomes total
                // capacity per work day.
                mpsProductionScheduModel.setBeatnum(mpsProductionScheduModel.getDailyproduction().multiply(capacityutilization).multiply(new BigDecimal("0.01")));
                mpsProductionScheduModel.setBeattime(totalCapa.divide(new BigDecimal(Integer.toString(workDayNum)), 8, RoundingMode.HALF_UP));
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                BigDecimal dailynums = mpsProductionScheduModel.getDailyproduction();
                // Capacity per unit times quantity, rounded to 8 places half-up. Example:
                // capacity 28800, daily output 100 and 1 work day give 288 per unit, and 50 units
                // give 14400.
                dailynums = totalCapa.divide(dailynums.multiply(new BigDecimal(Integer.toString(workDayNum))), 8, RoundingMode.HALF_UP).multiply(unscheduledqty);
                return dailynums;
            }

        }
        return BigDecimal.ZERO;

    }

    /**
     * <p>批次小时产能</p>
     */
    private BigDecimal batchHourBrance(MpsProductionLineModel productionLine, Long matId, Long id, BigDecimal unscheduledqty, BigDecimal totalCapa, Map<Long, BigDecimal> matToPerparTime, Long entryId) {
        // Checks schedule entries in order: bd_material matches by id, bd_materialgroup through
        // the material type sets, and bd_materialcontrolgroup through the control group sets. The
        // first match sets preparation time, uses surplus, computes the batch time and becomes the
        // current schedule entry. The result is zero if no entry matches.
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        Map<Long, Set<Long>> matTypeTomat = mpsUnscheduModel.getMatTypeTomat();
        Map<Long, Set<Long>> matGroupTomat = mpsUnscheduModel.getMatGroupTomat();
        BigDecimal useTime = BigDecimal.ZERO;
        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            BigDecimal beatTime = mpsProductionScheduModel.getBeattime();
            String timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            BigDecimal preparetime = mpsProductionScheduModel.getPreparetime();
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            BigDecimal beatnum = mpsProductionScheduModel.getBeatnum();
            long productionlineid = productionLine.getProductionlineid();
            if ("bd_material".equals(mpsProductionScheduModel.getProductiontype())) {
                Long productionid = mpsProductionScheduModel.getProductionid();
                if (!(productionid.equals(matId))) {
                    continue;
                }
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                // Surplus from an earlier order on this line may cover all or part of the
                // quantity.
                dealProSubQty(productionlineid, unscheduledqty, id, entryId, matId);
                // The time is computed only for what remains after the surplus was used.
                unscheduledqty = sourIdTounscheduledqty.get(id);
                useTime = getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, productionlineid, matId, unscheduledqty, totalCapa);
                this.mpsProductionScheduModel = mpsProductionScheduModel;
                break;
            } else if ("bd_materialgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                long productionid = mpsProductionScheduModel.getProductionid();
                Set<Long> matIds = matTypeTomat.get(productionid);
                if (matIds == null || !(matIds.contains(matId))) {
                    continue;
                }
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                dealProSubQty(productionlineid, unscheduledqty, id, entryId, matId);
                unscheduledqty = sourIdTounscheduledqty.get(id);
                useTime = getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, productionlineid, matId, unscheduledqty, totalCapa);
                this.mpsProductionScheduModel = mpsProductionScheduModel;
                break;
            } else if ("bd_materialcontrolgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                long productionid = mpsProductionScheduModel.getProductionid();
                Set<Long> matIds = matGroupTomat.get(productionid);
                if (matIds == null || !(matIds.contains(matId))) {
                    continue;
                }
                getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                dealProSubQty(productionlineid, unscheduledqty, id, entryId, matId);
                unscheduledqty = sourIdTounscheduledqty.get(id);
                useTime = getBatchHourCapaByMat(beatnum, beatTime, timeunitnumber, productionlineid, matId, unscheduledqty, totalCapa);
                this.mpsProductionScheduModel = mpsProductionScheduModel;
                break;
            }
        }
        return useTime;
    }


    private void dealProSubQty(long lineId, BigDecimal unscheduledqty, Long id, Long entryId, Long matId) {
        // Only acts when a surplus entry exists for this line and material. Example: surplus 30
        // and quantity 50 give a saved quantity of 30, surplus 0 and a remaining 20. Surplus 80
        // gives a saved quantity of 50, surplus 30 and a remaining 0.
        String lineMatId = lineId + "," + matId;
        if (lineMatIdToQty.containsKey(lineMatId)) {
            BigDecimal subQty = lineMatIdToQty.get(lineMatId);
            BigDecimal saveNum;
            if (subQty.compareTo(unscheduledqty) >= 0) {
                lineMatIdToQty.put(lineMatId, subQty.subtract(unscheduledqty));
                saveNum = unscheduledqty;
                sourIdTounscheduledqty.put(id, BigDecimal.ZERO);
            } else {
                saveNum = subQty;
                lineMatIdToQty.put(lineMatId, BigDecimal.ZERO);
                sourIdTounscheduledqty.put(id, unscheduledqty.subtract(subQty));
            }
            // The covered part becomes its own header row on this line, with a detail row of
            // sequence 0. This happens even when the stored surplus is zero.
            Object[] saveObject = new Object[8];
            Object[] saveDetailObject = new Object[5];
            setObjectValue(saveObject, id, entryId, lineId, saveNum, "", saveNum);
            setDetailMessage(saveDetailObject, id, saveNum, "", 0L);
            setSameIdValue(id, saveDetailObject,0);
            saveList.add(saveObject);
        }

    }

    private BigDecimal getBatchHourCapaByMat(BigDecimal beatnum, BigDecimal beatTime, String timeunitnumber, Long lineId, Long matId, BigDecimal unscheduledqty, BigDecimal totalCapa) {


        // The beat time is converted to seconds; any unit other than hour or minute is taken as
        // already in seconds.
        if ("hour".equals(timeunitnumber)) {
            beatTime = beatTime.multiply(new BigDecimal(3600));
        } else if ("minute".equals(timeunitnumber)) {
            beatTime = beatTime.multiply(new BigDecimal(60));
        }
        // The number of batches is rounded up. Example: quantity 250, beat count 100 and beat 2
        // minutes (120 s) give 2 remainder 50, so 3 × 120 = 360 s. beatnum must be nonzero, since
        // BigDecimal division by zero throws ArithmeticException.
        BigDecimal batchCount = unscheduledqty.divide(beatnum, 0, RoundingMode.DOWN);
        BigDecimal remainder = unscheduledqty.remainder(beatnum);
        if (remainder.compareTo(BigDecimal.ZERO) > 0) {
            beatTime = beatTime.multiply(batchCount.add(BigDecimal.ONE));
        } else {
            beatTime = beatTime.multiply(batchCount);
        }
        return beatTime;
    }

    private BigDecimal getChangeTime(MpsProductionLineModel productionLine, Long matId, Map<Long, Long> lineToPreMat, Long proLineId) {

        // When the scheme ignores changeover loss, this returns at once and leaves the line's
        // previous material unchanged.
        if (mpsPlanSchemeModel.getIgnoreChangeLineLoss()) {
            return BigDecimal.ZERO;
        }

        // A line with no previous material gets no loss and just records the current material.
        if (lineToPreMat.containsKey(proLineId)) {
            Long preMatId = lineToPreMat.get(proLineId);
            Map<Long, Long> matTomatType = mpsUnscheduModel.getMatTomatType();
            Map<Long, Long> matTomatGroup = mpsUnscheduModel.getMatTomatGroup();

            List<MpsChangeLineModel> mpsChangeLineModels = productionLine.getMpsChangeLineModels();
            // Rules are checked in list order, and the first rule whose before side and after side
            // both match supplies the loss. The before side matches the previous material by id,
            // by material type or by control group; F matches any previous material. Ids are
            // compared as strings.
            for (MpsChangeLineModel mpsChangeLineModel : mpsChangeLineModels) {
                Boolean isCon = false;
                String changeBeforeType = mpsChangeLineModel.getChangeBeforeType();
                String changeBeforePro = mpsChangeLineModel.getChangeBeforePro();
                String changeAfterType = mpsChangeLineModel.getChangeAfterType();
                String changeAfterPro = mpsChangeLineModel.getChangeAfterPro();
                BigDecimal changeLoss = mpsChangeLineModel.getChangeLoss();
                String timeunitNumber = mpsChangeLineModel.getTimeunitNumbers();
                // The loss is converted to seconds so it can be added to production time.
                if ("hour".equals(timeunitNumber)) {
                    changeLoss = changeLoss.multiply(new BigDecimal(3600));
                } else if ("minute".equals(timeunitNumber)) {
                    changeLoss = changeLoss.multiply(new BigDecimal(60));
                }

                if ("bd_material".equals(changeBeforeType)) {
                    if (StringUtils.equals(changeBeforePro, preMatId.toString())) {
                        isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                    }
                } else if ("bd_materialgroup".equals(changeBeforeType)) {
                    Long matType = matTomatType.get(preMatId);
                    if (StringUtils.equals(changeBeforePro, matType.toString())) {
                        isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                    }
                } else if ("bd_materialcontrolgroup".equals(changeBeforeType)) {
                    Long matGroup = matTomatGroup.get(preMatId);
                    if (StringUtils.equals(changeBeforePro, matGroup.toString())) {
                        isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                    }
                } else if ("F".equals(changeBeforeType)) {
                    isCon = getChangeLossCapa(changeAfterType, changeAfterPro, matId, matTomatType, matTomatGroup);
                }
                if (isCon) {
                    // The current material becomes the line's previous material for the next order
                    // placed on this line.
                    lineToPreMat.put(proLineId, matId);
                    return changeLoss;
                }
            }
        }

        lineToPreMat.put(proLineId, matId);
        return BigDecimal.ZERO;
    }

    private Boolean getChangeLossCapa(String changeAfterType, String changeAfterPro, Long matId, Map<Long, Long> matTomatType, Map<Long, Long> matTomatGroup) {


        // After-side matching for the current material: by id, by material type or by control
        // group, and F matches any material. It returns false for an unknown type.
        if ("bd_material".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matId.toString())) {
                return true;
            }
        } else if ("bd_materialgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatType.get(matId).toString())) {
                return true;
            }
        } else if ("bd_materialcontrolgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatGroup.get(matId).toString())) {
                return true;
            }
        } else if ("F".equals(changeAfterType)) {
            return true;
        }
        return false;

    }

    /**
     * 设置排产详情及保存的设置
     *
     * @param id
     * @param entryId
     * @param proLineId
     * @param totalCapa
     * @param unitCapa
     * @param productionLine
     * @param saveObject
     * @param noOtherLinePro
     * @param perparTime
     * @param saveDetailObject
     * @param matId
     */

    private boolean setrObjectValue(Long id, Long entryId, Long proLineId, BigDecimal totalCapa, BigDecimal unitCapa, MpsProductionLineModel productionLine, Object[] saveObject, List<Long> sortProductionLineIds_clone,
                                    List<String> sortProductionLineNames, Boolean noOtherLinePro, BigDecimal perparTime, Object[] saveDetailObject, Long matId) {
        // Both parts are in seconds: production time plus preparation and changeover time.
        BigDecimal allUseCapa = unitCapa.add(perparTime);
        BigDecimal unscheduledqty = sourIdTounscheduledqty.get(id);
        // The whole order fits. bathNum is how many units the computed time yields, rounded up.
        // For type B, 3 batches × 100 = 300 against a need of 250 leaves a surplus of 50, stored
        // when bulk production is on.
        if (totalCapa.compareTo(allUseCapa) >= 0) {//可以全部排产
            BigDecimal beattime = mpsProductionScheduModel.getBeattime();
            String timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            BigDecimal calctime = calctime(timeunitnumber, beattime);
            BigDecimal bathNum = unitCapa.multiply(mpsProductionScheduModel.getBeatnum()).divide(calctime, 0, RoundingMode.UP);
            if (bathNum.compareTo(unscheduledqty) > 0) {
                if (mpsPlanSchemeModel.getBulkPro()) {
                    String lineMatId = proLineId + "," + matId;
                    lineMatIdToQty.put(lineMatId, bathNum.subtract(unscheduledqty));
                }
            }

            // The header row records the demand itself, not the batch-rounded output.
            unitCapa = unscheduledqty;//批次整除问题，排产数量可能大于实际需求的数量
            setObjectValue(saveObject, id, entryId, proLineId, unitCapa, "", unitCapa);
            // The line keeps the unused capacity for the next order placed on it, and the detail
            // row shows that value.
            BigDecimal remainingCapa = totalCapa.subtract(allUseCapa);
            setDetailMessage(saveDetailObject, id, remainingCapa, "", proLineId);

            if (remainingCapa.compareTo(BigDecimal.ZERO) < 0) {
                remainingCapa = BigDecimal.ZERO;
            }
            // The order is done, so its remaining quantity is zero and false ends the line loop.
            sourIdTounscheduledqty.put(id, BigDecimal.ZERO);
            productionLine.setTotalCapa(remainingCapa);
            sortProductionLineIds_clone.remove(proLineId);
            saveList.add(saveObject);
            return false;
        } else {//部分排产
            BigDecimal beattime = mpsProductionScheduModel.getBeattime();
            String timeunitnumber = mpsProductionScheduModel.getTimeunitnumber();
            BigDecimal calctime = calctime(timeunitnumber, beattime);
            // Partial fit: whole beats fit into capacity after preparation time. Example: capacity
            // 1000 s, preparation 100 s and beat 120 s give 7 beats remainder 60. With
            // BeatTimeAddSchedu set, an eighth beat is allowed. Capacity is then replaced by beats
            // times beat time.
            BigDecimal totalbeat = totalCapa.subtract(perparTime).divide(calctime, 0, RoundingMode.DOWN);
            BigDecimal remainder = totalCapa.subtract(perparTime).remainder(calctime);
            if (remainder.compareTo(BigDecimal.ZERO) >= 0) {
                if (mpsPlanSchemeModel.getBeatTimeAddSchedu()) {
                    totalbeat = totalbeat.add(BigDecimal.ONE);
                }
                totalCapa = calctime.multiply(totalbeat);//总节拍时间
            }
            // Units the beats yield, rounded up and floored at zero. For example, 7 beats × 120 s
            // × 100 / 120 gives 700.
            BigDecimal num = totalCapa.multiply(mpsProductionScheduModel.getBeatnum()).divide(calctime, 0, RoundingMode.UP);
            if (BigDecimal.ZERO.compareTo(num) > 0) {
                num = BigDecimal.ZERO;
            }
            // If the beats cover the demand, the scheduled quantity is capped at the demand, and
            // with bulk production the excess is kept as surplus for this line and material.
            if (num.compareTo(unscheduledqty) >= 0) {//需求值小于实际排程
                if (mpsPlanSchemeModel.getBulkPro()) {
                    String lineMatId = proLineId + "," + matId;
                    lineMatIdToQty.put(lineMatId, num.subtract(unscheduledqty));
                }

                num = unscheduledqty;
            }

            setObjectValue(saveObject, id, entryId, proLineId, num, "", num);
            BigDecimal remainingQty = unscheduledqty.subtract(num);
            if (BigDecimal.ZERO.compareTo(remainingQty) > 0) {
                remainingQty = BigDecimal.ZERO;
            }
            // Whatever this line could not cover stays with the order, and the line's capacity is
            // set to zero for later orders.
            sourIdTounscheduledqty.put(id, remainingQty);
            productionLine.setTotalCapa(BigDecimal.ZERO);
            // With noOtherLinePro false, the row stops at this line. A header row is written for
            // the scheduled part, and a line-0 header row naming this line for any positive
            // remainder.
            if (!noOtherLinePro) {//不涉及多产线,则跳出循环
                setDetailMessage(saveDetailObject, id, BigDecimal.ZERO, MpsPlanExcepetion.noOtherLineSchedu(), proLineId);
                Object[] saveObject_nullline = new Object[8];
                if (BigDecimal.ZERO.compareTo(num) <= 0) {
                    saveList.add(saveObject);
                }
                if (BigDecimal.ZERO.compareTo(remainingQty) < 0) {
                    setObjectValue(saveObject_nullline, id, entryId, 0L, remainingQty, MpsPlanExcepetion.noLineSchedu(productionLine.getProductionLineiNumber()), remainingQty);
                    saveList.add(saveObject_nullline);//有余产能的产能，所有产线都没有
                }
                return false;
            } else {
                // Otherwise the line is dropped from the row's copy. When no candidate line is
                // left, a line-0 header row naming all candidate lines takes the remainder; else
                // true lets the loop try the next line.
                sortProductionLineIds_clone.remove(proLineId);
                setDetailMessage(saveDetailObject, id, BigDecimal.ZERO, MpsPlanExcepetion.noOtherLineSchedu(), proLineId);
                saveList.add(saveObject);
                if (sortProductionLineIds_clone.size() == 0) {//没有其他产线
                    Object[] saveObject_nullline = new Object[8];
                    setObjectValue(saveObject_nullline, id, entryId, 0L, remainingQty, MpsPlanExcepetion.noLineSchedu(Joiner.on(",").join(sortProductionLineNames)), remainingQty);
                    saveList.add(saveObject_nullline);
                    return false;
                }
            }
        }
        return true;
    }

    public void setObjectValue(Object[] saveObject, Long id, Long entryId, Long lineId, BigDecimal unitCapa, String exception, BigDecimal unscheduledqty) {
        // Layout: 0 order id, 1 entry id, 2 line id (0 means no line), 3 the unscheduledqty
        // argument, 4 the quantity with null treated as zero, 5 message, 6 the constant 1, 7 the
        // environment context id.
        saveObject[0] = id;
        saveObject[1] = entryId;
        saveObject[2] = lineId;
        if (unitCapa == null) {
            unitCapa = BigDecimal.ZERO;
        }
        saveObject[3] = unscheduledqty;
        saveObject[4] = unitCapa;
        saveObject[5] = exception;
        saveObject[6] = 1;
        saveObject[7] = env.getCtxId();
    }

    public void setDetailMessage(Object[] saveObject, Long id, BigDecimal subTotalCapa, String exception, Long calcLineId) {
        // Layout: 0 order id, 1 message, 2 remaining capacity or quantity, 3 line id. Slot 4, the
        // sequence, is filled by setSameIdValue.
        saveObject[0] = id;
        saveObject[1] = exception;
        saveObject[2] = subTotalCapa;
        saveObject[3] = calcLineId;
    }

    /**
     * <p>单台小时产能</p>
     *
     * @param productionLine
     * @param matId
     * @return
     */
    private BigDecimal unitHouBrance(MpsProductionLineModel productionLine, Long matId, BigDecimal unscheduledqty, Map<Long, BigDecimal> matToPerparTime) {

        // The field is set on every loop pass, so it holds the last entry inspected even without a
        // match. The first matching entry returns cycle time in seconds times quantity. With no
        // match the result is ONE.
        List<MpsProductionScheduModel> mpsProductionScheduModels = productionLine.getMpsProductionScheduModels();
        Map<Long, Set<Long>> matTypeTomat = mpsUnscheduModel.getMatTypeTomat();
        Map<Long, Set<Long>> matGroupTomat = mpsUnscheduModel.getMatGroupTomat();

        for (MpsProductionScheduModel mpsProductionScheduModel : mpsProductionScheduModels) {
            this.mpsProductionScheduModel = mpsProductionScheduModel;
            Long productionid = mpsProductionScheduModel.getProductionid();
            BigDecimal productioncycle = mpsProductionScheduModel.getBeattime();
            String cycleunitNumber = mpsProductionScheduModel.getTimeunitnumber();
            String preparetimeUnitNumber = mpsProductionScheduModel.getPreparetimeUnitNumber();
            BigDecimal preparetime = mpsProductionScheduModel.getPreparetime();

            if ("bd_material".equals(mpsProductionScheduModel.getProductiontype())) {
                if (productionid.equals(matId)) {
                    getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                    return getHouNum(productioncycle, cycleunitNumber, unscheduledqty);
                }
                continue;
            } else if ("bd_materialgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                Set<Long> matIds = matTypeTomat.get(productionid);
                if (matIds != null && matIds.contains(matId)) {
                    getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                    return getHouNum(productioncycle, cycleunitNumber, unscheduledqty);
                }
            } else if ("bd_materialcontrolgroup".equals(mpsProductionScheduModel.getProductiontype())) {
                Set<Long> matIds = matGroupTomat.get(productionid);
                if (matIds != null && matIds.contains(matId)) {
                    getPerparTime(matToPerparTime, preparetimeUnitNumber, preparetime, matId);
                    return getHouNum(productioncycle, cycleunitNumber, unscheduledqty);
                }
            }
        }
        return BigDecimal.ONE;

    }

    private void getPerparTime(Map<Long, BigDecimal> matToPerparTime, String preparetimeUnitNumber, BigDecimal preparetime, Long matId) {
        // Preparation time is stored in seconds for the material and overwrites any earlier value
        // for it. Units other than hour and minute are left as given.
        if ("hour".equals(preparetimeUnitNumber)) {
            preparetime = preparetime.multiply(new BigDecimal(3600));
        } else if ("minute".equals(preparetimeUnitNumber)) {
            preparetime = preparetime.multiply(new BigDecimal(60));
        }
        matToPerparTime.put(matId, preparetime);
    }

    public BigDecimal calctime(String timeUnitNUmber, BigDecimal time) {
        // Same seconds conversion as elsewhere; setrObjectValue uses it for beat time.
        if ("hour".equals(timeUnitNUmber)) {
            return time.multiply(new BigDecimal(3600));
        } else if ("minute".equals(timeUnitNUmber)) {
            return time.multiply(new BigDecimal(60));
        }
        return time;

    }

    /**
     * <p>获取工时</p>
     *
     * @param productioncycle
     * @param cycleunitNumber
     * @param unscheduledqty
     * @return
     */
    private BigDecimal getHouNum(BigDecimal productioncycle, String cycleunitNumber, BigDecimal unscheduledqty) {
        // Example: a cycle of 2 minutes is 120 s, and 30 units give 120 × 30 = 3600 s.
        if ("hour".equals(cycleunitNumber)) {
            productioncycle = productioncycle.multiply(new BigDecimal(3600));
        } else if ("minute".equals(cycleunitNumber)) {
            productioncycle = productioncycle.multiply(new BigDecimal(60));
        }
        productioncycle = productioncycle.multiply(unscheduledqty);
        return productioncycle;
    }


}
