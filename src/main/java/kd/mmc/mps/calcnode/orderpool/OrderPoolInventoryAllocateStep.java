/*
 * Runs the inventory allocation step of an order pool run. It reads the run log and run plan,
 * picks the order pool records to allocate, and starts a remote allocation calculation through the
 * "IRunCPSService" business service. It then polls that calculation's own log until the log leaves
 * the running status. While polling, each entry of the remote log is mirrored into the run log as
 * a sub-step with sequence "stepIdx-originalSeq", placed just after the main step's rows. Every
 * outcome goes into the main step's row through updateMainStepLog, and once the plan has been
 * loaded its runstatus is cleared in a finally block.
 */
package kd.mmc.mps.calcnode.orderpool;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * 订单履约单库存分配步骤。
 */
public class OrderPoolInventoryAllocateStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolInventoryAllocateStep.class);

    /**
     * Entity that pollAndSyncCpsLog loads by the id returned from startCPS, to read the remote
     * calculation's progress and entries.
     */
    private static final String CPS_RUN_LOG_ENTITY = "mrp_caculate_log";
    /**
     * The loop waits 5000 ms between polls and gives up after 3,600,000 ms, which is about 720
     * polls at most, ignoring load time.
     */
    private static final long POLL_INTERVAL_MS = 5000;
    private static final long MAX_WAIT_MS = 60 * 60 * 1000;
    /**
     * The loop keeps polling only while the status equals this value; any other value ends it.
     */
    private static final String CALC_STATUS_RUNNING = "D";
    /**
     * Only this status lets doWork report success; null, a timed-out running status or any other
     * value fails the step.
     */
    private static final String CALC_STATUS_SUCCESS = "A";

    /**
     * These keys are used on both the remote log entries and the run log entries, so
     * syncCpsSubSteps copies each field under the same key.
     */
    private static final String CPS_ENTRY = "entryentity";
    private static final String CPS_ENTRY_SEQ = "entrystepseq";
    private static final String CPS_ENTRY_NAME = "entrystepname";
    private static final String CPS_ENTRY_RESULT = "entryresult";
    private static final String CPS_ENTRY_DATA_AMOUNT = "entryprocessdata";
    private static final String CPS_ENTRY_CALC_TIME = "entryoperatmin";
    private static final String CPS_ENTRY_DETAIL = "entrydetailmsg";
    private static final String CPS_ENTRY_ASSOCIATE_FORM = "associateform";

    @Override
    public String doWork(ExecutionEnv execEnv, int stepIdx) {
        String result = "";
        DynamicObject runlog = OrderPoolUtils.loadRunLog(execEnv.getLogEntityNumber(), execEnv.getCtxId());
        if (runlog == null) {
            return result;
        }
        // The skip check is keyed by this class's full name, so renaming or moving the class
        // changes which runs skip it.
        if (OrderPoolUtils.isStepNeedSkip(runlog, getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。", "OrderPoolInventoryAllocateStep_0",
                    "mmc-mps-mservice-calcnode", new Object[0]);
        }

        String planEntity = runlog.getString("plangramentity");
        Long planId = runlog.getLong("plangram");
        DynamicObject runPlan = OrderPoolUtils.loadRunPlan(planEntity, planId);
        // Returning here happens before the try, so the finally block does not run and runstatus
        // is left as it was.
        if (runPlan == null) {
            return result;
        }
        try {
            // Without a createorg the id stays 0, and both order queries below then filter on org
            // id 0.
            Long orgId = 0L;
            DynamicObject org = runPlan.getDynamicObject("createorg");
            if (org != null) {
                orgId = org.getLong("id");
            }
            Long invAllocPlanId = runPlan.getLong("invallocplan.id");
            Long invAllocBizPlanId = runPlan.getLong("invallocbizplan.id");
            // A missing allocation plan is reported as a skip in the main step row, not as an
            // error.
            if (invAllocPlanId == null || invAllocPlanId == 0) {
                result = ResManager.loadKDString("未设置库存分配方案，当前步骤跳过执行。",
                        "OrderPoolInventoryAllocateStep_1", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }
            Set<Long> bizIdSet = extractBizIdsFromNeedRunSteps(runlog);
            LinkedHashSet<Long> orderIdSet;
            // Selected ids are reloaded with the org filter, so ids not found under orgId are
            // dropped; selecting {5,6,7} where 7 belongs to another org leaves {5,6}.
            if (bizIdSet != null && !bizIdSet.isEmpty()) {
                orderIdSet = new LinkedHashSet<Long>(bizIdSet.size());
                DynamicObject[] orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", "id", new QFilter[] {
                        new QFilter("org.id", "=", orgId), new QFilter("id", "in", new ArrayList<Long>(bizIdSet)) });
                if (orders != null) {
                    for (DynamicObject order : orders) {
                        orderIdSet.add(order.getLong("id"));
                    }
                }
                log.info("库存分配使用选中的{}订单ID进行运算", orderIdSet.size());
            } else {
                // With no selection, every order of the org with order status CREATED, bill status
                // C and an invallocate of null, empty or "N" is taken.
                QFilter orgFilter = new QFilter("org.id", "=", orgId);
                QFilter orderStatusFilter = new QFilter("orderstatus.number", "=", "CREATED");
                QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
                DynamicObject[] allOrders = BusinessDataServiceHelper.load("mps_orderpoolmodel", "id,invallocate",
                        new QFilter[] { orgFilter, orderStatusFilter, billStatusFilter });
                orderIdSet = new LinkedHashSet<Long>();
                if (allOrders != null) {
                    for (DynamicObject order : allOrders) {
                        String invAllocate = order.getString("invallocate");
                        if (invAllocate == null || invAllocate.isEmpty() || "N".equals(invAllocate)) {
                            orderIdSet.add(order.getLong("id"));
                        }
                    }
                }
                log.info("库存分配查询到{}条符合条件的订单", orderIdSet.size());
            }

            if (orderIdSet.isEmpty()) {
                result = ResManager.loadKDString("当前组织下无订单履约单数据，跳过库存分配。",
                        "OrderPoolInventoryAllocateStep_2", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            // Each order is sent as a pair {orderId, 0L}, in the insertion order kept by the
            // LinkedHashSet.
            List<Long[]> ids = new ArrayList<Long[]>(orderIdSet.size());
            for (Long orderId : orderIdSet) {
                ids.add(new Long[] { orderId, 0L });
            }
            Long cpsLogId = (Long) DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "startCPS",
                    new Object[] { invAllocPlanId, "mps_orderpoolmodel", ids, invAllocBizPlanId });
            // A null log id is written to the main step row and then thrown; the RuntimeException
            // passes unchanged through the first catch below.
            if (cpsLogId == null) {
                result = ResManager.loadKDString("库存分配启动异常：未返回运算日志ID。",
                        "OrderPoolInventoryAllocateStep_5", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }
            // Blocks until the remote log leaves the running status, the wait times out, or the
            // thread is interrupted.
            String calcStatus = pollAndSyncCpsLog(cpsLogId, stepIdx, runlog);
            if (!CALC_STATUS_SUCCESS.equals(calcStatus)) {
                result = ResManager.loadKDString("库存分配异常终止。",
                        "OrderPoolInventoryAllocateStep_6", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                throw new RuntimeException(result);
            }
            // The count is the number of ids sent to startCPS, not a figure read back from the
            // remote log.
            result = String.format(ResManager.loadKDString("库存分配完成，共处理%s条订单履约单。",
                    "OrderPoolInventoryAllocateStep_3", "mmc-mps-mservice-calcnode", new Object[0]), orderIdSet.size());
            updateMainStepLog(stepIdx, runlog, result, 0);

        } catch (RuntimeException re) {
            // RuntimeExceptions already carry a message written to the step row, so they are
            // rethrown as is; other exceptions are logged, written and wrapped below.
            throw re;
        } catch (Exception e) {
            log.error("库存分配异常", e);
            result = String.format(ResManager.loadKDString("库存分配异常：%s",
                    "OrderPoolInventoryAllocateStep_4", "mmc-mps-mservice-calcnode", new Object[0]), e.getMessage());
            updateMainStepLog(stepIdx, runlog, result, 0);
            throw new RuntimeException(result, e);
        } finally {
            // Runs on every path inside the try, including the early skips and the throws, and
            // saves the cleared runstatus on the plan.
            runPlan.set("runstatus", "");
            SaveServiceHelper.update(new DynamicObject[] { runPlan });
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Set<Long> extractBizIdsFromNeedRunSteps(DynamicObject runlog) {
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
            if (!(bizIdsObj instanceof Collection)) {
                return null;
            }
            Set<Long> result = new LinkedHashSet<Long>();
            for (Object id : (Collection<?>) bizIdsObj) {
                if (id instanceof Number) {
                    result.add(((Number) id).longValue());
                } else if (id instanceof String) {
                    result.add(Long.parseLong((String) id));
                }
            }
            return result;
        } catch (Exception e) {
            log.error("解析 needrunsteps_tag 中的 _bizIds 失败", e);
            return null;
        }
    }

    private String pollAndSyncCpsLog(Long cpsLogId, int stepIdx, DynamicObject runlog) {
        long startTime = System.currentTimeMillis();
        // While the remote calculation runs, sub-steps are copied only when the remote log has more
        // entries than at the last copy; once it has finished they are copied once more, so that
        // the final results of existing entries replace the intermediate ones.
        int lastSyncedEntryCount = 0;
        while (true) {
            // The remote log is reloaded on every pass so that new entries and status changes are
            // seen.
            DynamicObject cpsLog = BusinessDataServiceHelper.loadSingle(cpsLogId, CPS_RUN_LOG_ENTITY);
            if (cpsLog == null) {
                log.error("齐套运算日志不存在, logId=" + cpsLogId);
                return null;
            }
            String cpsLogNumber = cpsLog.getString("number");
            DynamicObjectCollection cpsEntries = cpsLog.getDynamicObjectCollection(CPS_ENTRY);
            if (cpsEntries != null && cpsEntries.size() > lastSyncedEntryCount) {
                syncCpsSubSteps(cpsEntries, stepIdx, runlog, cpsLogNumber);
                lastSyncedEntryCount = cpsEntries.size();
            }
            String status = cpsLog.getString("calculatestatus");
            if (!CALC_STATUS_RUNNING.equals(status)) {
                if (cpsEntries != null && !cpsEntries.isEmpty()) {
                    syncCpsSubSteps(cpsEntries, stepIdx, runlog, cpsLogNumber);
                }
                return status;
            }
            // A timeout returns the current status, which is still the running value, so doWork
            // treats it as a failure.
            if (System.currentTimeMillis() - startTime > MAX_WAIT_MS) {
                log.error("等待齐套运算日志完成超时, logId=" + cpsLogId);
                return status;
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the call can still see the
                // interruption; the null return makes doWork fail the step.
                Thread.currentThread().interrupt();
                log.error("等待齐套运算日志被中断, logId=" + cpsLogId);
                return null;
            }
        }
    }

    private void syncCpsSubSteps(DynamicObjectCollection cpsEntries, int stepIdx, DynamicObject runlog,
                                 String cpsLogNumber) {
        DynamicObjectCollection runlogEntries = runlog.getDynamicObjectCollection("entryentity");
        // Indexing existing rows by sequence lets later syncs update the same sub-step rows
        // instead of adding duplicates.
        Map<String, DynamicObject> existingEntryMap = new HashMap<String, DynamicObject>(runlogEntries.size());
        for (DynamicObject entry : runlogEntries) {
            String seq = entry.getString("entrystepseq");
            if (seq != null) {
                existingEntryMap.put(seq, entry);
            }
        }
        // The insert point is computed once, and incrementing it after each new row keeps new
        // sub-steps in the remote log's order.
        int insertPos = findInsertPosition(runlogEntries, stepIdx);
        for (int i = 0; i < cpsEntries.size(); i++) {
            DynamicObject cpsEntry = cpsEntries.get(i);
            String cpsOriginalSeq = cpsEntry.getString(CPS_ENTRY_SEQ);
            // With stepIdx 3 and a remote sequence "2", the sub-step sequence is "3-2".
            String subStepSeq = stepIdx + "-" + cpsOriginalSeq;
            DynamicObject subStep = existingEntryMap.get(subStepSeq);
            if (subStep == null) {
                subStep = new DynamicObject(runlogEntries.getDynamicObjectType());
                subStep.set(CPS_ENTRY_SEQ, subStepSeq);
                runlogEntries.add(insertPos, subStep);
                existingEntryMap.put(subStepSeq, subStep);
                insertPos++;
            }
            subStep.set(CPS_ENTRY_NAME, cpsEntry.getString(CPS_ENTRY_NAME));
            subStep.set(CPS_ENTRY_RESULT, cpsEntry.getString(CPS_ENTRY_RESULT));
            subStep.set(CPS_ENTRY_DATA_AMOUNT, cpsEntry.get(CPS_ENTRY_DATA_AMOUNT));
            subStep.set(CPS_ENTRY_CALC_TIME, cpsEntry.get(CPS_ENTRY_CALC_TIME));
            subStep.set(CPS_ENTRY_DETAIL, cpsEntry.getString(CPS_ENTRY_DETAIL));
            String cpsFormId = cpsEntry.getString(CPS_ENTRY_ASSOCIATE_FORM);
            if (cpsFormId != null && !cpsFormId.isEmpty()) {
                // The remote log number is appended after "|", so a form id F and log number N are
                // stored as "F|N"; an empty or null id is copied as is.
                subStep.set(CPS_ENTRY_ASSOCIATE_FORM, cpsFormId + "|" + cpsLogNumber);
            } else {
                subStep.set(CPS_ENTRY_ASSOCIATE_FORM, cpsFormId);
            }
        }
        // The whole run log is saved on each sync, so sub-step progress shows while the remote
        // calculation is still running.
        SaveServiceHelper.save(new DynamicObject[] { runlog });
    }

    /**
     * Returns the index just after the last row whose sequence is stepIdx or starts with
     * "stepIdx-"; with sequences 1, 2, 3, 3-1, 4 and stepIdx 3 it returns 4.
     */
    private int findInsertPosition(DynamicObjectCollection entries, int stepIdx) {
        String parentPrefix = stepIdx + "-";
        int lastRelatedPos = -1;
        for (int i = 0; i < entries.size(); i++) {
            String seq = entries.get(i).getString("entrystepseq");
            // The "-" in the prefix keeps step 31's rows from matching step 3.
            if (seq != null && (seq.equals(String.valueOf(stepIdx)) || seq.startsWith(parentPrefix))) {
                lastRelatedPos = i;
            }
        }
        if (lastRelatedPos >= 0) {
            return lastRelatedPos + 1;
        }
        // If neither the main row nor any sub-step row exists, new rows are appended at the end.
        return entries.size();
    }

    /**
     * Only the first row whose sequence equals stepIdx is changed and saved; if there is no such
     * row, nothing is written.
     */
    private void updateMainStepLog(int stepIdx, DynamicObject runlog, String message, long timeCost) {
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        String stepSeq = String.valueOf(stepIdx);
        for (DynamicObject entry : entryentity) {
            if (stepSeq.equals(entry.getString("entrystepseq"))) {
                entry.set("entrydetailmsg", message);
                entry.set("entryoperatmin", timeCost);
                SaveServiceHelper.update(new DynamicObject[] { runlog });
                break;
            }
        }
    }
}
