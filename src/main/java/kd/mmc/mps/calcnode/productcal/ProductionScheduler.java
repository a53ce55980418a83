/*
 * Schedules unscheduled demand orders onto one production line, day by day and shift by shift. The
 * output is a list of ScheduleResult rows, each holding either an allocated quantity with begin
 * and end times or an exception message. initEnv must run first, because it loads the working
 * calendars and the plan scheme into static fields. schedule then fills batch data on the orders,
 * loads locked plans and sorts the orders by sequence and priority. For each date it cuts shifts
 * around the locked plans into free segments, applies changeover loss and changeover limits, and
 * lets allocateShift and handlePartialScheduling use up segment capacity and lower each order's
 * remaining quantity. shiftLastEndTimeMap keeps consecutive orders back to back inside a segment,
 * while materialRemainMap and catchScheduleResult let surplus from rounding up to whole batches
 * cover later orders of the same material.
 */
package kd.mmc.mps.calcnode.productcal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.calcnode.model.MpsChangeLineModel;
import kd.mmc.mps.calcnode.model.MpsMutualModel;
import kd.mmc.mps.calcnode.model.MpsProLineRuleModel;
import kd.mmc.mps.calcnode.model.MpsProductionLineModel;
import kd.mmc.mps.calcnode.model.MpsProductionScheduModel;
import kd.mmc.mps.calcnode.model.MpsShiftModel;
import kd.mmc.mps.calcnode.model.MpsUnscheduModel;
import kd.mmc.mps.calcnode.model.MpsWorkingCalendarModel;
import kd.mmc.mps.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.mps.calcnode.productcal.model.LockedProductionPlan;
import kd.mmc.mps.calcnode.productcal.model.Order;
import kd.mmc.mps.calcnode.productcal.model.ScheduleResult;
import kd.mmc.mps.calcnode.productcal.model.ShiftSegmentKey;
import kd.mmc.mps.calcnode.productcal.model.TimeSegment;
import kd.mpscmm.msplan.business.helper.PriorityCalculationHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

import org.apache.commons.lang.SerializationUtils;

/**
 * Holds per-run state on the instance (maps, locked plans, cached results) and shared state in
 * static fields, so one instance is meant to be initialised with initEnv and then driven through
 * schedule.
 */
public class ProductionScheduler {
    private static final Log log = LogFactory.getLog(ProductionScheduler.class);

    private ExecutionEnv env;
    /**
     * planSchemeModel and mpsWorkingCalendarModel are static and assigned in getCalendarModel, so
     * every instance reads the values from the most recent initEnv call. schedule dereferences
     * planSchemeModel directly, which requires initEnv to have run first.
     */
    static MpsPlanSchemeModel planSchemeModel = null;
    static List<MpsWorkingCalendarModel> mpsWorkingCalendarModel = new ArrayList<>(16);
    /**
     * These three strings are the keys of the map built by calculateProductionTime;
     * handlePartialScheduling reads the start, end and batch-end dates back with the same keys.
     */
    static String scheduleBegin = "startTime";
    static String scheduleEnd = "endTime";
    static String scheduleBatchEnd = "batchEndTime";
    /**
     * Copied from the line at the start of schedule and handed to
     * PriorityCalculationHelper.sortByDataSet when sortOrders ranks the orders.
     */
    Long demandpriority;
    /**
     * Set inside the allocation loop of schedule just before allocateShift runs; the static
     * calculateProductionTime reads it to decide whether the start time is pushed back by the
     * changeover loss. Being static, it is shared by every instance.
     */
    static Boolean isChangeMaterial;
    /**
     * Supplies the material-to-type and material-to-group maps that getChangeTime uses to match
     * changeover rules; assigned in getCalendarModel.
     */
    private MpsUnscheduModel mpsUnscheduModel;
    /**
     * Source entry ids of the orders being scheduled, filled by sortOrders and used as the
     * in-filter by getSelectDataSet.
     */
    private List<Long> unscheduData;
    /**
     * Comma-separated field list built by getAllSelectField at the start of schedule;
     * getSelectDataSet reads it, so it must be set before sortOrders runs.
     */
    private String allSelectField;
    /**
     * 缓存物料剩余量
     */
    private Map<Long, BigDecimal> materialRemainMap = new HashMap<>(16);
    /**
     * 缓存物料计量单位
     */
    private static Map<Long, DynamicObject> unitMap = new HashMap<>(16);
    /**
     * 固定排产信息
     */
    private List<LockedProductionPlan> lockedPlans = new ArrayList<>(16);

    /**
     * 存储每个分段的最后结束时间，Key 为 (班次ID, 分段开始时间戳)
     */
    private Map<ShiftSegmentKey, Date> shiftLastEndTimeMap = new HashMap<>(16);


    /**
     * Deep copies, made with SerializationUtils.clone, of results whose quantity is not a whole
     * number of batches; they are recorded only in bulk mode. createBatchScheduleResult consumes
     * and removes one entry to cover a later order of the same material on the same line. Neither
     * this list nor materialRemainMap is cleared when schedule starts.
     */
    List<ScheduleResult> catchScheduleResult = new ArrayList<>(16);

    /**
     * 初始化执行环境并获取生产日历模型
     *
     * @param executionEnv 执行环境对象
     */
    public void initEnv(ExecutionEnv executionEnv) {
        this.env = executionEnv;
        // getCalendarModel reads its services from env, so env has to be assigned before this
        // call.
        getCalendarModel();
    }

