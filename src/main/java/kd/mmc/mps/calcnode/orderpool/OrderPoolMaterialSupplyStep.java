/*
 * Runs the material supply-and-demand calculation step of an order-pool run: it reads the run log
 * and the plan, starts a supply-assessment calculation through a remote business service, then
 * polls that calculation's log until it is no longer running. While it waits, it copies each
 * sub-step of the assessment log into the order-pool run log as rows numbered "stepIdx-n", placed
 * right after the current step's row. The final status decides the message written to this step's
 * row. A success returns normally, and every failure throws after the row is written. Once the
 * service call is attempted, the plan's runstatus is always cleared in the finally block.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 物料供需计算环节
 */
public class OrderPoolMaterialSupplyStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolMaterialSupplyStep.class);
    /** 供应评估主表实体 */
    private static final String ASS_RUN_LOG_ENTITY = "mrp_assmaterial_log";
    /** 轮询间隔(毫秒) */
    private static final long POLL_INTERVAL_MS = 5000;
    /** 最大轮询超时(毫秒) —— 1小时 */
    private static final long MAX_WAIT_MS = 60 * 60 * 1000;
    /** 计算状态：计算中 */
    private static final String CALC_STATUS_RUNNING = "D";
    /** 计算状态：成功 */
    private static final String CALC_STATUS_SUCCESS = "A";
    /** 供应评估单子实体字段 */
    private static final String ASS_ENTRY = "entryentity";
    /**
     * Field names read from each sub-entry of the assessment log; the copied values go to run-log
     * columns of the same names.
     */
    private static final String ASS_ENTRY_SEQ = "entrystepseq";
    private static final String ASS_ENTRY_NAME = "entrystepname";
    private static final String ASS_ENTRY_RESULT = "entryresult";
    private static final String ASS_ENTRY_DATA_AMOUNT = "entryprocessdata";
    private static final String ASS_ENTRY_CALC_TIME = "entryoperatmin";
    private static final String ASS_ENTRY_DETAIL = "entrydetailmsg";
    private static final String ASS_ENTRY_ASSOCIATE_FORM = "associateform";
    private static final String ASS_ENTRY_ASSOCIATE_DATA_LINK = "associatedatalink";

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // Stays empty when the run log or plan cannot be loaded, so those cases return "" without
        // touching any step row.
        String result = "";

        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (runlog == null) {
            return result;
        }

        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolMaterialSupplyStep_0", "mmc-mps-mservice-calcnode", new Object[0]);
        }

        String planEntity = runlog.getString("plangramentity");
        Long planId = runlog.getLong("plangram");
        DynamicObject runPlan = OrderPoolUtils.loadRunPlan(planEntity, planId);
        if (runPlan == null) {
            return result;
        }
        DynamicObject org = runPlan.getDynamicObject("createorg");
        // A plan without a createorg passes org id 0 to the assessment service.
        Long orgId = org != null ? org.getLong("id") : 0L;

        DynamicObjectCollection promiseEntry = runPlan.getDynamicObjectCollection("promisepentry");
        Long matsupplySchemeId = null;
        Long supBizPlanId = null;
        if (promiseEntry != null && !promiseEntry.isEmpty()) {
            // Only the first promise-entry row supplies the assessment scheme and the supply
            // business plan; any later rows are ignored.
            matsupplySchemeId = promiseEntry.get(0).getLong("materialassplan.id");
            supBizPlanId = promiseEntry.get(0).getLong("supbizplan.id");
        }
        // Null and zero count alike as "not configured". The step row then gets a skip message and
        // the step returns without starting a calculation.
        if (matsupplySchemeId == null || matsupplySchemeId == 0 || supBizPlanId == null || supBizPlanId == 0) {
            result = ResManager.loadKDString("未设置物料评估方案或供应评估业务方案，当前步骤跳过执行。", "OrderPoolMaterialSupplyStep_6", "mmc-mps-mservice-calcnode", new Object[0]);
            updateMainStepLog(stepIdx, runlog, result, 0);
            return result;
        }

        try {
            // 1. 调用供应评估运算接口，启动物料供需计算
            Map<String, Object> assResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "mmc", "mrp", "IAssRunnerService", "assStarter",
                    new Object[]{orgId, matsupplySchemeId, env.getCtxId(), supBizPlanId});

            // 校验启动结果
            if (assResult != null && "B".equals(assResult.get("status"))) {
                // A "B" status is treated as a failed start. The service's errorMsg, or an empty
                // string, is put into the message before the step row is written and the exception
                // is thrown.
                String errorMsg = assResult.get("errorMsg") != null ? assResult.get("errorMsg").toString() : "";
                result = String.format(
                        ResManager.loadKDString("物料供需计算启动失败：%s", "OrderPoolMaterialSupplyStep_3", "mmc-mps-mservice-calcnode", new Object[0]),
                        errorMsg);
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }

            // 从 assResult 中直接取运算日志 ID
            Long assLogId = (assResult != null && assResult.containsKey("logId")) ? (Long) assResult.get("logId") : null;
            // Without a log id there is nothing to poll, so the step fails at once.
            if (assLogId == null) {
                result = ResManager.loadKDString("物料供需计算启动异常：未返回运算日志ID。", "OrderPoolMaterialSupplyStep_4", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }

            // 2. 轮询运算日志，实时同步子步骤结果
            String calcStatus = pollAndSyncAssLog(assLogId, stepIdx, runlog);
            // 3. 根据运算日志最终状态更新主步骤日志
            if (!CALC_STATUS_SUCCESS.equals(calcStatus)) {
                // Anything other than "A" counts as failure: a different final status, null from a
                // missing log or an interrupted wait, or "D" left over after the one-hour timeout.
                result = ResManager.loadKDString("物料供需计算异常终止。", "OrderPoolMaterialSupplyStep_5", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }

            result = ResManager.loadKDString("物料供需计算完成。", "OrderPoolMaterialSupplyStep_1", "mmc-mps-mservice-calcnode", new Object[0]);
            updateMainStepLog(stepIdx, runlog, result, 0);

        } catch (RuntimeException re) {
            // RuntimeExceptions are rethrown unchanged, so the messages built above are not
            // wrapped again by the generic handler below, which only handles checked exceptions.
            throw re;
        } catch (Exception e) {
            log.error("物料供需计算异常", e);
            result = String.format(
                    ResManager.loadKDString("物料供需计算异常：%s", "OrderPoolMaterialSupplyStep_2", "mmc-mps-mservice-calcnode", new Object[0]),
                    e.getMessage());
            updateMainStepLog(stepIdx, runlog, result, 0);
            throw new RuntimeException(result, e);
        } finally {
            // Clearing runstatus and saving the plan runs on success and on every thrown failure.
            // The early returns before the try block skip it.
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[]{runPlan});
        }

        return result;
    }

    /**
     * 轮询供应评估运算日志，直到计算完成（成功/异常），并实时同步子步骤
     *
     * @param assLogId   供应评估运算日志ID
     * @param stepIdx    当前步骤号
     * @param runlog     运算日志
     * @return 最终计算状态（A=成功；其他=异常）
     */
    private String pollAndSyncAssLog(Long assLogId, int stepIdx, DynamicObject runlog) {
        // Loops in this order: reload the log, sync any new sub-steps, check the status, check the
        // timeout, sleep 5 s. The log is therefore always read at least once, and the timeout is
        // checked only while the status is still running.
        long startTime = System.currentTimeMillis();
        int lastSyncedEntryCount = 0;
        while (true) {
            DynamicObject assLog = BusinessDataServiceHelper.loadSingle(assLogId, ASS_RUN_LOG_ENTITY);
            if (assLog == null) {
                log.error("供应评估运算日志不存在, logId=" + assLogId);
                return null;
            }
            // 获取编号
            String assLogNumber = assLog.getString("number");

            DynamicObjectCollection assEntries = assLog.getDynamicObjectCollection(ASS_ENTRY);
            // 有新的子步骤写入时立即同步到当前订单池运算日志
            if (assEntries != null && assEntries.size() > lastSyncedEntryCount) {
                syncAssSubSteps(assEntries, stepIdx, runlog, assLogNumber);
                lastSyncedEntryCount = assEntries.size();
            }

            String status = assLog.getString("calculatestatus");
            if (!CALC_STATUS_RUNNING.equals(status)) {
                // 计算结束后再同步一次子步骤（补齐最后写入）
                if (assEntries != null && !assEntries.isEmpty()) {
                    // The last sync rewrites every sub-step, so results written to existing rows
                    // after the last count change still reach the run log.
                    syncAssSubSteps(assEntries, stepIdx, runlog, assLogNumber);
                }
                return status;
            }
            // 超时判断
            if (System.currentTimeMillis() - startTime > MAX_WAIT_MS) {
                log.error("等待供应评估运算日志完成超时, logId=" + assLogId);
                // On timeout the still-running status is returned, and the caller treats it as a
                // failure.
                return status;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before returning null, so callers further up can
                // still see the interruption.
                Thread.currentThread().interrupt();
                log.error("等待供应评估运算日志被中断, logId=" + assLogId);
                return null;
            }
        }
    }

    /**
     * 同步供应评估子步骤至当前订单池运算日志
     * <p>子步骤 entrystepseq 序号前加上父步骤序号，如订单池步骤为3，子步骤1变为 3-1</p>
     * <p>子步骤插入到当前订单池步骤之后、下一个订单池步骤之前</p>
     * <p>如果子步骤已存在（seq相同）则更新，不存在则插入</p>
     * <p>关联业务单据格式：单据ID|单号</p>
     *
     * @param assEntries   供应评估运算日志的子步骤集合
     * @param stepIdx      当前订单池步骤序号
     * @param runlog       订单池运算日志
     * @param assLogNumber 供应评估运算日志编号
     */
    private void syncAssSubSteps(DynamicObjectCollection assEntries, int stepIdx,
                                  DynamicObject runlog, String assLogNumber) {
        // The target rows live in the run log's own entryentity. They are changed in memory, and
        // the whole run log is saved once at the end.
        DynamicObjectCollection runlogEntries = runlog.getDynamicObjectCollection("entryentity");
        // 确定插入位置：当前步骤已有的子步骤之后（即下一个步骤的"x-"之前）
        int insertPos = findInsertPosition(runlogEntries, stepIdx);

        for (int i = 0; i < assEntries.size(); i++) {
            DynamicObject assEntry = assEntries.get(i);
            // 拼接序号：订单池步骤序号 - 供应评估子步骤序号，如 "3-1"
            String assOriginalSeq = assEntry.getString(ASS_ENTRY_SEQ);
            // Example: in order-pool step 3, assessment sub-step "2" becomes "3-2".
            String subStepSeq = stepIdx + "-" + assOriginalSeq;

            // 检查是否已存在
            DynamicObject subStep = findEntryBySeq(runlogEntries, subStepSeq);
            // Because rows are matched by full seq, repeated syncs update rows already present
            // instead of duplicating them.
            if (subStep == null) {
                // 不存在：插入新行
                subStep = new DynamicObject(runlogEntries.getDynamicObjectType());
                subStep.set("entrystepseq", subStepSeq);
                runlogEntries.add(insertPos, subStep);
                insertPos++;
            }
            // 更新子步骤数据
            subStep.set("entrystepname", assEntry.getString(ASS_ENTRY_NAME));
            subStep.set("entryresult", assEntry.getString(ASS_ENTRY_RESULT));
            subStep.set("entryprocessdata", assEntry.get(ASS_ENTRY_DATA_AMOUNT));
            subStep.set("entryoperatmin", assEntry.get(ASS_ENTRY_CALC_TIME));
            subStep.set("entrydetailmsg", assEntry.getString(ASS_ENTRY_DETAIL));
            // 复制关联业务单据ID，格式：单据ID|单号
            String assFormId = assEntry.getString(ASS_ENTRY_ASSOCIATE_FORM);
            // A non-empty form id is stored as "formId|assLogNumber", e.g. "abc" with log number
            // "L01" becomes "abc|L01". A null or empty id is copied as it is.
            if (assFormId != null && !assFormId.isEmpty()) {
                subStep.set(ASS_ENTRY_ASSOCIATE_FORM, assFormId + "|" + assLogNumber);
            } else {
                subStep.set(ASS_ENTRY_ASSOCIATE_FORM, assFormId);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{runlog});
    }

    /**
     * 按序号查找已存在的子步骤行（精确匹配 seq）
     */
    private DynamicObject findEntryBySeq(DynamicObjectCollection entries, String seq) {
        // Linear scan that returns the first row whose seq matches exactly, or null.
        for (DynamicObject entry : entries) {
            if (seq.equals(entry.getString("entrystepseq"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 确定子步骤应插入的位置：当前步骤所有关联子步骤之后的位置
     * <p>即循环所有步骤，找到以 "stepIdx-" 开头的最后一个位置，插入其后</p>
     * <p>如果不存在，则插在 stepIdx 步骤本身之后</p>
     */
    private int findInsertPosition(DynamicObjectCollection entries, int stepIdx) {
        // The trailing "-" keeps step 3 from matching "13-1" or "30-1".
        String parentPrefix = stepIdx + "-";
        int lastRelatedPos = -1;
        for (int i = 0; i < entries.size(); i++) {
            String seq = entries.get(i).getString("entrystepseq");
            // Example: for seqs ["1","2","3","3-1","4"] and step 3, the last match is index 3, so
            // the result is 4, which is after "3-1" and before "4".
            if (seq != null && (seq.equals(String.valueOf(stepIdx)) || seq.startsWith(parentPrefix))) {
                lastRelatedPos = i;
            }
        }
        if (lastRelatedPos >= 0) {
            // 插到最后一个关联步骤之后
            return lastRelatedPos + 1;
        }
        // 兜底：插到集合末尾
        return entries.size();
    }

    /**
     * 更新主步骤日志
     *
     * @param stepIdx  步骤序号
     * @param runlog   运算日志
     * @param message  结果描述
     * @param timeCost 耗时（分钟）
     */
    private void updateMainStepLog(int stepIdx, DynamicObject runlog, String message, long timeCost) {
        // Only the row whose seq equals the plain step number is updated. If no such row exists,
        // nothing is written or saved. Every caller here passes 0 for timeCost.
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        if (!list.isEmpty()) {
            DynamicObject stepEntry = list.get(0);
            stepEntry.set("entrydetailmsg", message);
            stepEntry.set("entryoperatmin", timeCost);
            SaveServiceHelper.update(new DynamicObject[]{runlog});
        }
    }
}
