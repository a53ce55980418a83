/*
 * Runs the order-pool scheduling step. doWork loads the run log and run plan, reads the scheme id
 * from the plan's first promisepentry row, builds a request and calls the remote schedule service.
 * processScheduleResult turns the response into a message on the step's own entryentity row. For
 * each returned calNum it also copies the matching pfcs_calculate_log tree entries into sub-step
 * rows placed right after that step. The run log object is shared by all writers and saved after
 * each change, while the run plan's runstatus is cleared in finally whenever the plan was loaded.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 订单池排产计划步骤
 * <p>
 * 调用排产服务，执行成功后将 pfcs_calculate_log 的计算日志（treeentryentity）
 * 同步到运行日志的 entryentity，形成子步骤。
 * </p>
 */
public class OrderPoolScheduleStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolScheduleStep.class);

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    private static final String MPS_CALCNODE = "mmc-mps-mservice-calcnode";

    /**
     * Cloud, app, service and method names that together address the remote scheduling call made
     * in doWork.
     */
    private static final String PFCS_CLOUD_ID = "mmc";
    private static final String PFCS_APP_ID = "pfcs";
    private static final String PFCS_SERVICE_NAME = "SchedulingApiService";
    private static final String PFCS_METHOD_NAME = "schedule";
    /**
     * Entity and field keys read from pfcs_calculate_log when its tree entries are copied into
     * sub-step rows.
     */
    private static final String PFCS_CALC_LOG_ENTITY = "pfcs_calculate_log";
    private static final String PFCS_TREE_ENTRY = "treeentryentity";
    private static final String PFCS_ENTRY_STEP_NAME = "entry_stepname";
    private static final String PFCS_ENTRY_CALC_STATUS = "entry_calculatestatus";

    /** 默认规划天数 */
    private static final int DEFAULT_PLAN_DAYS = 30;

    /**
     * Returns a message in every handled case; only checked exceptions are recorded on the step
     * row before being rethrown.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        String result = "";
        DynamicObject runlog = null;

        // With no run log there is no row to write to, so the message is only logged and returned.
        runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        if (runlog == null) {
            String errMsg = ResManager.loadKDString("运行日志不存在，无法执行排产计划步骤。", "OrderPoolScheduleStep_8", MPS_CALCNODE,
                    new Object[0]);
            log.warn(errMsg);
            return errMsg;
        }

        // Skipping is decided per run log by this class's fully qualified name; no run plan is
        // loaded yet, so the finally block has nothing to reset.
        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolScheduleStep_0", MPS_CALCNODE,
                    new Object[0]);
        }

        DynamicObject runPlan = null;
        try {
            runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"), runlog.getLong("plangram"));
            if (runPlan == null) {
                result = ResManager.loadKDString("未找到运行方案，无法执行排产计划。", "OrderPoolScheduleStep_1", MPS_CALCNODE,
                        new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            // A null or zero id both mean no scheme is configured; the step ends without calling
            // the service but still records the reason on its row.
            Long planSchemeId = readPlanSchemeId(runPlan);
            if (planSchemeId == null || planSchemeId == 0L) {
                result = ResManager.loadKDString("运行方案未配置排产计划方案（promisepentry.schedulplandef），跳过排产。",
                        "OrderPoolScheduleStep_2", MPS_CALCNODE, new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            log.info("排产计划方案ID：{}", planSchemeId);

            Map<String, Object> request = buildScheduleRequest(runPlan, planSchemeId);
            log.info("排产请求参数：{}", request);

            @SuppressWarnings("unchecked")
            Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService(PFCS_CLOUD_ID,
                    PFCS_APP_ID, PFCS_SERVICE_NAME, PFCS_METHOD_NAME, new Object[] { request });

            result = processScheduleResult(stepIdx, runlog, response);

        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            log.error("排产计划异常", e);
            result = String.format(ResManager.loadKDString("排产计划异常：%s", "OrderPoolScheduleStep_4", MPS_CALCNODE,
                    new Object[0]), e.getMessage());
            updateMainStepLog(stepIdx, runlog, result, 0);
            throw new RuntimeException(result, e);
        } finally {
            if (runPlan != null) {
                runPlan.set("runstatus", "");
                SaveServiceHelper.update(new DynamicObject[] { runPlan });
            }
        }

        return result;
    }

    /**
     * Only the first promisepentry row is consulted, and the referenced scheme's primary key must
     * be a Long, as the cast requires.
     */
    private Long readPlanSchemeId(DynamicObject runPlan) {
        DynamicObjectCollection promisepEntries = runPlan.getDynamicObjectCollection("promisepentry");
        if (promisepEntries == null || promisepEntries.size() == 0) {
            log.warn("运行方案未配置承诺参数分录（promisepentry）");
            return null;
        }
        DynamicObject firstEntry = promisepEntries.get(0);
        DynamicObject schedulplandef = firstEntry.getDynamicObject("schedulplandef");
        if (schedulplandef == null) {
            log.warn("承诺参数分录未配置排产计划方案（schedulplandef）");
            return null;
        }
        return (Long) schedulplandef.getPkValue();
    }

    /**
     * The product org list holds the creating org's id, or is empty when createorg is unset; the
     * horizon always starts now and spans DEFAULT_PLAN_DAYS, and saveResult is always sent as
     * true.
     */
    private Map<String, Object> buildScheduleRequest(DynamicObject runPlan, Long planSchemeId) {
        Map<String, Object> request = new HashMap<>(8);

        DynamicObject createOrg = runPlan.getDynamicObject("createorg");
        List<Long> productOrgs = new ArrayList<>(1);
        if (createOrg != null) {
            productOrgs.add(createOrg.getLong("id"));
        }

        request.put("productOrgs", productOrgs);
        request.put("startDate", new Date());
        request.put("planDays", DEFAULT_PLAN_DAYS);
        request.put("planSchemeId", planSchemeId);
        request.put("saveResult", true);

        return request;
    }

    /**
     * A null response and a non-true success flag both end as failures with a zero data count, so
     * entryprocessdata keeps its previous value.
     */
    @SuppressWarnings("unchecked")
    private String processScheduleResult(int stepIdx, DynamicObject runlog, Map<String, Object> response) {

        if (response == null) {
            String msg = ResManager.loadKDString("排产计划服务返回结果为null。", "OrderPoolScheduleStep_5", MPS_CALCNODE,
                    new Object[0]);
            updateMainStepLog(stepIdx, runlog, msg, 0);
            return msg;
        }

        Boolean success = (Boolean) response.get("success");
        // Success needs the flag to be Boolean true; a missing flag falls through to the failure
        // branch.
        if (success != null && success) {
            List<Map<String, Object>> schedulingResults = (List<Map<String, Object>>) response
                    .get("schedulingResults");
            List<Map<String, Object>> unScheduledOrders = (List<Map<String, Object>>) response.get("unScheduledOrders");

            // Missing lists count as zero; for example five scheduling results and no
            // unScheduledOrders key give counts of 5 and 0, and 5 is written as the step's
            // processed data.
            int scheduledCount = schedulingResults != null ? schedulingResults.size() : 0;
            int unscheduledCount = unScheduledOrders != null ? unScheduledOrders.size() : 0;

            Object fitness = response.get("fitness");
            Object scoreDesc = response.get("scoreDesc");

            List<Map<String, Object>> calNums = (List<Map<String, Object>>) response.get("calNums");
            // Sub-step rows are synced before the main row message is written, and each calNum's
            // sync saves the run log itself.
            if (calNums != null && !calNums.isEmpty()) {
                syncPfcsLogEntries(calNums, stepIdx, runlog);
            } else {
                log.warn("排产响应中未包含 calNums，无法同步 pfcs_calculate_log 日志。");
            }

            String successMsg = String.format(
                    ResManager.loadKDString("排产计划执行完成，排产%1$s条，未排%2$s条，适应度=%3$s", "OrderPoolScheduleStep_3",
                            MPS_CALCNODE, new Object[0]),
                    scheduledCount, unscheduledCount, fitness);
            log.info("排产计划完成，scheduled={}, unscheduled={}, fitness={}, scoreDesc={}",
                    scheduledCount, unscheduledCount, fitness, scoreDesc);
            updateMainStepLog(stepIdx, runlog, successMsg, scheduledCount);
            return successMsg;
        }

        // The service message fills the placeholder when present, otherwise the localized
        // unknown-error text does.
        String message = (String) response.get("message");
        String failMsg = String.format(
                ResManager.loadKDString("排产计划执行失败：%s", "OrderPoolScheduleStep_6", MPS_CALCNODE, new Object[0]),
                message != null ? message : ResManager.loadKDString("未知错误", "OrderPoolScheduleStep_7", MPS_CALCNODE,
                        new Object[0]));
        log.warn("排产计划失败，message={}", message);
        updateMainStepLog(stepIdx, runlog, failMsg, 0);
        return failMsg;
    }

    /**
     * 同步排产结果中的所有 calNums 对应的 pfcs_calculate_log 日志分录
     *
     * @param calNums 排产算法返回的日志标识列表
     * @param stepIdx 主步骤索引
     * @param runlog  主日志单据
     */
    private void syncPfcsLogEntries(List<Map<String, Object>> calNums, int stepIdx, DynamicObject runlog) {
        // Blank calNum values, numbers with no matching log, and logs without tree entries are all
        // skipped without error. The step's sub-step rows of an earlier run are dropped first, and
        // the rows of all calNums are numbered on from one calNum to the next.
        String parentPrefix = stepIdx + "-";
        runlog.getDynamicObjectCollection("entryentity").removeIf(entry -> entry.getString("entrystepseq") != null
                && entry.getString("entrystepseq").startsWith(parentPrefix));
        int firstSeq = 0;
        for (Map<String, Object> calNumItem : calNums) {
            String calNum = (String) calNumItem.get("calNum");
            if (calNum == null || calNum.isEmpty()) {
                continue;
            }
            // Reads through the cache, finding the log whose number field equals calNum.
            DynamicObject pfcsLog = BusinessDataServiceHelper.loadSingleFromCache(PFCS_CALC_LOG_ENTITY,
                    new QFilter[] { new QFilter("number", "=", calNum) });
            if (pfcsLog == null) {
                log.warn("未找到 pfcs_calculate_log，calNum={}", calNum);
                continue;
            }
            DynamicObjectCollection pfcsEntries = pfcsLog.getDynamicObjectCollection(PFCS_TREE_ENTRY);
            if (pfcsEntries == null || pfcsEntries.isEmpty()) {
                continue;
            }
            log.info("同步 pfcs_calculate_log 分录，calNum={}, 分录数={}", calNum, pfcsEntries.size());
            syncPfcsSubSteps(pfcsEntries, stepIdx, runlog, firstSeq);
            firstSeq += pfcsEntries.size();
        }
    }

    /**
     * 将 pfcs_calculate_log 的 treeentryentity 同步到主日志 entryentity，
     * 形成"{stepIdx}-{firstSeq}"、"{stepIdx}-{firstSeq + 1}"... 子步骤
     *
     * @param pfcsEntries pfcs_calculate_log 的 treeentryentity
     * @param stepIdx     主步骤索引
     * @param runlog      主日志单据
     * @param firstSeq    本 calNum 第一个子步骤的序号
     */
    private void syncPfcsSubSteps(DynamicObjectCollection pfcsEntries, int stepIdx, DynamicObject runlog, int firstSeq) {
        DynamicObjectCollection runlogEntries = runlog.getDynamicObjectCollection("entryentity");
        // The position is computed once; each new row goes there and the position advances, so new
        // rows keep the pfcs entry order.
        int insertPos = findInsertPosition(runlogEntries, stepIdx);

        for (int i = 0; i < pfcsEntries.size(); i++) {
            DynamicObject pfcsEntry = pfcsEntries.get(i);
            // The seq goes on from the rows of the earlier calNums, so no calNum overwrites
            // another's rows.
            String subStepSeq = stepIdx + "-" + (firstSeq + i);

            DynamicObject subStep = findEntryBySeq(runlogEntries, subStepSeq);
            if (subStep == null) {
                subStep = new DynamicObject(runlogEntries.getDynamicObjectType());
                subStep.set("entrystepseq", subStepSeq);
                runlogEntries.add(insertPos, subStep);
                insertPos++;
            }

            subStep.set("entrystepname", pfcsEntry.getString(PFCS_ENTRY_STEP_NAME));
            subStep.set("entryresult", pfcsEntry.getString(PFCS_ENTRY_CALC_STATUS));
        }

        // The run log is saved once per calNum, after all of its entries have been copied.
        SaveServiceHelper.save(new DynamicObject[] { runlog });
    }

    /**
     * Linear scan returning the first row whose seq matches exactly, or null when none does.
     */
    private DynamicObject findEntryBySeq(DynamicObjectCollection entries, String seq) {
        for (DynamicObject entry : entries) {
            if (seq.equals(entry.getString("entrystepseq"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * 找到主步骤及其所有已有子步骤的末尾位置
     */
    private int findInsertPosition(DynamicObjectCollection entries, int stepIdx) {
        // Matches the step's own seq and any seq beginning with the index plus a dash, so for
        // stepIdx 2 the rows 2, 2-0 and 2-1 count but 12-0 and 20 do not. Given seqs 1, 2, 2-0,
        // 2-1, 3 the last match is at index 3 and new rows go at 4; with no match they go at the
        // end.
        String parentPrefix = stepIdx + "-";
        int lastRelatedPos = -1;
        for (int i = 0; i < entries.size(); i++) {
            String seq = entries.get(i).getString("entrystepseq");
            if (seq != null && (seq.equals(String.valueOf(stepIdx)) || seq.startsWith(parentPrefix))) {
                lastRelatedPos = i;
            }
        }
        if (lastRelatedPos >= 0) {
            return lastRelatedPos + 1;
        }
        return entries.size();
    }

    /**
     * Writes the message to the first row whose seq equals the step index; with no such row
     * nothing is written or saved, and a zero dataCount keeps the existing processed data value.
     */
    private void updateMainStepLog(int stepIdx, DynamicObject runlog, String message, int dataCount) {
        if (runlog == null) {
            return;
        }
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        if (entryentity == null) {
            return;
        }
        List<DynamicObject> list = entryentity.stream()
                .filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq")))
                .collect(Collectors.toList());
        if (!list.isEmpty()) {
            DynamicObject stepEntry = list.get(0);
            stepEntry.set("entrydetailmsg", message);
            if (dataCount > 0) {
                stepEntry.set("entryprocessdata", dataCount);
            }
            SaveServiceHelper.update(new DynamicObject[] { runlog });
        }
    }
}