    /**
     * 执行生产排程的核心方法
     * 该方法根据生产线、订单等信息，进行生产排程操作
     *
     * @param line   当前生产线模型，包含了生产线的相关信息
     * @param orders 待排程的客户需求列表，其中包括订单的各种属性
     * @return 返回排程结果列表，包含了每个订单的排程详情
     */
    public List<ScheduleResult> schedule(MpsProductionLineModel line, List<Order> orders) {
        // Per-call settings: the line's demand priority rule drives sortOrders, and the changeover
        // flag starts false for the first allocation.
        demandpriority = line.getDemandpriority();
        isChangeMaterial = Boolean.FALSE;
        // 记录所有选择的字段，用于后续的处理
        allSelectField = getAllSelectField();
        // 如果待排程的订单为空，则直接返回空的排程结果列表
        if (orders.size() == 0) {
            // Returned before locked plans are loaded, so an empty order list yields no exception
            // rows at all.
            return new ArrayList<>(1);
        }

        // Must run before sortOrders and allocation. It sets tact time, batch quantity, cycle,
        // prepare time and daily output on each order, and it loads base units into unitMap for
        // getBaseQty.
        buildOrderBatchInfo(line, orders);

        // Loads locked plans for every line that start on or after the scheme begin date;
        // getLockedPlansForLineAndDate later narrows them to this line and each day.
        setLockedProductionPlans();

        // 初始化排程结果列表
        List<ScheduleResult> results = new ArrayList<>();

        //清理上次分段数据
        shiftLastEndTimeMap.clear();
        // 获取排产天数
        int totalDays = planSchemeModel.getPlanDys();
        // Example: 10 plan days with 3 locked days leaves 7 schedule dates, the first one 3 days
        // after the scheme begin date.
        int planLockDys = planSchemeModel.getPlanLockDys();
        // 排产开始天数 = 排产天数-锁定天数
        totalDays = totalDays - planLockDys;
        // 总排产天数 <= 0 不进行排产
        if (totalDays <= 0) {
            // The message row uses createException, so it has no order and is flagged as a detail
            // row.
            results.add(createException(ResManager.loadKDString("排产开始天数减去锁定天数后排产天数小于0不进行排产。", "ProductionScheduler_5", "mmc-mps-mservice-calcnode", new Object[0])));
            return results;
        }
        // 对订单进行优先级排序
        List<Order> sortedOrders = sortOrders(orders);

        Date currentDate = planSchemeModel.getScheduBeginDate();
        // 当前日期加上计划锁定天数
        currentDate = getNextDay(currentDate, planLockDys);
        // 生成排产日期
        Date[] scheduleDates = generateScheduleDates(currentDate, totalDays);
        // 遍历每个排产日期进行排产
        for (Date scheduleDate : scheduleDates) {
            // 当日的换产次数
            int currentChangeovers = 0;
            // 每天开始前清空，不能带至前一天
            shiftLastEndTimeMap.clear();
            // 获取当天的班次模型
            MpsWorkingCalendarModel dailyCalendarModel = getDailyCalendarModel(line, scheduleDate);

            // A missing calendar or a non-working day only adds an exception row; pending orders
            // keep their quantity and are tried again on the next date.
            if (null == dailyCalendarModel) {
                // 如果当天的班次模型为空，则记录异常信息
                results.add(createException(ResManager.loadKDString("该天“%1$s”的生产线“%2$s”无生产日历，请检查。", "ProductionScheduler_9", "mmc-mrp-mservice-calcnode", new Object[]{scheduleDate, line.getProductionlineid()})));
                continue;
            }
            Boolean workDay = dailyCalendarModel.getWorkDay();
            if (!workDay) {
                results.add(createException(ResManager.loadKDString("该天“%1$s”的生产日历非工作日。", "ProductionScheduler_10", "mmc-mrp-mservice-calcnode", new Object[]{scheduleDate})));
                continue;
            }
            // 获取初始物料
            long currentMaterial = dailyCalendarModel.getInitMat();
            // 拷贝班次数据，以免直接修改原始数据
            List<MpsShiftModel> dailyShifts = dailyCalendarModel.getShiftModels();
            // The list is a new list of the same shift objects. Removing shifts from it leaves the
            // calendar's own list intact, but capacity written to these shift objects stays in the
            // calendar model, and hasRemainingShifts reads it there. currentMaterial starts from
            // the day model's initial material, which handlePartialScheduling overwrites with each
            // allocated material; zero means no previous material when changeovers are counted.
            List<MpsShiftModel> remainingShifts = new ArrayList<>(dailyShifts);

            // 如果当天没有班次，则跳过继续排产
            if (remainingShifts.isEmpty()) {
                continue;
            }

            // Only locked plans on this line whose span overlaps this calendar day are kept. They
            // reduce shift capacity once up front and later split shifts into free segments.
            List<LockedProductionPlan> dailyLockedPlans = getLockedPlansForLineAndDate(line.getProductionlineid(), scheduleDate);
            //根据固定排产内容初始化当日班次
            if (!dailyLockedPlans.isEmpty()) {
                // Capacity is lowered here once per day; the later splitting only decides where in
                // the shift the remaining time can be placed.
                initShiftsWithLockedPlans(remainingShifts, dailyLockedPlans, scheduleDate);
            }
            //根据计划需求日期和订单插单规则获取当日排产订单
            List<Order> finalOrdersForToday = processOrdersWithDemandDate(sortedOrders, scheduleDate);
            // processOrdersWithDemandDate has already dropped finished orders and orders whose
            // demand date is still ahead, and it may have moved orders demanded exactly today to
            // the front.
            if (finalOrdersForToday.isEmpty()) {
                continue;
            }
            // 将班次分段的开始时间存进MAP
            for (MpsShiftModel shift : remainingShifts) {
                // Seeds shiftLastEndTimeMap with the start of each shift's free segment, so the
                // first order placed there begins at the segment start. The map was cleared at the
                // top of the day so that end times never carry over from the previous date.
                List<TimeSegment> timeSegments = splitShiftByLockedPlans(shift, dailyLockedPlans, scheduleDate);
                if(timeSegments.isEmpty()){
                    continue;
                }
                for(TimeSegment segment: timeSegments) {
                    //分段的开始时间
                    Date segmentStartDate = new Date(segment.getStartTime());
                    ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), segment.getStartTime());
                    shiftLastEndTimeMap.put(key, segmentStartDate);
                    // When locks cut a shift into several segments, only the first one is seeded
                    // here; the other segments get their key in the allocation loop the first time
                    // they are reached.
                    if (timeSegments.size() > 1) {
                        //班次被锁定计划分为多段时只记录第一段
                        break;
                    }
                }
            }
            // 遍历当天的每个订单
            for (Order order : finalOrdersForToday) {
                // 获取订单的物料ID
                long material = order.getMaterial();
                // 获取忽略换线率的标志
                Boolean ignoreChangeLineLoss = planSchemeModel.getIgnoreChangeLineLoss();
                // 初始化换线损失时间
                BigDecimal currentChangeLoss = BigDecimal.ZERO;
                // 如果没有设置忽略换线损失，则获取换线时间损失
                if (!ignoreChangeLineLoss) {
                    // Changeover loss in hours from the material last made on the line to this
                    // order's material. Changeover rules are checked in list order, and the result
                    // is zero when none matches.
                    currentChangeLoss = getChangeTime(line, currentMaterial, material);
                }
                // 如果订单剩余量为0，则直接跳过
                if (order.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                    // Orders already finished, for example on an earlier date or by a batch
                    // surplus, are skipped.
                    continue;
                }
                // 创建批量生产调度结果
                ScheduleResult batchScheduleResult = createBatchScheduleResult(order, line);
                if (null != batchScheduleResult) {
                    results.add(batchScheduleResult);
                }
                // 获取实际需要生产的数量
                BigDecimal actualQty = order.getRemainingQty();
                // 循环处理每个班次，直到实际生产数量为0
                while (actualQty.compareTo(BigDecimal.ZERO) > 0) {
                    // 检查剩余班次列表是否为空，若为空则记录结果，跳出循环，到下一天排产
                    if (remainingShifts.isEmpty()) {
                        // No shifts are left today, so the open quantity is written back; a later
                        // date or the final shortage check picks it up.
                        order.setRemainingQty(actualQty);
                        break;
                    }
                    // 获取当前即将排产的班次
                    remainingShifts.sort(Comparator.comparingLong(MpsShiftModel::getBeginTime));
                    MpsShiftModel currentShift = remainingShifts.get(0);
                    // 检查订单与班次的互斥关系，如果存在冲突，则记录结果，跳出循环，停止排产
                    // 本次排产与排产计算排产互斥，则不进行排产
                    if (checkMutualExclusion(material, line.getMpsMutualModels()
                            , scheduleDate, currentShift.getShiftId(), results)) {
                        // The exclusion check looks only at normal result rows already in results
                        // for this day (and this shift for shift-range rules). A conflict ends
                        // this order for today, leaving its remaining quantity as allocation last
                        // set it.
                        results.add(createException(ResManager.loadKDString("当前物料与已排产物料存在互斥规则冲突。",
                                "ProductionScheduler_16"
                                , "mmc-mps-mservice-calcnode", new Object[0])));
                        break;
                    }
                    //如果换线并且换线限制
                    if ((0L != currentMaterial && order.getMaterial().longValue() != currentMaterial)
                            && null != line.getChangeLineMaxNum()) {
                        //换线标识
                        isChangeMaterial = Boolean.TRUE;
                        // A changeover is counted only when a previous material exists and differs
                        // from the order's material. Example: with a limit of 2 and two
                        // changeovers already made today, a third exceeds the limit unless the
                        // scheme ignores the count. handleMaxChangeovers may then pull
                        // same-material orders forward and let this changeover go ahead; otherwise
                        // the order stops for today.
                        int changeLineMaxNum = line.getChangeLineMaxNum();
                        // 超过换产次数未忽略换产次数
                        if ((currentChangeovers + 1 > changeLineMaxNum) && !planSchemeModel.getIgnoreChangeLineNum()) {
                            // 如果超过换产次数的时候未提前本订单需求优先排
                            if (!handleMaxChangeovers(order, sortedOrders, scheduleDate)) {
                                // 超过换产次数
                                results.add(createException(ResManager.loadKDString("换产次数超限", "ProductionScheduler_1", "mmc-mps-mservice-calcnode", new Object[0])));
                                // 超过换产限制不进行排产
                                break;
                            }
                        }
                        // The material is switched now so that further passes of this while loop
                        // for the same order do not count another changeover.
                        currentChangeovers++;
                        // 当前排产物料切换
                        currentMaterial = order.getMaterial();
                    } else {
                        //未换线
                        isChangeMaterial = Boolean.FALSE;
                    }
                    //记录当前换产次数
                    line.setCurrentChangeLineNum(currentChangeovers);

                    // 记录原始剩余产能，用于判定是否需要进入下一个班次
                    BigDecimal originalRemainingCapacity = currentShift.getRemainingCapacity();

                    // Free segments are recomputed for the chosen shift; a shift fully covered by
                    // locked plans yields none and is dropped.
                    List<TimeSegment> availableTimeSegments = splitShiftByLockedPlans(currentShift, dailyLockedPlans, scheduleDate);
                    if (!dailyLockedPlans.isEmpty() && availableTimeSegments.isEmpty()) {
                        // 被锁定占用，处理下一班次
                        remainingShifts.remove(0);
                        continue;
                    }
                    //标记是否已经处理班次分段
                    boolean hasProcessedAnySegment = false;
                    for (TimeSegment segment : availableTimeSegments) {
                        if (!segment.isValid()) {
                            continue;
                        }
                        // Right after a locked plan, the changeover loss is measured from that
                        // plan's material instead of currentMaterial, and it is zero when the plan
                        // made the same material. findPreviousLockedPlan searches all of today's
                        // locked plans, not just those in this shift.
                        BigDecimal segmentChangeLoss = currentChangeLoss;
                        LockedProductionPlan previousLockedPlan = findPreviousLockedPlan(segment.getStartTime(), dailyLockedPlans);
                        if (previousLockedPlan != null && !ignoreChangeLineLoss) {
                            if (!previousLockedPlan.getMaterial().equals(order.getMaterial())) {
                                segmentChangeLoss = getChangeTime(line, previousLockedPlan.getMaterial(), material);
                            } else {
                                segmentChangeLoss = BigDecimal.ZERO;
                            }
                        }
                        // The segment is wrapped as a shift whose begin and end are seconds from
                        // midnight, with capacity capped by both the segment length and the real
                        // shift's remaining capacity. Example: a 3-hour segment in a shift with 2
                        // hours left gets 2 hours.
                        MpsShiftModel segmentShift = createTemporaryShiftForSegment(scheduleDate, currentShift, segment);
                        ShiftSegmentKey key = new ShiftSegmentKey(currentShift.getShiftId(), segment.getStartTime());
                        // 尝试获取当前有效分段的最后结束时间
                        Date lastEndTime = shiftLastEndTimeMap.get(key);
                        // 这是当前有效分段的原始开始时间戳
                        long segmentStartTime = segment.getStartTime();
                        // Decides where this segment's next order may start. A remembered end
                        // strictly inside the segment is kept. An end at or before the segment
                        // start is reset to the segment start. An end at or past the segment end
                        // makes the segment unusable and adds an exception row.
                        if (lastEndTime != null) {
                            // lastEndTime 在分段内时直接沿用，否则需要校正
                            if (lastEndTime.getTime() <= segmentStartTime || lastEndTime.getTime() >= segment.getEndTime()) {
                                // lastEndTime 已到达或越过分段结束时间，无法在该分段排产
                                if (lastEndTime.getTime() > segmentStartTime) {
                                    Date segmentStartDate = new Date(segmentStartTime);
                                    results.add(createException(ResManager.loadKDString("上一个订单的结束时间“%1$s”晚于当前时间段“%2$s”，无法排产。",
                                            "ProductionScheduler_17", "mmc-mrp-mservice-calcnode", new Object[]{lastEndTime, segmentStartDate})));
                                    // 跳过当前时间段
                                    continue;
                                }
                                // lastEndTime 不晚于分段开始时间，从分段开始时间排产
                                lastEndTime = new Date(segmentStartTime);
                                shiftLastEndTimeMap.put(key, lastEndTime);
                            }
                        } else {
                            // Key 不存在，说明是新的班次（或新的有效分段），使用 segmentStartTime
                            lastEndTime = new Date(segmentStartTime);
                            shiftLastEndTimeMap.put(key, lastEndTime);
                        }

                        // Allocation works on the temporary segment shift, so capacity it uses is
                        // not written to currentShift; the real shift is lowered below from
                        // usedCapacity.
                        ScheduleResult shiftResult = allocateShift(order, segmentShift, line, scheduleDate, dailyCalendarModel, segmentChangeLoss);
                        // 检查是否有生产结果，如果有则继续处理，否则进入下一个循环
                        if (shiftResult == null) {
                            // Null means the segment could not take even one batch while capacity
                            // still exists elsewhere today, so the next segment is tried.
                            continue;
                        }
                        // 设置排程日期到结果对象中
                        shiftResult.setScheduleDate(scheduleDate);

                        // 将排程结果添加到结果列表中
                        results.add(shiftResult);
                        // 从实际数量中减去已生产的数量
                        actualQty = actualQty.subtract(shiftResult.getScheduledQty());
                        // A zero quantity comes from an exception result of allocateShift. Setting
                        // actualQty to zero ends the while loop for this order instead of retrying
                        // the same shift.
                        if (shiftResult.getScheduledQty().compareTo(BigDecimal.ZERO) == 0) {
                            actualQty = BigDecimal.ZERO;
                        }
                        // 更新班次剩余产能
                        BigDecimal usedCapacity = shiftResult.getUsedCapacity();
                        // Exception results carry no used capacity, so only real allocations
                        // reduce the shift; the value is floored at zero.
                        if (usedCapacity != null) {
                            BigDecimal currentRemaining = currentShift.getRemainingCapacity();
                            currentShift.setRemainingCapacity(currentRemaining.subtract(usedCapacity));
                        }
                        if (currentShift.getRemainingCapacity().compareTo(BigDecimal.ZERO) < 0) {
                            currentShift.setRemainingCapacity(BigDecimal.ZERO);
                        }
                        hasProcessedAnySegment = true;
                        if (actualQty.compareTo(BigDecimal.ZERO) <= 0) {
                            break;
                        }
                    }

                    //班次产能未变化且未处理任何分段，则直接跳至下一班次
                    if (currentShift.getRemainingCapacity().compareTo(originalRemainingCapacity) == 0 && !hasProcessedAnySegment) {
                        // Neither capacity nor any segment changed, which happens when every
                        // segment was skipped or returned null; dropping the shift keeps the while
                        // loop from repeating on it.
                        remainingShifts.remove(0);
                        results.add(createException(ResManager.loadKDString("班次有剩余产能但是没有取得排产进展，转移至下一班次。",
                                "ProductionScheduler_14", "mmc-mps-mservice-calcnode", new Object[0])));
                    } else if (currentShift.getRemainingCapacity().compareTo(BigDecimal.ZERO) <= 0) {
                        // 如果当前班次已无剩余产能，则转移至下一班次
                        results.add(createException(ResManager.loadKDString("当前班次已无剩余产能，转移至下一班次。",
                                "ProductionScheduler_15", "mmc-mps-mservice-calcnode", new Object[0])));
                        remainingShifts.remove(0);
                    } else {
                        // 检查当前班次的剩余产能是否足以生产至少一种物料
                        boolean canContinueWithCurrentShift = false;
                        // The shift is kept only if some unfinished order's tact time fits in its
                        // remaining capacity, or if overtime scheduling is allowed. Example: with
                        // 0.3 hours left and every open order needing at least 0.5 hours, the
                        // shift is dropped when overtime is off.
                        for (Order nextOrder : sortedOrders) {
                            if (nextOrder.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                                continue;
                            }
                            // 获取下一个订单的生产所需时间
                            BigDecimal minCapacityRequired = nextOrder.getTactTime();
                            // 如果当前班次的剩余产能大于等于下一个订单的生产所需时间,则可以继续使用当前班次进行生产
                            // 或者允许超出班次结束时间排产，那么即使剩余产能不足，也允许继续在当前班次生产
                            if (currentShift.getRemainingCapacity().compareTo(minCapacityRequired) >= 0 || planSchemeModel.getBeatTimeAddSchedu()) {
                                canContinueWithCurrentShift = true;
                                break;
                            }
                        }

                        // 如果当前班次的剩余产能不足以继续生产，则将其从班次列表中移除
                        if (!canContinueWithCurrentShift) {
                            remainingShifts.remove(0);
                        }

                        // 当前订单已排完则记录当前物料
                        if (actualQty.compareTo(BigDecimal.ZERO) <= 0) {
                            // Recorded so that the next order's changeover is measured against the
                            // material just finished.
                            currentMaterial = order.getMaterial();
                        }
                    }
                }
            }
        }

        // After all dates, every order with quantity left gets one capacity-shortage row dated at
        // the scheme end date.
        for (Order order : sortedOrders) {
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) > 0) {
                Date lastDate = planSchemeModel.getScheduEndDate();
                results.add(createExceptionResult(order, ResManager.loadKDString("产能不足,剩余待排产数量“%1$s”。", "ProductionScheduler_0",
                        "mmc-mrp-mservice-calcnode", new Object[]{order.getRemainingQty()}), lastDate, line.getProductionlineid()));
            }
        }
        if( sortedOrders.size() == 0 ){
            results.add(createException(ResManager.loadKDString("该生产线无待排订单“%1$s”。",
                    "ProductionScheduler_8", "mmc-mrp-mservice-calcnode", new Object[]{line.getProductionlineid()})));
        }
        return results;
    }

    /**
     * 设置固定排产信息
     */
    public void setLockedProductionPlans() {
        // Builds LockedProductionPlan entries from locked rows of mps_schedulplan_s that start on
        // or after the scheme begin date. For each row it computes an end time from the production
        // rate rules and keeps the earlier of that and the stored end time.
        Set<Long> schedulelineSet = new HashSet<>(16);
        // 定义查询条件：锁定字段lock等于1
        QFilter qLock = new QFilter("lock", "=", "1");
        // 获取排产计划的开始日期
        Date currentDate = planSchemeModel.getScheduBeginDate();
        // 定义查询条件：开始时间大于等于当前日期
        QFilter qDate = new QFilter("starttime", ">=", currentDate);
        // 从数据库中查询数据集
        DataSet lockPlanDs = QueryServiceHelper.queryDataSet("mps_schedulplan_s_locked_Algo",
                "mps_schedulplan_s", "id,materiel,scheduleline,shitfclass,starttime,endtime,scheduleqty",
                new QFilter[]{qDate, qLock}, null);
        // 遍历查询结果，提取生产线ID
        for (Row row : lockPlanDs.copy()) {
            // This first pass runs over a copy and only collects line ids; lockPlanDs itself is
            // iterated in the second pass that builds the plans.
            Long scheduleline = row.getLong("scheduleline");
            schedulelineSet.add(scheduleline);
        }
        Map<Long, String> lineCapacityTypeMap = new HashMap<>(16);
        Map<Long, BigDecimal> dailyProductionMap = new HashMap<>(16);
        // 定义查询条件：生产率定义的prolinenum在生产线ID集合中，状态为C，并且启用
        QFilter qLine = new QFilter("prolinenum", "in", schedulelineSet);
        QFilter qStatus = new QFilter("status", "=", "C");
        QFilter qEnable = new QFilter("enable", "=", "1");
        // 创建一个Map来存储查询结果
        // key为生产率定义的pronum，value是对应的动态对象
        Map<Long, DynamicObject> ruleMap = new HashMap<>(16);
        // 从数据库中查询数据
        DynamicObjectCollection mpsProlineruledef = QueryServiceHelper.query("mps_prolineruledef",
                "capacitytype,prolinenum,m_entryentity.pronum pronum,m_entryentity.beat beat," +
                        "m_entryentity.beattime beattime,m_entryentity.timeunit timeunit," +
                        "m_entryentity.propreparhours propreparhours,m_entryentity.workhourunit workhourunit,m_entryentity.dayoutput dailyproduction",
                new QFilter[]{qLine, qStatus, qEnable});
        // 遍历查询结果，将其存入ruleMap
        for (DynamicObject rule : mpsProlineruledef) {
            // ruleMap is keyed by material alone, so a later row for the same material replaces an
            // earlier one; the two per-line maps are likewise overwritten per line.
            Long materialId = rule.getLong("pronum");
            long lineId = rule.getLong("prolinenum");
            String capacityType = rule.getString("capacitytype");
            BigDecimal dailyProduction = rule.getBigDecimal("dailyproduction");
            if ("C".equals(capacityType)) {
                dailyProductionMap.put(lineId, dailyProduction);
            }
            lineCapacityTypeMap.put(lineId, capacityType);
            ruleMap.put(materialId, rule);
        }
        // 遍历排产计划数据集，提取排产计划的详细信息
        for (Row row : lockPlanDs) {
            LockedProductionPlan lockedPlan = new LockedProductionPlan();
            // 获取排产计划的各个属性值
            Long id = row.getLong("id");
            Long materiel = row.getLong("materiel");
            Long scheduleline = row.getLong("scheduleline");
            Long shitfclass = row.getLong("shitfclass");
            Date starttime = row.getDate("starttime");
            Date scheduEndtime = row.getDate("endtime");
            BigDecimal scheduleqty = row.getBigDecimal("scheduleqty");
            // 根据物料ID查询生产规则
            DynamicObject rule = ruleMap.get(materiel);
            // A locked row whose material has no rate definition is not loaded, so it neither
            // reduces capacity nor splits shifts.
            if (rule == null) {
                // 未找到生产规则则跳过
                continue;
            }
            String capacityType = lineCapacityTypeMap.get(scheduleline);
            BigDecimal useCaptiy = BigDecimal.ZERO;
            // Per-day capacity: hours equal quantity divided by hourly output. Example: 80 per day
            // over an 8-hour calendar day gives 10 per hour, so a locked quantity of 25 takes 2.5
            // hours. Without a calendar, daily output or work time the usage stays zero.
            if ("C".equals(capacityType)) {
                BigDecimal dailyProduction = dailyProductionMap.get(scheduleline);
                if (null == dailyProduction) {
                    dailyProduction = BigDecimal.ZERO;
                }
                if (dailyProduction.compareTo(BigDecimal.ZERO) > 0) {
                    MpsWorkingCalendarModel dailyCalendarModel = getDailyCalendarModelForLine(scheduleline, starttime);
                    if (dailyCalendarModel != null) {
                        BigDecimal dailyTotalWorkTime = calculateDailyTotalWorkTime(dailyCalendarModel);
                        // 避免除零错误
                        if (dailyTotalWorkTime.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal hourlyCapacity = dailyProduction.divide(dailyTotalWorkTime, 10, RoundingMode.HALF_UP);
                            useCaptiy = scheduleqty.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
                        }
                    }
                }
            } else {
                // 按节拍计算产能
                BigDecimal batchQty = rule.getBigDecimal("beat");
                // Per-batch capacity rounds the number of batches up. Example: quantity 250, batch
                // 100 and tact 0.5 hours give 3 batches and 1.5 hours.
                BigDecimal beattime = rule.getBigDecimal("beattime");
                String timeunit = getTimeunitNumbers(rule.getString("timeunit"));
                // 将节拍时间转换为小时
                BigDecimal tactTime = Order.convertToHours(beattime, timeunit);
                // 计算批次数量
                BigDecimal batches = scheduleqty.divide(batchQty, 0, RoundingMode.UP);
                // 计算使用的产能
                useCaptiy = batches.multiply(tactTime);
            }
            // 获取预备时间
            BigDecimal propreparhours = rule.getBigDecimal("propreparhours");
            // Prepare time is added once per locked plan and counts as null-safe zero when it
            // cannot be converted.
            String workhourunit = getTimeunitNumbers(rule.getString("workhourunit"));
            BigDecimal prepareTime = Order.convertToHours(propreparhours, workhourunit);
            if (null == prepareTime) {
                prepareTime = BigDecimal.ZERO;
            }
            useCaptiy = useCaptiy.add(prepareTime);
            // 定义一个表示每小时毫秒数的常量
            BigDecimal millisecondsPerHour = new BigDecimal(1000 * 60 * 60);
            // 计算需要添加的毫秒数
            BigDecimal millisecondsToAdd = useCaptiy.multiply(millisecondsPerHour);
            // 将开始时间转换为时间戳，并添加需要添加的毫秒数
            long newTimestamp = starttime.getTime() + millisecondsToAdd.longValue();
            // 从时间戳创建一个新的结束时间
            Date endtime = new Date(newTimestamp);
            // 取计算结束时间与计划结束时间中较早者
            Date minDate = endtime.before(scheduEndtime) ? endtime : scheduEndtime;
            // The plan ends at its start plus the computed hours, or at the stored end if that is
            // earlier. Example: start 08:00, 2.5 hours computed and a stored end of 10:00 gives
            // 10:00. Fractions of a millisecond are dropped by longValue.
            lockedPlan.setPlanId(id);
            lockedPlan.setMaterial(materiel);
            lockedPlan.setProductionLineId(scheduleline);
            lockedPlan.setShiftId(shitfclass);
            lockedPlan.setStartTime(starttime);
            lockedPlan.setEndTime(minDate);
            // 如果生产率定义字段标识为按天定义
            if ("C".equals(capacityType)) {
                // Batch size and duration describe the plan's rate. For per-day lines one unit is
                // a batch and its duration is the inverse of hourly output, for example 0.1 hours
                // at 10 per hour.
                lockedPlan.setBatchSize(BigDecimal.ONE);
                BigDecimal dailyProduction = rule.getBigDecimal("dailyproduction");
                if (dailyProduction != null && dailyProduction.compareTo(BigDecimal.ZERO) > 0) {
                    MpsWorkingCalendarModel dailyCalendarModel = getDailyCalendarModelForLine(scheduleline, starttime);
                    if (dailyCalendarModel != null) {
                        BigDecimal dailyTotalWorkTime = calculateDailyTotalWorkTime(dailyCalendarModel);
                        // 避免除零错误
                        if (dailyTotalWorkTime.compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal hourlyCapacity = dailyProduction.divide(dailyTotalWorkTime, 10, RoundingMode.HALF_UP);
                            BigDecimal batchDuration = BigDecimal.ONE.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
                            lockedPlan.setBatchDuration(batchDuration);
                        }
                    }
                }
            } else {
                BigDecimal batchQty = rule.getBigDecimal("beat");
                BigDecimal beattime = rule.getBigDecimal("beattime");
                String timeunit = getTimeunitNumbers(rule.getString("timeunit"));
                BigDecimal tactTime = Order.convertToHours(beattime, timeunit);
                lockedPlan.setBatchSize(batchQty);
                lockedPlan.setBatchDuration(tactTime);
            }
            // 将自定义对象添加到排产计划列表中
            lockedPlans.add(lockedPlan);
        }
    }

    /**
     * 根据生产线和日期获取生产日历模型
     * 此方法在接收到生产线标识和日期后，尝试从生产线模型列表中找到匹配的生产线标识和日期的模型
     * 主要用于确定特定生产线在特定日期的生产班次模型
     *
     * @param productionLineId 生产线标识，用于匹配生产线
     * @param date             日期，用于匹配生产日历中的具体日期
     * @return 返回匹配的生产日历模型，如果没有找到匹配的模型，则返回 null
     */
    private MpsWorkingCalendarModel getDailyCalendarModelForLine(Long productionLineId, Date date) {
        // 遍历生产线模型列表，检查每个模型的生产线标识和日期是否匹配
        for (MpsWorkingCalendarModel calendarModel : mpsWorkingCalendarModel) {
            // Linear scan over all loaded calendars; the first one for this line on the same
            // calendar day is returned.
            long proLineid = calendarModel.getProLineid();
            long calendarDate = calendarModel.getDate();
            // 如果匹配，则返回该生产线模型
            if (proLineid == productionLineId && isSameDay(calendarDate, date)) {
                return calendarModel;
            }
        }
        // 如果没有找到匹配的生产线模型，则返回 null
        return null;
    }

    /**
     * 获取特定生产线和日期的锁定计划列表
     * 过滤出所有属于指定生产线ID且日期与指定日期在时间段上有重叠的锁定计划
     *
     * @param productionLineId 生产线ID，用于过滤锁定计划
     * @param scheduleDate     排程日期，用于过滤锁定计划
     * @return 返回所有符合条件的锁定生产计划列表如果没有符合条件的计划，则返回空列表
     */
    private List<LockedProductionPlan> getLockedPlansForLineAndDate(Long productionLineId, Date scheduleDate) {
        // 检查锁定计划列表是否为空，若为空则返回空列表
        if (lockedPlans == null || lockedPlans.isEmpty()) {
            return Collections.emptyList();
        }
        // 使用流式操作过滤出符合条件的锁定计划
        return lockedPlans.stream()
                // 过滤出生产线ID与指定生产线ID相匹配的计划
                .filter(plan -> plan.getProductionLineId().equals(productionLineId))
                // 进一步过滤生产计划日期与指定的排程日期在时间上有重叠的锁定计划
                .filter(plan -> isDateOverlapping(plan.getStartTime(), plan.getEndTime(), scheduleDate))
                // 将过滤后的结果收集到列表中
                .collect(Collectors.toList());
    }

    /**
     * 检查计划时间段是否与排程日期当天有重叠
     *
     * @param planStart 计划开始时间
     * @param planEnd   计划结束时间
     * @param scheduleDate 调度日期
     * @return 如果 [planStart, planEnd] 与 [scheduleDate (00:00), scheduleDate (23:59)] 有重叠部分，则返回 true
     */
    private boolean isDateOverlapping(Date planStart, Date planEnd, Date scheduleDate) {
        // 将排程日期的时间部分设置为一天开始
        Calendar calStart = Calendar.getInstance();
        // Both comparisons are strict. A plan ending exactly at 00:00 of the schedule date does
        // not count for that date, while a plan crossing midnight counts for both days.
        calStart.setTime(scheduleDate);
        calStart.set(Calendar.HOUR_OF_DAY, 0);
        calStart.set(Calendar.MINUTE, 0);
        calStart.set(Calendar.SECOND, 0);
        calStart.set(Calendar.MILLISECOND, 0);
        // 将排程日期的时间部分设置为一天结束
        Calendar calEnd = Calendar.getInstance();
        calEnd.setTime(scheduleDate);
        calEnd.set(Calendar.HOUR_OF_DAY, 23);
        calEnd.set(Calendar.MINUTE, 59);
        calEnd.set(Calendar.SECOND, 59);
        calEnd.set(Calendar.MILLISECOND, 999);
        // 检查 [planStart, planEnd] 是否与 [scheduleDate (00:00), scheduleDate (23:59)] 有重叠部分
        return planStart.before(calEnd.getTime())
                && planEnd.after(calStart.getTime());
    }

    /**
     * 检查锁定计划是否与班次时间段重叠
     *
     * @param shift        已经确定好班次及班次所处日期的模型
     * @param lockedPlan   锁定计划
     * @param scheduleDate 排产日期
     * @return 有重叠返回 true
     */
    private boolean isShiftOverlap(MpsShiftModel shift, LockedProductionPlan lockedPlan, Date scheduleDate) {
        // 计算班次的开始和结束时间
        long shiftStartTime = getShiftTimeInMillis(scheduleDate, shift.getBeginTime());
        // Begin and end are seconds from midnight of the schedule date. Example: begin 79200
        // (22:00) and end 21600 (06:00) puts the end on the next day after the adjustment below.
        long shiftEndTime = getShiftTimeInMillis(scheduleDate, shift.getEndTime());
        // 如果班次跨天，调整结束时间
        if (shift.getEndTime() < shift.getBeginTime()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(shiftEndTime);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            shiftEndTime = cal.getTimeInMillis();
        }
        // 检查锁定计划是否与班次时间段重叠
        long lockedPlanStart = lockedPlan.getStartTime().getTime();
        long lockedPlanEnd = lockedPlan.getEndTime().getTime();
        // Half-open test: a locked plan ending exactly when the shift starts, or starting exactly
        // when it ends, does not overlap.
        return lockedPlanStart < shiftEndTime &&
                lockedPlanEnd > shiftStartTime;
    }

    /**
     * 获取班次时间的毫秒表示
     * 此方法用于将给定日期和班次的秒数转换为毫秒表示
     * 主要用于计算特定日期下班次的起始时间
     *
     * @param baseDate 基准日期，是获取班次时间的基础
     * @param seconds  班次秒表示，表示班次开始时间相对于当天开始时间的偏移量
     * @return 返回班次时间的毫秒表示
     */
    private long getShiftTimeInMillis(Date baseDate, long seconds) {
        // Example: 30600 seconds on any date gives 08:30 of that date. Values above 86400 roll
        // into the next day because Calendar.add carries over, and the int cast holds any
        // seconds-of-day value.
        Calendar cal = Calendar.getInstance();
        cal.setTime(baseDate);
        // 设置当天的开始时间
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // 添加班次开始时间的秒表示
        cal.add(Calendar.SECOND, (int) seconds);
        return cal.getTimeInMillis();
    }

    /**
     * 将班次按锁定计划拆分为可用时间段
     *
     * @param shift        班次
     * @param lockedPlans  锁定计划列表
     * @param scheduleDate 排产日期
     * @return 未被锁定占用的时间段列表
     */
    private List<TimeSegment> splitShiftByLockedPlans(MpsShiftModel shift, List<LockedProductionPlan> lockedPlans, Date scheduleDate) {
        // Starts with the whole shift as one free segment and returns it unchanged when no locked
        // plan overlaps.
        List<TimeSegment> availableSegments = new ArrayList<>(16);
        long shiftStartTime = getShiftTimeInMillis(scheduleDate, shift.getBeginTime());
        long shiftEndTime = getShiftTimeInMillis(scheduleDate, shift.getEndTime());
        // 处理跨天班次
        if (shift.getEndTime() < shift.getBeginTime()) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(shiftEndTime);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            shiftEndTime = cal.getTimeInMillis();
        }
        availableSegments.add(new TimeSegment(shiftStartTime, shiftEndTime));
        List<LockedProductionPlan> overlappingPlans = lockedPlans.stream()
                .filter(plan -> isShiftOverlap(shift, plan, scheduleDate)).collect(Collectors.toList());
        if (overlappingPlans.isEmpty()) {
            return availableSegments;
        }
        // 截取锁定计划在班次内的占用时间段
        List<TimeSegment> occupiedSegments = new ArrayList<>(16);
        for (LockedProductionPlan lockedPlan : overlappingPlans) {
            long lockedStart = lockedPlan.getStartTime().getTime();
            long lockedEnd = lockedPlan.getEndTime().getTime();
            // Each overlapping plan is clipped to the shift bounds before the blocks are merged.
            lockedStart = Math.max(lockedStart, shiftStartTime);
            lockedEnd = Math.min(lockedEnd, shiftEndTime);
            occupiedSegments.add(new TimeSegment(lockedStart, lockedEnd));
        }
        occupiedSegments = mergeOverlappingSegments(occupiedSegments);
        List<TimeSegment> result = new ArrayList<>();
        occupiedSegments.sort(Comparator.comparingLong(TimeSegment::getStartTime));
        // 取占用时间段之间的空隙作为可用时间段
        long currentTime = shiftStartTime;
        // Free segments are the gaps between merged occupied blocks. Example: shift 08:00 to 17:00
        // with locks 10:00 to 12:00 and 11:00 to 13:00 merges to 10:00 to 13:00 and leaves 08:00
        // to 10:00 and 13:00 to 17:00. A lock covering the whole shift leaves an empty list.
        for (TimeSegment occupied : occupiedSegments) {
            if (currentTime < occupied.getStartTime()) {
                result.add(new TimeSegment(currentTime, occupied.getStartTime()));
            }
            currentTime = occupied.getEndTime();
        }
        if (currentTime < shiftEndTime) {
            result.add(new TimeSegment(currentTime, shiftEndTime));
        }
        return result;
    }

    /**
     * 合并重叠的时间段
     *
     * @param segments 时间段列表
     * @return 合并后的时间段列表
     */
    private List<TimeSegment> mergeOverlappingSegments(List<TimeSegment> segments) {
        if (segments == null || segments.isEmpty()) {
            return new ArrayList<>();
        }
        // Sorts the caller's list in place. Blocks that only touch, where an end equals the next
        // start, are merged too, because the test is greater-or-equal.
        segments.sort(Comparator.comparingLong(TimeSegment::getStartTime));
        List<TimeSegment> merged = new ArrayList<>();
        TimeSegment current = segments.get(0);
        for (int i = 1; i < segments.size(); i++) {
            TimeSegment next = segments.get(i);
            if (current.getEndTime() >= next.getStartTime()) {
                current = new TimeSegment(current.getStartTime(), Math.max(current.getEndTime(), next.getEndTime()));
            } else {
                merged.add(current);
                current = next;
            }
        }
        merged.add(current);
        return merged;
    }

    /**
     * 根据指定的时间，在锁定计划列表中查找最晚结束的那个前置计划。
     *
     * @param timeMillis 当前需要查找的时间时间戳
     * @param lockedPlans 锁定生产计划列表
     * @return LockedProductionPlan 在指定时间之前结束的、结束时间最晚（最接近当前时间）的那个计划。如果未找到任何前置计划，则返回 null。
     */
    private LockedProductionPlan findPreviousLockedPlan(long timeMillis, List<LockedProductionPlan> lockedPlans) {
        // Example: locks ending at 10:00 and 12:00 with a segment starting at 12:00 return the
        // 12:00 lock; a lock ending at 12:01 is ignored. Plans from any shift on the day qualify.
        return lockedPlans.stream()
                // 过滤出所有结束时间不晚于当前时间的计划
                .filter(plan -> plan.getEndTime().getTime() <= timeMillis)
                // 在过滤出的计划中，找到结束时间最晚（即最接近当前时间）的那一个
                .max(Comparator.comparing(plan -> plan.getEndTime().getTime()))
                // 如果没有找到，Optional.orElse() 将返回 null
                .orElse(null);
    }

    /**
     * 根据给定的日期、原始班次模型和时间段，创建一个临时的班次模型。
     * 通过该方法，可以将时间段转化为班次模型，便于使用现有的排产算法。
     * @param scheduleDate 调度日期，用于将时间戳转换回具体的计算时间
     * @param originalShift 原始班次模型，用于复制班次ID和原始剩余产能
     * @param segment 时间段对象，包含该段的开始和结束时间（时间戳）
     * @return 创建的临时班次模型，包含时间段信息及调整后的工作时间和剩余产能
     */
    private MpsShiftModel createTemporaryShiftForSegment(Date scheduleDate, MpsShiftModel originalShift, TimeSegment segment) {
        MpsShiftModel tempShift = new MpsShiftModel();
        tempShift.setShiftId(originalShift.getShiftId());
        // Begin and end go back to seconds from midnight of the schedule date; a segment after
        // midnight yields values above 86400.
        tempShift.setBeginTime(reverseGetShiftTimeInMillis(segment.getStartTime(), scheduleDate));
        tempShift.setEndTime(reverseGetShiftTimeInMillis(segment.getEndTime(), scheduleDate));
        // 限制该段的剩余产能不得超过原始剩余产能
        BigDecimal segmentCapacity = segment.getDurationHours();
        BigDecimal originalCapacity = originalShift.getRemainingCapacity();
        // Taking the minimum keeps a segment from offering hours the real shift has already used
        // or lost to locks.
        BigDecimal adjustedCapacity = segmentCapacity.min(originalCapacity);
        tempShift.setRemainingCapacity(adjustedCapacity);

        tempShift.setWorkTime(adjustedCapacity);
        return tempShift;
    }

    /**
     * 对订单列表进行排序
     * 有序号的订单按序号排序，没有序号的排在有序号的后面，并且它们之间按优先级排序
     * @param orders 待排序的订单列表
     * @return 排序后的订单列表
     */
    private List<Order> sortOrders(List<Order> orders) {
        List<Order> sequenced = new ArrayList<>(16);
        List<Order> unsequenced = new ArrayList<>(16);
        // These entry ids become the filter of getSelectDataSet, so only the orders being
        // scheduled are queried.
        unscheduData = orders.stream().map(Order::getSourceorderentryid).collect(Collectors.toList());
        // The query and sort exist only to rank entries; setOrderPriority turns each entry's
        // 1-based position in the sorted dataset into its priority.
        DataSet selectDataSet = getSelectDataSet();
        // 获取订单数据集，确保已根据demandpriority设置规则排序
        DataSet sortOrderDataSet = getSortOrderDataSet(selectDataSet);
        // 为订单设置优先级
        setOrderPriority(sortOrderDataSet, orders);
        // 遍历订单列表，根据序号是否存在，将订单分别放入sequenced或unsequenced列表
        for (Order o : orders) {
            // A null or zero sequence counts as unsequenced. Example: sequenced orders 2 and 1 and
            // unsequenced orders with priorities 5 and 3 come out as sequence 1, sequence 2,
            // priority 3, priority 5. List.sort is stable, so ties keep their input order.
            if (o.getSequence() == null || o.getSequence().equals(0)) {
                unsequenced.add(o);
            } else {
                sequenced.add(o);
            }
        }
        // 对有序号的订单按序号排序
        sequenced.sort(Comparator.comparingInt(Order::getSequence));
        // 没有序列号的订单按优先级排序
        unsequenced.sort(Comparator.comparingInt(Order::getPriority));
        // 合并有序列的订单和无序列的订单列表
        List<Order> sorted = new ArrayList<>();
        // A new list is returned and the caller's list keeps its order; handleMaxChangeovers later
        // reorders this returned list.
        sorted.addAll(sequenced);
        sorted.addAll(unsequenced);
        return sorted;
    }

    /**
     * 判断产量是否需要进位到最小生产批量，产生余量时标记订单并缓存该物料的余量
     * @param order 订单
     */
    private void setMaterialRemainMap(Order order) {
        // 订单剩余数量
        BigDecimal originalQty = order.getRemainingQty();
        // 获取订单中的物料ID
        Long material = order.getMaterial();
        // The flag is reset first so a true value from an earlier call cannot remain.
        order.setCacheBatch(Boolean.FALSE);
        // 获取该物料已缓存的批量余量
        BigDecimal batchRemain = materialRemainMap.getOrDefault(material, BigDecimal.ZERO);
        // While a positive surplus is cached for this material no new surplus is added, so at most
        // one rounding surplus per material is outstanding.
        if (batchRemain.compareTo(BigDecimal.ZERO) > 0){
            return;
        }
        BigDecimal batchQty = order.getBatchQty();
        // 计算当前生产批次后是否还有剩余
        BigDecimal batchesNeeded = originalQty.divide(batchQty, 0, RoundingMode.UP);
        BigDecimal newProductionQty = batchesNeeded.multiply(batchQty);
        // 剩余量
        BigDecimal surplus = newProductionQty.subtract(originalQty);
        // 如果有剩余量则缓存
        if (surplus.compareTo(BigDecimal.ZERO) > 0) {
            order.setCacheBatch(Boolean.TRUE);
            // 累加该物料的批量余量
            materialRemainMap.put(material, materialRemainMap.getOrDefault(material, BigDecimal.ZERO).add(surplus));
        }
    }


    /**
     * 检查排产结果是否为整批次，非整批次则缓存，以便其他订单复用
     * @param scheduleResult 排产结果
     */
    private void cacheIfPartialBatch(ScheduleResult scheduleResult){
        Order order = scheduleResult.getOrder();
        Long material = order.getMaterial();
        BigDecimal scheduledQty = scheduleResult.getScheduledQty();
        // 获取该物料的批量余量
        BigDecimal availableSupply = materialRemainMap.get(material);
        // Partial results are kept only for materials that have an entry in materialRemainMap,
        // even one reset to zero.
        if (null == availableSupply) {
            return;
        }
        BigDecimal batchQty = order.getBatchQty();
        // Example: 250 scheduled with batch 100 leaves 50, so a deep copy of the result is kept.
        // The copy keeps the original order, which lets createBatchScheduleResult skip it for the
        // same source entry.
        BigDecimal remainder = scheduledQty.remainder(batchQty);
        // 记录非整批次的记录备用
        if (remainder.compareTo(BigDecimal.ZERO) != 0) {
            ScheduleResult cacheScheduleResult = (ScheduleResult) SerializationUtils.clone(scheduleResult);
            catchScheduleResult.add(cacheScheduleResult);
        }
    }
    /**
     * 创建批量生产调度结果如果当前订单数量和排产结果符合最小批量则跳过，如果不符合则和之前的剩余量进行对冲生产
     * @param resultOrder 当前订单
     * @param line 生产线
     * @return 由批量余量满足的排产结果，没有则返回 null
     */
    private ScheduleResult createBatchScheduleResult(Order resultOrder, MpsProductionLineModel line) {
        // Surplus reuse happens only in bulk mode.
        Boolean bulkPro = planSchemeModel.getBulkPro();
        if (!bulkPro) {
            return null;
        }
        // Surplus is re-evaluated for this order; if this order creates a new surplus itself, it
        // is only cached and nothing is consumed.
        setMaterialRemainMap(resultOrder);
        Long material = resultOrder.getMaterial();
        BigDecimal resultScheduledQty = resultOrder.getRemainingQty();
        Boolean cacheBatch = resultOrder.getCacheBatch();
        if (cacheBatch) {
            // 如果有剩余量则缓存并使用，不产生结果
            return null;
        }
        BigDecimal materialRemain = materialRemainMap.get(material);
        if (null == materialRemain) {
            return null;
        }

        // Takes the first cached partial result for the same material, a different source entry
        // and the same line. It supplies the smaller of the remaining quantity and the cached
        // surplus, and the surplus is then reset to zero. Example: remaining 30 and surplus 50
        // yield a 30 result; remaining 80 and surplus 50 yield 50.
        Iterator<ScheduleResult> iterator = catchScheduleResult.iterator();
        ScheduleResult remainBatchResult = new ScheduleResult();
        boolean isFind = Boolean.FALSE;
        while (iterator.hasNext()) {
            ScheduleResult cacheSchedule = iterator.next();
            Order order = cacheSchedule.getOrder();
            Long cacheMaterial = order.getMaterial();
            if (!material.equals(cacheMaterial)) {
                continue;
            }
            // 不能消耗自己
            if (order.getSourceorderentryid().equals(resultOrder.getSourceorderentryid())) {
                continue;
            }
            if(line.getProductionlineid() != cacheSchedule.getProductLint().longValue()){
                continue;
            }
            if (resultScheduledQty.compareTo(materialRemain) <= 0) {
                cacheSchedule.setScheduledQty(resultScheduledQty);
            } else {
                cacheSchedule.setScheduledQty(materialRemain);
            }

            // 清空缓存中的量
            materialRemainMap.put(material, BigDecimal.ZERO);
            // The new result reuses the cached result's shift, capacity and times and passes false
            // for bulk, so it is never cached again itself.
            remainBatchResult = createResult(resultOrder, cacheSchedule.getScheduledQty(), cacheSchedule.getShiftCode(), cacheSchedule.getUsedCapacity()
                , cacheSchedule.getScheduleDate(), cacheSchedule.getScheduleBeginDate(),cacheSchedule.getScheduleEndDate(),cacheSchedule.getProductLint(), Boolean.FALSE);
            remainBatchResult.setException(ResManager.loadKDString("当前订单的排产数量由其它来源订单编号“%1$s”产生的批量余量满足。", "ProductionScheduler_12",
                "mmc-mps-mservice-calcnode", new Object[]{cacheSchedule.getOrder().getSourceorderbillno()}));
            isFind = Boolean.TRUE;
            iterator.remove();
            break;
        }
        if (!isFind) {
            return null;
        }
        resultOrder.setRemainingQty(resultScheduledQty.subtract(materialRemain));
        setMaterialRemainMap(resultOrder);
        return remainBatchResult;
    }

    /**
     * 分配生产任务到班次
     * 此方法根据订单信息和班次信息，尝试为订单在班次上分配生产任务和生产节拍
     * 如果班次产能不足，会进行处理
     *
     * @param order      订单：包含生产物料信息
     * @param shift      班次
     * @param line       生产线模型
     * @param scheduleDate 排产日期
     * @param dailyCalendarModel 日历模型
     * @param changeover 换线率
     * @return ScheduleResult 生产结果：包含班次编码、开始时间、结束时间、使用的产能
     */
    private ScheduleResult allocateShift(Order order, MpsShiftModel shift, MpsProductionLineModel line
            , Date scheduleDate, MpsWorkingCalendarModel dailyCalendarModel, BigDecimal changeover) {
        // 获取班次的剩余产能
        BigDecimal available = shift.getRemainingCapacity();
        // Capacity after the changeover decides whether anything fits. Example: 4 hours remaining
        // with 0.5 hours of changeover leaves 3.5.
        if (null == changeover) {
            changeover = BigDecimal.ZERO;
        }
        //可用产能 = 剩余产能 - 换线率
        available = available.subtract(changeover);
        // 获取是否允许超出班次结束时间排产
        boolean allowOvertime = planSchemeModel.getBeatTimeAddSchedu();
        // 产能预生产批次
        BigDecimal possibleBatches;
        // 不够一次节拍生产时，能否超出班次结束时间紧凑排产
        RoundingMode roundingMode = allowOvertime ? RoundingMode.UP : RoundingMode.DOWN;
        // Rounding up when overtime is allowed counts a final batch that does not fully fit.
        // Example: 3.5 hours with a 1-hour tact gives 3 batches rounding down and 4 rounding up.
        // For per-day lines the count is units: 10 per hour times 3.5 gives 35.
        String capacityType = line.getCapacityType();
        if ("C".equals(capacityType)) {
            BigDecimal hourlyCapacity = calculateHourlyCapacity(order, dailyCalendarModel);
            BigDecimal availableQty = hourlyCapacity.multiply(available);
            possibleBatches = availableQty.divide(BigDecimal.ONE, 0, roundingMode); //批量为1，算出的就是产量，省去下面根据批量算产量的步骤
        } else {
            // 计算可能生产的批次
            possibleBatches = available.divide(order.getTactTime(), 0, roundingMode);
        }
        // 如果可用产能小于等于0，且存在剩余班次，则转移到下一个班次
        if (available.compareTo(BigDecimal.ZERO) <= 0) {
            // hasRemainingShifts checks the calendar's real shifts; the capacity written here goes
            // only to the temporary segment shift.
            if (hasRemainingShifts(dailyCalendarModel)) {
                shift.setRemainingCapacity(available);
                log.info("###allocateShift 剩余产能等于0转移到下一班次###");
                return null;
            }
            // 返回无法生产的结果
            return createExceptionResult(order, ResManager.loadKDString("产能不足且无后续班次", "ProductionScheduler_2", "mmc-mps-mservice-calcnode", new Object[0]), scheduleDate, line.getProductionlineid());
        }
        // 如果可能生产的批次小于等于0
        if (possibleBatches.compareTo(BigDecimal.ZERO) <= 0) {
            // An exception result carries zero quantity, which makes schedule stop allocating this
            // order for the rest of the day.
            if (allowOvertime){
                shift.setRemainingCapacity(BigDecimal.ZERO);
                // 返回无法生产的结果
                return createExceptionResult(order, ResManager.loadKDString("班次产能不足需转移","ProductionScheduler_3", "mmc-mps-mservice-calcnode", new Object[0]), scheduleDate, line.getProductionlineid());
            }
            // 不允许超出班次结束时间时，不足生产一批次不排产，存在后续班次则转移
            if (hasRemainingShifts(dailyCalendarModel)) {
                log.info("###allocateShift 剩余产能不足以生产一批转移到下一班次###【" + available + "】【" + order.getTactTime() + "】");
                return null;
            }
            // 返回无法生产的结果
            return createExceptionResult(order, ResManager.loadKDString("最终产能不足无法排产", "ProductionScheduler_4", "mmc-mps-mservice-calcnode", new Object[0]), scheduleDate, line.getProductionlineid());
        }
        // The changeover is added back because handlePartialScheduling subtracts it again on its
        // own.
        available = available.add(changeover);
        // 处理部分排程的情况
        return handlePartialScheduling(order, shift, line,available, dailyCalendarModel, changeover, scheduleDate);
    }

    /**
     * 获取指定生产线和日期的每日日历模型
     *
     * @param line 生产线模型对象，用于匹配生产线
     * @param date 日期，用于匹配日历日期
     * @return 每日日历模型对象，如果找到匹配的模型，否则返回null
     */
    private MpsWorkingCalendarModel getDailyCalendarModel(MpsProductionLineModel line, Date date) {
        // Same matching as getDailyCalendarModelForLine, with the line id taken from the line
        // model.
        for (MpsWorkingCalendarModel calendarModel : mpsWorkingCalendarModel) {
            long proLineid = calendarModel.getProLineid();
            long calendarDate = calendarModel.getDate();
            long lineId = line.getProductionlineid();
            // 匹配生产线且为同一天
            if (proLineid == lineId && isSameDay(calendarDate, date)) {
                return calendarModel;
            }
        }
        return null;
    }

    /**
     * 获取生产计划模型
     * 从环境中获取生产线规则模型和生产计划模型，用于后续的生产排产计算
     * 此方法无参数，无返回值，直接通过修改类的成员变量来传递结果
     */
    private void getCalendarModel() {
        // Assigns the static calendar and plan scheme fields, so every instance sees the values
        // from the latest initEnv call.
        MpsProLineRuleModel mpsProLineRuleModel = env.getService(MpsProLineRuleModel.class);
        mpsWorkingCalendarModel = mpsProLineRuleModel.getMpsWorkingCalendarModel();
        planSchemeModel = env.getService(MpsPlanSchemeModel.class);
        log.info("MPSProductPlanCalculateStep getCalendarModel 生产线日历"+mpsWorkingCalendarModel);
        mpsUnscheduModel = env.getService(MpsUnscheduModel.class);
    }

    /**
     * 处理部分排程
     * 此方法用于处理只有部分订单能够在当前班次内完成的情况
     * 主要计算班次内可生产的批次和数量，并更新班次和订单的相关信息
     *
     * @param order      订单：包含生产所需物料和批次信息
     * @param shift      班次：包含班次可用时间和产能信息
     * @param line 产线模型
     * @param available  可用产能：当前班次可用的时间和产能
     * @param dailyCalendarModel 当天的生产日历模型
     * @param changeover 换线率
     * @param scheduleDate 排产日期
     * @return ScheduleResult 排程结果：包含生产批次、数量、使用的产能等信息
     */
    private ScheduleResult handlePartialScheduling(Order order, MpsShiftModel shift,
            MpsProductionLineModel line, BigDecimal available, MpsWorkingCalendarModel dailyCalendarModel, BigDecimal changeover, Date scheduleDate) {
        // 获取是否允许超出班次结束时间排产
        boolean allowOvertime = planSchemeModel.getBeatTimeAddSchedu();
        //获取换产率
        if (null == changeover) {
            changeover = BigDecimal.ZERO;
        }
        BigDecimal usedCapacity;
        // 单次节拍
        BigDecimal tactTime = order.getTactTime();
        // 单次批量
        BigDecimal batchQty = order.getBatchQty();
        // 可用时间
        BigDecimal effectiveCapacity = available.subtract(changeover);
        // 不够一次节拍生产时，能否超出班次结束时间紧凑排产
        RoundingMode roundingMode = allowOvertime ? RoundingMode.UP : RoundingMode.DOWN;
        // For per-day lines the quantity comes from the available capacity passed in, times hourly
        // output, and the batch size becomes 1. Otherwise batches come from the capacity after
        // changeover divided by tact time.
        String capacityType = line.getCapacityType();
        BigDecimal possibleBatches;
        // 生产数量
        BigDecimal scheduledQty;
        // 每小时生产量
        BigDecimal hourlyCapacity = BigDecimal.ZERO;
        if ("C".equals(capacityType)) {
            hourlyCapacity = calculateHourlyCapacity(order, dailyCalendarModel);
            BigDecimal availableQty = hourlyCapacity.multiply(available);
            possibleBatches = availableQty.divide(BigDecimal.ONE, 0, roundingMode);
            //可以按一个一个生产来算了
            batchQty = BigDecimal.ONE;
        } else {
            // 计算可生产的批次数量
            possibleBatches = effectiveCapacity.divide(order.getTactTime(), 0, roundingMode);
        }
        // 计算可生产的数量
        scheduledQty = possibleBatches.multiply(batchQty);

        // 按天的封装转化成小时，这样下面计算就不用变了
        if ("C".equals(capacityType)) {
            // Per-day lines convert quantity back to hours; per-batch lines charge whole batches
            // plus the changeover. Example: 3 batches at 0.5 hours with 0.25 hours of changeover
            // use 1.75 hours.
            usedCapacity = scheduledQty.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
        } else {
            usedCapacity = possibleBatches.multiply(tactTime).add(changeover);
        }

        // 如果计算出的生产数量大于剩余待排产数量，则将生产数量设置为剩余待排产数量
        // 这是为了确保我们不会生产超出需求的数量
        if (scheduledQty.compareTo(order.getRemainingQty()) > 0) {
            // Capped at what the order still needs, and per-batch usage is recomputed with batches
            // rounded up. Example: a need of 120 with batch 100 and tact 0.5 charges 2 batches, 1
            // hour plus changeover, while 120 is scheduled.
            scheduledQty = order.getRemainingQty();
            if ("C".equals(capacityType)) {
                usedCapacity = scheduledQty.divide(hourlyCapacity, 10, RoundingMode.HALF_UP);
            } else {
                usedCapacity = scheduledQty.divide(batchQty, 0, RoundingMode.UP).multiply(tactTime).add(changeover);
            }
        }
        // 更新班次剩余产能
        BigDecimal newRemaining = shift.getRemainingCapacity().subtract(usedCapacity);
        // Only the temporary segment shift is updated here; schedule lowers the real shift from
        // usedCapacity.
        shift.setRemainingCapacity(newRemaining.compareTo(BigDecimal.ZERO) >= 0 ? newRemaining : BigDecimal.ZERO);


        // 获取班次的开始和结束时间和周期时间
        long beginTime = shift.getBeginTime();
        long endTime = shift.getEndTime();
        //周期提前结束的时间
        BigDecimal cycle = order.getCycle();
        if (null == cycle) {
            cycle = BigDecimal.ZERO;
        }

        ShiftSegmentKey key = new ShiftSegmentKey(shift.getShiftId(), getShiftTimeInMillis(scheduleDate, shift.getBeginTime()));
        Date lastEndTime = shiftLastEndTimeMap.get(key);

        Map<String, Date> dateMap;

        // With a remembered end time for the key the order starts there; otherwise it starts at
        // the shift begin on the schedule date.
        if (lastEndTime != null) {
            // 存在上一个结束时间，使用它作为开始时间
            dateMap = calculateProductionTime(order, scheduleDate, lastEndTime.getTime(), usedCapacity, changeover, cycle);
        } else {
            // 如果缓存中为null，即是该班次的第一个订单，初始化开始时间并调用计算方法。
            dateMap = calculateProductionTime(order, scheduleDate, beginTime, endTime, usedCapacity, changeover, cycle);
        }
        // 获取计算后的排程开始时间和结束时间
        Date scheduleBeginTime = dateMap.get(scheduleBegin);
        Date scheduleEndTime = dateMap.get(scheduleEnd);
        Date scheduleBatchEndTime = dateMap.get(scheduleBatchEnd);
        // The day model's initial material now becomes the material just allocated.
        dailyCalendarModel.setInitMat(order.getMaterial());
        // 创建排程结果对象并填充结果信息
        Boolean bulkPro = planSchemeModel.getBulkPro();
        ScheduleResult result = createResult(order, scheduledQty, shift.getShiftId(), usedCapacity, scheduleDate, scheduleBeginTime, scheduleEndTime, line.getProductionlineid(), bulkPro);
        // 更新订单剩余数量
        BigDecimal remainingQty = order.getRemainingQty().subtract(scheduledQty);
        // 如果允许超出班次结束时间并且订单还有剩余数量，则将班次剩余产能置零
        if (remainingQty.compareTo(BigDecimal.ZERO) > 0 && allowOvertime) {
            // With overtime allowed and quantity still open, the segment's capacity is set to
            // zero.
            shift.setRemainingCapacity(BigDecimal.ZERO);
        }
        order.setRemainingQty(remainingQty);
        // 更新班次最后一次生产的结束时间为本次计算的批节拍结束时间
        shiftLastEndTimeMap.put(key, scheduleBatchEndTime);
        return result;
    }

    /**
     * 生成排产日期
     * 根据给定的开始日期和天数生成排产日期数组
     * 如果开始日期为空，则使用当前日期
     *
     * @param startDate 排产开始日期
     * @param totalDays 排产总天数
     * @return 生成的排产日期数组
     */
    private Date[] generateScheduleDates(Date startDate, int totalDays) {
        // Produces consecutive calendar days from the start, each keeping the start's time of day;
        // schedule ensures totalDays is positive before calling.
        Date[] scheduleDates = new Date[totalDays];
        // 如果开始日期为空，则使用当前日期
        if (startDate == null) {
            startDate = new Date();
        }
        // 循环生成每天的排产日期
        for (int i = 0; i < totalDays; i++) {
            if (i == 0) {
                scheduleDates[i] = startDate;
            } else {
                scheduleDates[i] = getNextDay(scheduleDates[i - 1], 1);
            }
        }
        return scheduleDates;
    }

    /**
     * 判断是否还有剩余班次可以进行调度
     * 此方法检查每日日历模型中的班次模型，看是否有班次的剩余产能大于0
     * 主要用于确定在当前工作日是否还有未被完全占用的班次，以便进行任务分配
     *
     * @param dailyCalendarModel 每日日历模型，包含班次信息
     * @return 如果有班次的剩余产能大于0，则返回true；否则返回false
     */
    private boolean hasRemainingShifts(MpsWorkingCalendarModel dailyCalendarModel) {
        // 使用流检查每个班次模型，看是否有班次的剩余产能大于0
        return dailyCalendarModel.getShiftModels().stream()
                .anyMatch(s -> s.getRemainingCapacity().compareTo(BigDecimal.ZERO) > 0);
    }

    /**
     * 创建异常结果的方法
     * 该方法主要用于在生产调度中，当订单无法全部完成时，记录异常情况
     * 通过创建ScheduleResult对象，将订单信息、异常信息、调度日期和生产线ID封装起来
     *
     * @param order      订单：包含生产所需物料和批次信息
     * @param message    异常信息，描述了订单无法完成的具体原因
     * @param scheduleDate  订单调度的日期，用于确定生产任务的时间安排
     * @param lineId     生产线ID，用于确定订单将在哪条生产线上进行生产
     * @return ScheduleResult 返回一个包含异常状态的调度结果对象
     */
    private ScheduleResult createExceptionResult(Order order, String message, Date scheduleDate, Long lineId) {
        ScheduleResult result = new ScheduleResult();
        result.setOrder(order);
        result.setScheduleDate(scheduleDate);
        result.setProductLint(lineId);
        result.setScheduledQty(BigDecimal.ZERO);
        result.setException(message);
        // The detail flag is false and an order and line are attached, unlike createException
        // rows; the quantity is zero so schedule treats the order as stopped.
        result.setDetail(Boolean.FALSE);
        return result;
    }

    /**
     * 创建调度结果对象
     * 此方法用于根据给定的生产计划数据，创建一个调度结果对象
     * 该结果对象包含了生产计划的详细信息，如调度数量、基本数量、订单信息等
     *
     * @param order      订单：包含生产所需物料和批次信息
     * @param scheduledQty  已排产数量，指定排程的数量
     * @param shiftId       班次ID，指定排程的班次
     * @param usedCapacity  占用的产能，指定排程消耗的资源
     * @param scheduleDate  排产日期，指定排程的日期
     * @param scheduleBeginTime 排程开始时间
     * @param scheduleEndTime 排程结束时间
     * @param lineId        生产线ID，指定排程的生产线
     * @param isBulkPro     是否批量生产，指定生产模式
     * @return 返回计算后的 ScheduleResult 对象
     */
    private ScheduleResult createResult(Order order, BigDecimal scheduledQty, Long shiftId,
                                        BigDecimal usedCapacity, Date scheduleDate,  Date scheduleBeginTime, Date scheduleEndTime, Long lineId, Boolean isBulkPro) {
        ScheduleResult result = new ScheduleResult();
        // 设置排程数量
        result.setScheduledQty(scheduledQty);
        // Converted through unitMap, which buildOrderBatchInfo fills with the orders' base units.
        BigDecimal baseQty = getBaseQty(order, scheduledQty);
        // 设置基本数量
        result.setScheduledBaseQty(baseQty);
        // 设置订单信息
        result.setOrder(order);
        // 设置班次代码
        result.setShiftCode(shiftId);
        // 设置占用的产能
        result.setUsedCapacity(usedCapacity);
        // 设置排产日期
        result.setScheduleDate(scheduleDate);
        // 设置排程开始
        result.setScheduleBeginDate(scheduleBeginTime);
        // 设置排程结束时间
        result.setScheduleEndDate(scheduleEndTime);
        // 设置生产线ID
        result.setProductLint(lineId);
        result.setDetail(Boolean.FALSE);
        // 判断是否允许在需求日期之后排产
        Boolean scheduAfterDeamdDate = planSchemeModel.getScheduAfterDeamdDate();
        Date requireDate = order.getRequireDate();
        // 如果不允许在需求日期之后排产且排产日期晚于需求日期
        if (!scheduAfterDeamdDate && null != requireDate && requireDate.compareTo(scheduleDate) < 0) {
            // The quantity stays, and the message only flags a date after the requirement date
            // when the scheme forbids that. Because its exception is set, checkMutualExclusion
            // then ignores this row.
            result.setException(ResManager.loadKDString("排产计划的排产日期晚于需求日期。", "ProductionScheduler_13",
                    "mmc-mps-mservice-calcnode", new Object[0]));
        }
        // 如果是批量生产，开启余量缓存模式
        if (isBulkPro) {
            // Must run after the quantity is set, since it checks for a partial batch.
            cacheIfPartialBatch(result);
        }
        // 返回计算后的结果对象
        return result;
    }

    /**
     * 创建异常情况下的调度结果
     * 该方法用于在调度过程中遇到异常时，创建并返回一个包含异常信息的调度结果对象
     *
     * @param exception 异常信息字符串，用于描述调度过程中遇到的异常情况
     * @return 返回一个包含异常信息的调度结果对象
     */
    private ScheduleResult createException(String exception) {
        ScheduleResult result = new ScheduleResult();
        result.setException(exception);
        // The detail flag is true and no order is attached, which marks a day- or run-level
        // message that checkMutualExclusion skips.
        result.setDetail(Boolean.TRUE);
        return result;
    }

    /**
     * 处理最大换产次数情况，将需求提前期内相同物料的订单提前
     * @param order 当前订单
     * @param allOrders 全部订单
     * @param scheduleDate 排产日期
     * @return 是否有订单被提前
     */
    private boolean handleMaxChangeovers(Order order, List<Order> allOrders, Date scheduleDate) {
        int schemeDemandDate = planSchemeModel.getDemandleadtime();
        // A demand lead time of zero disables pulling orders forward.
        if (schemeDemandDate == 0) {
            return Boolean.FALSE;
        }
        // 获取当前日期之后的天数范围的日期
        Date end = getNextDay(scheduleDate, schemeDemandDate);
        List<Order> candidates = new ArrayList<>();
        for (Order o : allOrders) {
            Date requireDate = o.getRequireDate();
            if (null == requireDate) {
                continue;
            }
            // 将订单的需求日期在当前日期之后且在指定的天数范围之前，并且与当前订单物料相同的订单添加到候选列表中
            if (requireDate.after(scheduleDate) && requireDate.before(end) && o.getMaterial().equals(order.getMaterial())) {
                // The window is strictly after the schedule date and strictly before that date
                // plus the lead time. Example: a lead time of 3 on the 10th picks requirement
                // dates on the 11th and 12th, times of day included.
                candidates.add(o);
            }
        }
        // 对候选列表按优先级进行排序
        if (!candidates.isEmpty()) {
            candidates.sort(Comparator.comparingInt(Order::getPriority));
            // 将候选列表中的订单移到allOrders的最前面
            allOrders.removeAll(candidates);
            // Reorders the shared sortedOrders. Today's list in schedule is a separate list and is
            // not affected, so the new order shows from the next date onward; the true result also
            // lets the current changeover go ahead.
            allOrders.addAll(0, candidates);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 获取指定日期之后若干天的日期
     * @param date 日期
     * @param next 天数
     * @return 新日期
     */
    public static Date getNextDay(Date date, Integer next) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add rolls over months and years, and a negative count moves backwards.
        calendar.add(Calendar.DATE, next);
        return calendar.getTime();
    }
    /**
     * 判断时间戳是否与给定日期在同一天
     *
     * @param timestamp 时间戳，表示一个特定的时间点
     * @param date 日期对象，用于与时间戳比较的日期
     * @return 如果时间戳与给定日期在同一天，则返回 true，否则返回 false
     */
    public static boolean isSameDay(long timestamp, Date date) {
        // Fields are compared in the default time zone, so the answer depends on the JVM's zone.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTimeInMillis(timestamp);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date);
        // 通过比较年、月、日来判断是否在同一天
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
            && cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH)
            && cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 获取换产时间
     * @param productionLine 生产线
     * @param preMatId 前一个物料id
     * @param matId 物料id
     * @return 换线损失（小时）
     */
    private BigDecimal getChangeTime(MpsProductionLineModel productionLine, Long preMatId, Long matId) {
        Map<Long, Long> matTomatType = mpsUnscheduModel.getMatTomatType();
        Map<Long, Long> matTomatGroup = mpsUnscheduModel.getMatTomatGroup();
        List<MpsChangeLineModel> mpsChangeLineModels = productionLine.getMpsChangeLineModels();
        // 遍历换线规则模型列表，查找满足条件的规则
        for (MpsChangeLineModel mpsChangeLineModel : mpsChangeLineModels) {
            boolean isCon = false;
            // 获取换线前类型
            String changeBeforeType = mpsChangeLineModel.getChangeBeforeType();
            // 获取换线前产品
            String changeBeforePro = mpsChangeLineModel.getChangeBeforePro();

            // 获取换线后类型
            String changeAfterType = mpsChangeLineModel.getChangeAfterType();
            // 获取换线后产品
            String changeAfterPro = mpsChangeLineModel.getChangeAfterPro();

            // 获取换线损失
            BigDecimal changeLoss = mpsChangeLineModel.getChangeLoss();
            String timeunitNumber = mpsChangeLineModel.getTimeunitNumbers();
            // Loss is normalised to hours, and any other unit code is taken as hours already.
            // Example: 30 minutes becomes 0.5.
            if ("minute".equals(timeunitNumber)) {
                changeLoss = changeLoss.divide(new BigDecimal(60), 10, RoundingMode.HALF_UP);
            } else if ("second".equals(timeunitNumber)) {
                changeLoss = changeLoss.divide(new BigDecimal(3600), 10, RoundingMode.HALF_UP);
            }
            // 根据换线前类型判断换线前产品是否匹配，如果匹配则继续判断换线后产品
            if("bd_material".equals(changeBeforeType)) {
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
            // 如果满足条件，返回换线损失
            if (isCon) {
                // The first matching rule in list order wins, so the order of rules on the line
                // matters.
                return changeLoss;
            }
        }
        // 如果没有找到匹配的规则，返回 0 的损失
        return BigDecimal.ZERO;
    }

    /**
     * 判断换线后产品是否匹配
     *
     * @param changeAfterType 换线后类型
     * @param changeAfterPro 换线后产品
     * @param matId 物料 ID
     * @param matTomatType 物料与物料类型的映射关系
     * @param matTomatGroup 物料与物料组的映射关系
     * @return 是否匹配
     */
    private Boolean getChangeLossCapa(String changeAfterType, String changeAfterPro, Long matId, Map<Long, Long> matTomatType,
                                      Map<Long, Long> matTomatGroup) {
        // After-side counterpart of the matching in getChangeTime; F matches every material.
        if ("bd_material".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matId.toString())) {
                // 符合换线后产品类型为 "bd_material"，且与物料 ID 匹配
                return true;
            }
        } else if ("bd_materialgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatType.get(matId).toString())) {
                // 满足换线后产品类型为 "bd_materialgroup"，且与物料类型匹配
                return true;
            }
        } else if ("bd_materialcontrolgroup".equals(changeAfterType)) {
            if (StringUtils.equals(changeAfterPro, matTomatGroup.get(matId).toString())) {
                // 满足换线后产品类型为 "bd_materialcontrolgroup"，且与物料组匹配
                return true;
            }
        } else if ("F".equals(changeAfterType)) {
            // 类型为 "F" 时对任意物料均匹配
            return true;
        }

        // 不符合上述条件，返回 false
        return false;
    }

    /**
     * 构建订单批量信息 将物料的生产批量信息设置到订单中
     * @param line 生产线模型，包含需要更新的订单信息
     * @param orderList 订单列表
     */
    private void buildOrderBatchInfo(MpsProductionLineModel line, List<Order> orderList) {
        // 如果生产线或订单列表为空，则直接返回
        if (line == null || orderList == null || orderList.isEmpty()) {
            return;
        }
        // 获取生产线模型中的生产映射列表
        List<MpsProductionScheduModel> scheduleModels = line.getMpsProductionScheduModels();
        // 如果生产映射列表为空，则直接返回
        if (scheduleModels == null || scheduleModels.isEmpty()) {
            return;
        }
        // 将生产映射列表转换为以物料ID为键的Map，方便按ID快速查找
        Map<Long, MpsProductionScheduModel> scheduleMap = new HashMap<>();
        for (MpsProductionScheduModel model : scheduleModels) {
            if (model != null) {
                // Keyed by production material id; a later model for the same material replaces an
                // earlier one.
                scheduleMap.put(model.getProductionid(), model);
            }
        }
        List<Long> unitIdList = new ArrayList<>(16);
        // 遍历订单列表，为每个订单设置对应的节拍时间和批量
        for (Order order : orderList) {
            if (order == null) {
                continue;
            }
            Long baseUnit = order.getBaseUnit();
            if (null != baseUnit) {
                // Base units are gathered even for orders without a rate mapping, so getBaseQty
                // can convert every order.
                unitIdList.add(baseUnit);
            }
            // 获取订单对应的物料ID
            Long materialId = order.getMaterial();
            // 在生产映射列表中查找对应的生产映射信息
            MpsProductionScheduModel scheduleModel = scheduleMap.get(materialId);
            if (scheduleModel == null) {
                // Orders with no mapping keep whatever tact, batch, cycle and prepare values they
                // already carry.
                continue;
            }
            // 获取批量
            BigDecimal beatNum = scheduleModel.getBeatnum();
            if (beatNum != null){
                // 设置订单的批量生产数量
                order.setBatchCount(beatNum);
            }
            String timeunitnumber = scheduleModel.getTimeunitnumber();
            if (StringUtils.isNotBlank(timeunitnumber)) {
                order.setTimeUnit(timeunitnumber);
            }
            BigDecimal beatTime = scheduleModel.getBeattime();
            if (beatTime != null) {
                // 将节拍时间转换为小时后设置给订单
                order.setTactTime(Order.convertToHours(beatTime, timeunitnumber));
            }
            BigDecimal productioncycle = scheduleModel.getProductioncycle();
            String cycleunitNumber = scheduleModel.getCycleunitNumber();
            if (null != productioncycle && null != cycleunitNumber) {
                order.setCycle(Order.convertToHours(productioncycle, cycleunitNumber));
            }
            BigDecimal beatnum = scheduleModel.getBeatnum();
            if (beatnum != null) {
                // 设置订单的批量生产数量
                order.setBatchQty(beatnum);
            }
            String capacityType = line.getCapacityType();
            // Daily output is set only for per-day lines, and calculateHourlyCapacity relies on it
            // there.
            if ("C".equals(capacityType)) {
                BigDecimal dailyProduction = scheduleModel.getDailyproduction();
                order.setDailyproduction(dailyProduction);
            }
            BigDecimal preparetime = scheduleModel.getPreparetime();
            String preparetimeUnitNumber = scheduleModel.getPreparetimeUnitNumber();
            if (null == preparetime) {
                preparetime = BigDecimal.ZERO;
            }
            // Prepare time is always set, with the amount defaulting to zero, because
            // calculateProductionTime adds it unconditionally.
            order.setPrepareTime(Order.convertToHours(preparetime, preparetimeUnitNumber));
        }
        if (unitIdList.size() > 0) {
            // 查询物料计量单位
            Map<Object, DynamicObject> unitGroup = BusinessDataServiceHelper
                    .loadFromCache("bd_measureunits", new QFilter("id", "in", unitIdList).toArray());
            for (Map.Entry<Object, DynamicObject> mapEntry : unitGroup.entrySet()) {
                DynamicObject baseUnit = mapEntry.getValue();
                // unitMap is static, so loaded units build up across runs and instances.
                unitMap.put(baseUnit.getLong("id"), baseUnit);
            }
        }
    }

    /**
     * 根据班次开始时间计算生产时间
     * @param order 订单对象
     * @param scheduleDate 日期
     * @param begin 班次开始时间（秒）
     * @param end 班次结束时间（秒）
     * @param usedCapacity 已占用产能（以小时为单位）
     * @param changeLoss 换线损失（以小时为单位）
     * @param cycle 生产周期（以小时为单位）
     * @return 开始时间和结束时间的映射
     */
    public static Map<String, Date> calculateProductionTime(Order order, Date scheduleDate, long begin, long end, BigDecimal usedCapacity
        , BigDecimal changeLoss, BigDecimal cycle) {
        // 班次开始和结束时间
        begin = begin * 1000;
        // Shift seconds become milliseconds anchored at local midnight. Example: begin 28800
        // starts at 08:00 of the schedule date.
        end = end * 1000;
        // 获取日期的起始时间（00:00:00.000）
        long baseTime = getStartOfDay(scheduleDate).getTime();
        long startTime = baseTime + begin;
        // 调用通用的计算生产时间的方法
        return calculateProductionTime(order, scheduleDate, startTime, usedCapacity, changeLoss, cycle);
    }

    /**
     * 根据开始时间和已使用产能计算排产开始时间、结束时间和批结束时间。
     *
     * @param order        订单信息
     * @param scheduleDate  日期
     * @param startTimeMillis 插入新批次的开始时间戳（从此时间开始插入）
     * @param usedCapacity     新批次本身的产能占用量（小时）
     * @param changeLoss       换线损失（小时）
     * @param cycle            订单周期（小时）
     * @return 包含开始时间、排产结束时间、批结束时间的Map
     */
    public static Map<String, Date> calculateProductionTime(Order order, Date scheduleDate, long startTimeMillis, BigDecimal usedCapacity, BigDecimal changeLoss, BigDecimal cycle) {
        BigDecimal millisecondsPerHour = new BigDecimal(1000 * 60 * 60);

        BigDecimal tactTime = order.getTactTime();
        BigDecimal prepareTime = order.getPrepareTime();
        // 排产占用时间 = 已使用产能 + 准备时间 - 一个节拍 + 生产周期
        BigDecimal requiredUsedCapacity = usedCapacity.add(prepareTime).subtract(tactTime).add(cycle);
        // Example: used 2 hours, prepare 0.5, tact 0.25 and cycle 1 give 3.25 hours to the result
        // end and 2.5 hours to the batch end. setScale(0) rounds to whole milliseconds so
        // longValueExact below does not throw.
        BigDecimal requiredMillis = requiredUsedCapacity.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        BigDecimal requiredBatchMillis = usedCapacity.add(prepareTime).multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
        long startTime = startTimeMillis;
        // The changeover delays the start, and both end times shift with it because they are
        // measured from that start.
        if (isChangeMaterial) {
            changeLoss = changeLoss.multiply(millisecondsPerHour).setScale(0, RoundingMode.HALF_UP);
            startTime += changeLoss.longValueExact();
        }
        // 排产结束时间
        long endTime = startTime + requiredMillis.longValueExact();
        // 该批生产结束时间
        long batchEndTime = startTime + requiredBatchMillis.longValueExact();
        Map<String, Date> result = new HashMap<>();
        // 开始时间
        result.put(scheduleBegin, new Date(startTime));
        // 排产结束时间
        result.put(scheduleEnd, new Date(endTime));
        // 批结束时间
        result.put(scheduleBatchEnd, new Date(batchEndTime));
        return result;
    }

    /**
     * 获取指定日期的开始时间（00:00:00.000）。
     */
    private static Date getStartOfDay(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 根据排序规则，排序查询结果
     *
     * @param dataSet 待排序数据集
     * @return 排序后的数据集
     */
    private DataSet getSortOrderDataSet(DataSet dataSet) {
        // The row order this returns defines priority in setOrderPriority.
        return PriorityCalculationHelper.sortByDataSet(demandpriority, dataSet);
    }

    /**
     * 设置订单优先级
     *
     */
    private void setOrderPriority(DataSet  dataSet, List<Order> orderList) {
        int priority = 1;
        Map<Long, Integer> orderPriorityMap = new HashMap<>(16);
        for (Row row : dataSet) {
            Long entryId = row.getLong("entryentity.id");
            // 按数据集顺序记录分录的优先级
            orderPriorityMap.put(entryId, priority);
            priority++;
        }
        for (Order order : orderList) {
            // 根据来源分录ID获取优先级，未找到时默认为1
            order.setPriority(orderPriorityMap.getOrDefault(order.getSourceorderentryid(), 1));
        }
    }

    /**
     * 读取待排数据集
     *
     * @return 待排数据集
     */
    private DataSet getSelectDataSet() {
        QFilter idFilter = new QFilter("entryentity.id", "in", unscheduData);
        return QueryServiceHelper.queryDataSet("mps", "mps_unscheduledorders", allSelectField, new QFilter[]{ idFilter }, "");
    }

    /**
     * 获取未排订单所有字段
     *
     * @return 以逗号分隔的字段
     */
    private String getAllSelectField() {
        StringBuilder selectField = new StringBuilder();
        // 获取表头字段
        DataEntityPropertyCollection properties = getEntryProperties(false);
        getSelectField(properties, false, selectField);
        // 获取分录字段
        DataEntityPropertyCollection entityProperties = getEntryProperties(true);
        getSelectField(entityProperties, true, selectField);
        // Drops the trailing comma; if no field were collected, substring would throw.
        return selectField.substring(0, selectField.length() - 1);
    }

    public void getSelectField(DataEntityPropertyCollection properties, Boolean isEntity, StringBuilder selectField) {
        // 遍历所有属性
        for (IDataEntityProperty property : properties) {
            Class<?> propertyType = property.getPropertyType();
            // 拼接不忽略的字段
            if (property.isDbIgnore() || propertyType == null) {
                continue;
            }
            String name = property.getName();
            if (name.endsWith("_id")) {
                name = name.substring(0, name.length() - 3);
            }
            if (isEntity){
                selectField.append("entryentity").append('.');
            }
            selectField.append(name).append(',');
        }
    }

    public DataEntityPropertyCollection getEntryProperties(Boolean isEntity) {
        DataEntityPropertyCollection properties;

        if (isEntity) {
            // Entry fields come from the item type of the entryentity collection property.
            EntryProp entryProp = (EntryProp) getMainEntityType().getProperty("entryentity");
            properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        } else {
            properties = getMainEntityType().getProperties();
        }
        return properties;
    }

    public MainEntityType getMainEntityType() {
        // 获取当前数据实体类型
        return MetadataServiceHelper.getDataEntityType("mps_unscheduledorders");
    }

    /**
     * 根据固定排产内容初始化班次产能。
     * 该方法会考虑固定排产在具体班次的上下限时间，以调整更新班次 总剩余产能时间。
     *
     * @param shifts        当前日期的班次列表
     * @param lockedPlans   固定排产计划列表
     * @param scheduleDate  排产日期
     */
    private void initShiftsWithLockedPlans(List<MpsShiftModel> shifts, List<LockedProductionPlan> lockedPlans, Date scheduleDate) {
        for (MpsShiftModel shift : shifts) {
            long shiftStartTime = getShiftTimeInMillis(scheduleDate, shift.getBeginTime());
            long shiftEndTime = getShiftTimeInMillis(scheduleDate, shift.getEndTime());
            // 处理跨天班次
            if (shift.getEndTime() < shift.getBeginTime()) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(shiftEndTime);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                shiftEndTime = cal.getTimeInMillis();
            }
            // 总的班次时长，单位：小时
            BigDecimal totalShiftDuration = new BigDecimal(shiftEndTime - shiftStartTime).divide(new BigDecimal(3600000), 10, RoundingMode.HALF_UP);
            // 获取所有未被锁定占用的有效时间段
            List<TimeSegment> availableTimeSegments = splitShiftByLockedPlans(shift, lockedPlans, scheduleDate);
            BigDecimal availableDuration = BigDecimal.ZERO;
            // 计算出所有可用时间段的总时长
            for (TimeSegment segment : availableTimeSegments) {
                if (segment.isValid()) {
                    availableDuration = availableDuration.add(segment.getDurationHours());
                }
            }
            // 该班次被锁定占用的总产能 = 总班次时长 - 剩余的可用时长
            BigDecimal lockedDuration = totalShiftDuration.subtract(availableDuration);

            // 更新班次产能，从现有产能中减去被锁定的部分
            BigDecimal remainingCapacity = shift.getRemainingCapacity();
            // Example: a 9-hour shift with a 2-hour lock inside it has 7 free hours, so 2 hours
            // are removed from its remaining capacity. Locked time outside the shift is clipped
            // away by splitShiftByLockedPlans and costs nothing.
            shift.setRemainingCapacity(remainingCapacity.subtract(lockedDuration));

            // 确保产能不会变成负数
            if (shift.getRemainingCapacity().compareTo(BigDecimal.ZERO) < 0) {
                shift.setRemainingCapacity(BigDecimal.ZERO);
            }
        }
    }

    /**
     * 获取指定日期的零点（00:00:00.000）
     *
     * @param date 拟计算日期
     * @return 零点时间
     */
    private Date getDateWithoutTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 将时间戳转换为相对于基准日期零点的秒数。
     *
     * @param shiftedTimeMillis 时间戳（毫秒）
     * @param baseDate          拟计算的日期
     * @return 相对于当天零点的秒数
     */
    public static long reverseGetShiftTimeInMillis(long shiftedTimeMillis, Date baseDate) {
        Calendar cal = Calendar.getInstance();
        // 设置基准日期（通常是排程日期的 00:00:00.000）
        cal.setTime(baseDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // 获取基准时间的毫秒数
        long startOfDayMillis = cal.getTimeInMillis();
        // Reverse of getShiftTimeInMillis. Example: 13:30 on the base date gives 48600, and 02:00
        // on the next day gives 93600. Integer division drops leftover milliseconds.
        long diffMillis = shiftedTimeMillis - startOfDayMillis;
        return diffMillis / 1000;
    }

    /**
     * 获取排产数量对应的基本数量
     * @param order 订单数据
     * @param schedulerQty 排产数量
     */
    private static BigDecimal getBaseQty(Order order, BigDecimal schedulerQty) {
        // 订单内的物料
        Long materialId = order.getMaterial();
        // 来源单位
        Long sourceUnit = order.getSourceunit();
        // 获取基本计量单位
        Long baseUnit = order.getBaseUnit();
        // The base unit is looked up in the static unitMap that buildOrderBatchInfo fills.
        DynamicObject baseUnitDy = unitMap.get(baseUnit);
        // 排产数量转换至基本计量单位
        return SchedulePlanHelper.getDesQtyConv(materialId, sourceUnit, schedulerQty, baseUnitDy);
    }

    /**
     * 处理带有指定交付日期的订单，确定当日的最终排产列表。
     *
     * @param originalOrders 原始订单集合，已按优先级排序。
     * @param scheduleDate   当前排产日期。
     * @return 经过插单逻辑处理后的、实际用于当日排产的订单列表。
     */
    private List<Order> processOrdersWithDemandDate(List<Order> originalOrders, Date scheduleDate) {

        // 创建副本，避免污染原始集合，并筛选出符合当前日期条件的订单
        List<Order> ordersForToday = new ArrayList<>(16);
        for (Order order : originalOrders) {
            // 如果订单剩余数量小于等于0，则跳过当前订单，处理下一个
            if (order.getRemainingQty().compareTo(BigDecimal.ZERO) <= 0) {
                continue;
            }
            Date demandDate = order.getDemandDate();
            if (demandDate != null) {
                // Both dates are compared at midnight, so an order demanded on the 15th first
                // appears on the 15th whatever its time of day.
                Date scheduleDateOnly = getDateWithoutTime(scheduleDate);
                Date demandDateOnly = getDateWithoutTime(demandDate);
                // 如果当前日期早于指定日期，则不将此订单加入排产列表
                if (scheduleDateOnly.compareTo(demandDateOnly) < 0) {
                    continue;
                }
            }
            ordersForToday.add(order);
        }

        // 如果筛选后没有符合条件的订单，直接返回空列表
        if (ordersForToday.isEmpty()) {
            log.info("在日期 " + scheduleDate + " 没有可排产的订单，跳过该日期");
            return ordersForToday;
        }


        // --- 开始执行插单逻辑 ---

        // 分离出“专为今天”的指定订单和所有“常规”订单
        List<Order> todaySpecificOrders = new ArrayList<>();
        List<Order> regularOrders = new ArrayList<>();
        for (Order order : ordersForToday) {
            Date demandDate = order.getDemandDate();
            // Orders demanded exactly today form the insert group; everything else, including
            // orders without a demand date and ones dated earlier, counts as regular.
            if (demandDate != null && isSameDay(getDateWithoutTime(demandDate).getTime(), getDateWithoutTime(scheduleDate))) {
                todaySpecificOrders.add(order);
            } else {
                regularOrders.add(order);
            }
        }

        // 设置插单逻辑的默认结果
        List<Order> finalOrdersForToday = new ArrayList<>(ordersForToday);
        // 如果今天有指定订单，则执行核心插单逻辑
        if (!todaySpecificOrders.isEmpty()) {
            // 指定订单列表已按优先级排序，直接取第一个作为最高优指定订单
            boolean hasHigherPriorityOrder = false;
            Order highestPriorityTodaySpecificOrder = todaySpecificOrders.get(0);

            // 遍历所有常规订单，检查是否存在比最高优指定订单有更高优先级的
            for (Order regularOrder : regularOrders) {
                // A lower number means a higher priority. Example: today's orders with priorities
                // 4 and 6 and regular orders with 5 and 7 become 4, 6, 5, 7; a regular order with
                // priority 3 blocks the insert and the original order is kept.
                if (regularOrder.getPriority() < highestPriorityTodaySpecificOrder.getPriority()) {
                    hasHigherPriorityOrder = true;
                    // 只要找到一个就可以退出循环
                    break;
                }
            }

            // 如果不存在任何一个常规订单的优先级高于最高优指定订单，则执行插单
            if (!hasHigherPriorityOrder) {
                log.info("在日期 " + scheduleDate + " 执行插单逻辑，优先排产指定日期的订单");
                // 快速重组列表，实现插单
                finalOrdersForToday = new ArrayList<>();
                // Each group keeps its relative order from the sorted list.
                finalOrdersForToday.addAll(todaySpecificOrders);
                finalOrdersForToday.addAll(regularOrders);
            }
        }

        return finalOrdersForToday;
    }

    /**
     * 根据给定的时间单位编码获取相应的时间单位
     *
     * @param timeunitNumber 时间单位编码
     * @return 时间单位（hour、minute、second）
     */
    public String getTimeunitNumbers(String timeunitNumber) {
        // Any code other than A or B, including null, maps to seconds.
        if ("A".equals(timeunitNumber)) {
            return "hour";
        } else if ("B".equals(timeunitNumber)) {
            return "minute";
        } else {
            return "second";
        }
    }

    /**
     * 检查本次排产的物料是否与计算排产中的物料冲突
     *
     * @param materialId 物料ID
     * @param mpsMutualModels 物料互斥规则模型列表
     * @param scheduleDate 排产日期
     * @param shiftId 班次ID
     * @param results 已排产计划列表
     * @return true：与计算排产互斥，false：未与计算排产互斥
     */
    private boolean checkMutualExclusion(Long materialId, List<MpsMutualModel> mpsMutualModels, Date scheduleDate
            , Long shiftId, List<ScheduleResult> results) {
        // 如果互斥规则为空，则直接返回允许生产
        if (mpsMutualModels == null || mpsMutualModels.isEmpty()) {
            return false;
        }

        // 用于存储当前物料的互斥组
        Set<String> materialMutualGroups = new HashSet<>(); // 存储互斥组名称
        for (MpsMutualModel mutualModel : mpsMutualModels) {
            if (materialId.equals(mutualModel.getMutualPro())) {
                // Collects every mutual-exclusion group the candidate material belongs to.
                materialMutualGroups.add(mutualModel.getMutualGroup());
            }
        }

        // 如果当前物料没有任何互斥规则，直接返回允许排产
        if (materialMutualGroups.isEmpty()) {
            return false;
        }

        // 遍历已排产计划，检查与当前物料是否有冲突
        for (ScheduleResult result : results) {
            // 只校验正常的排产明细
            if (null != result.getException() || result.getDetail()) {
                // Only real allocations count: rows with an exception message or the detail flag
                // are ignored, including allocations flagged as late.
                continue;
            }
            Order scheduledOrder = result.getOrder();
            Long scheduledMaterialId = scheduledOrder.getMaterial(); // 获取已排产物料ID
            Date scheduledDate = result.getScheduleDate(); // 获取已排产计划的日期
            Long scheduledShiftId = result.getShiftCode(); // 获取已排产计划的班次ID

            for (MpsMutualModel mutualModel : mpsMutualModels) {
                // 如果找到与当前物料互斥的记录
                if (scheduledMaterialId.equals(mutualModel.getMutualPro())) {
                    String mutualGroup = mutualModel.getMutualGroup();
                    String mutualRange = mutualModel.getMutualRange();
                    // A conflict needs a shared group and a matching range: range A compares day
                    // and shift, range C compares only the day, and any other range never
                    // conflicts.
                    if (!materialMutualGroups.contains(mutualGroup)) {
                        continue;
                    }
                    // 班次互斥：互斥组相同且在同一天同一班次
                    if ("A".equals(mutualRange)) {
                        if (shiftId.equals(scheduledShiftId)
                                && isSameDay(scheduleDate.getTime(), scheduledDate)) {
                            log.info("###checkMutualExclusion物料【" + materialId + "】与物料【" + scheduledMaterialId + "】存在班次互斥，互斥组【" + mutualGroup + "】");
                            return true; // 发现冲突，不允许生产
                        }
                    } else if ("C".equals(mutualRange)) {
                        // 日期互斥：互斥组相同且在同一天
                        if (isSameDay(scheduleDate.getTime(), scheduledDate)) {
                            log.info("###checkMutualExclusion物料【" + materialId + "】与物料【" + scheduledMaterialId + "】存在日期互斥，互斥组【" + mutualGroup + "】");
                            return true; // 发现冲突，不允许生产
                        }
                    }
                }
            }
        }
        // 所有检查通过，允许排产
        return false;
    }

    /**
     * 计算指定日历模型的每天总工作时间。
     *
     * @param dailyCalendarModel 每天的日历模型，包含班次信息。
     * @return 每天的总工作时间（小时）
     */
    private BigDecimal calculateDailyTotalWorkTime(MpsWorkingCalendarModel dailyCalendarModel) {
        List<MpsShiftModel> dailyShifts = dailyCalendarModel.getShiftModels();
        BigDecimal totalWorkTime = BigDecimal.ZERO;

        // Sums full shift lengths from the calendar, ignoring locks and used capacity. Example:
        // shifts from 08:00 to 12:00 and 13:00 to 17:00 give 8 hours.
        for (MpsShiftModel shift : dailyShifts) {
            BigDecimal workstarttime = BigDecimal.valueOf(shift.getBeginTime());
            BigDecimal workendtime = BigDecimal.valueOf(shift.getEndTime());

            BigDecimal workTime = calculateShiftHour(workstarttime, workendtime);
            if (workTime != null) {
                totalWorkTime = totalWorkTime.add(workTime);
            }
        }
        return totalWorkTime;
    }

    /**
     * 计算每小时的产能（根据按天的产能定义）。
     *
     * @param order 包含产能数据的生产计划订单。
     * @param dailyCalendarModel 每天的日历模型。
     * @return 每小时的产能
     */
    private BigDecimal calculateHourlyCapacity(Order order, MpsWorkingCalendarModel dailyCalendarModel) {
        // 每天产能数
        BigDecimal dailyProduction = order.getDailyproduction();
        BigDecimal dailyTotalWorkTime = calculateDailyTotalWorkTime(dailyCalendarModel);

        // 避免除零错误
        if (dailyTotalWorkTime.compareTo(BigDecimal.ZERO) <= 0) {
            // Zero work time gives zero hourly output, which then leaves no units for allocation.
            return BigDecimal.ZERO;
        }

        // Example: 80 per day over 8 hours gives 10 per hour, kept to 10 decimal places.
        return dailyProduction.divide(dailyTotalWorkTime, 10, RoundingMode.HALF_UP);
    }

    /**
     * 计算班次的总工作小时。
     *
     * @param workstarttime 班次开始时间（秒）
     * @param workendtime   班次结束时间（秒）
     * @return 以小时为单位的班次长度
     */
    private BigDecimal calculateShiftHour(BigDecimal workstarttime, BigDecimal workendtime) {
        // 跨天班次的结束时间加一天
        if (workendtime.compareTo(workstarttime) < 0) {
            // Example: 79200 to 21600 becomes 79200 to 108000, which is 28800 seconds or 8 hours.
            workendtime = workendtime.add(BigDecimal.valueOf(86400));
        }
        BigDecimal workSecond = workendtime.subtract(workstarttime);
        return Order.convertToHours(workSecond, "second");
    }
}
