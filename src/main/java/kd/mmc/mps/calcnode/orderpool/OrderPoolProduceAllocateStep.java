/*
 * Assigns a supply organization to eligible order-pool orders as one step of a calculation run.
 * doWork loads the run log and run plan, then loads the orders that match the plan's stored
 * allocation scope and sorts them. It asks the allocation service for the scheme's match keys,
 * builds one request entry per order and calls the allocation calculation service.
 * processAllocResult turns the response into one allocation record with trace entries and writes
 * the chosen supply organization back onto each order. Every exit after the run plan is looked up
 * writes a message to this step's run-log entry, except runtime exceptions, which pass straight
 * through.
 */
package kd.mmc.mps.calcnode.orderpool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 订单池-生产分配步骤
 */
public class OrderPoolProduceAllocateStep implements ICalcStep {

    private static final Log log = LogFactory.getLog(OrderPoolProduceAllocateStep.class);

    /** 供方组织分配记录实体标识 */
    private static final String SUP_ORG_ALLOC_ENTITY = "mps_supporgalloc";
    /** 供方组织分配记录分录标识 */
    private static final String SUP_ORG_ALLOC_ENTRY = "mps_supporgalloc_e";

    /**
     * Returns a user-facing message rather than failing when data is missing. Checked exceptions
     * are logged, written to the step entry and rethrown wrapped in a RuntimeException.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        String result = "";
        DynamicObject runlog = OrderPoolUtils.loadRunLog(env.getLogEntityNumber(), env.getCtxId());
        // Without a run log there is no step entry to update, so the message is only logged and
        // returned.
        if (runlog == null) {
            String errMsg = ResManager.loadKDString("运行日志不存在，无法执行生产分配步骤。",
                    "OrderPoolProduceAllocateStep_8", "mmc-mps-mservice-calcnode", new Object[0]);
            log.warn(errMsg);
            return errMsg;
        }

        // The skip decision is keyed by this class's fully qualified name, so renaming or moving
        // the class changes which runs skip it.
        if (OrderPoolUtils.isStepNeedSkip(runlog, this.getClass().getName())) {
            return ResManager.loadKDString("本次运行不需要执行此步骤，已跳过。",
                    "OrderPoolProduceAllocateStep_0", "mmc-mps-mservice-calcnode", new Object[0]);
        }

        // Declared outside the try so the finally block can reach it; that block runs on every
        // later exit, including the early returns and thrown exceptions.
        DynamicObject runPlan = null;
        try {
            // 1. 提取运行方案
            runPlan = OrderPoolUtils.loadRunPlan(runlog.getString("plangramentity"),
                    runlog.getLong("plangram"));
            if (runPlan == null) {
                result = ResManager.loadKDString("未找到运行方案，无法执行生产分配。",
                        "OrderPoolProduceAllocateStep_2", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            // 2. 提取分配范围配置并加载订单数据
            String allocScopeJson = runPlan.getString("lgallocscope_tag");
            // A blank scope stops the step before any order query is made.
            if (StringUtils.isBlank(allocScopeJson)) {
                result = ResManager.loadKDString("运行方案未配置订单分配范围，跳过生产分配。",
                        "OrderPoolProduceAllocateStep_3", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            // Null here means the scope JSON had no filter condition, which is reported the same
            // way as finding no orders; a filter that cannot be built fails the step.
            DynamicObject[] orders = loadOrdersByAllocScope(runPlan, allocScopeJson);
            if (orders == null || orders.length == 0) {
                result = ResManager.loadKDString("未找到符合订单分配范围的订单数据，跳过生产分配。",
                        "OrderPoolProduceAllocateStep_4", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            // Sorting must happen before the request is built, because the request map keeps
            // insertion order and so hands the orders to the service in this sequence.
            sortOrders(orders);

            // 3. 查询分配应用方案
            Long quotaSchemeId = runPlan.getLong("allocapplyplan.id");
            // An id of 0 is treated the same as no scheme configured.
            if (quotaSchemeId == null || quotaSchemeId == 0) {
                result = ResManager.loadKDString("运行方案未配置分配应用方案，跳过生产分配。",
                        "OrderPoolProduceAllocateStep_7", "mmc-mps-mservice-calcnode", new Object[0]);
                updateMainStepLog(stepIdx, runlog, result, 0);
                return result;
            }

            // 4. 构建请求并调用分配模型
            Set<String> matchKeys = queryAllocMatchKeys(quotaSchemeId);
            log.info("分配应用方案ID={} 的匹配条件字段：{}", quotaSchemeId, matchKeys);

            Map<String, Object> request = buildAllocRequest(orders, quotaSchemeId, matchKeys);
            // The response is read by processAllocResult through the keys success, detail and
            // allocRecordDetails.
            Map<String, Object> response = (Map<String, Object>) DispatchServiceHelper.invokeBizService("mpscmm", "msplan", "IAllocCalculateService", "allocCalculateService", new Object[] { request });

            // 5. 回写结果
            int allocCount = processAllocResult(runPlan, runlog, orders, response);

            // The first count is every loaded order and the second only those that received a
            // supply organization. For example, 10 loaded orders with 7 written back give 10 and
            // 7.
            result = String.format(
                    ResManager.loadKDString("生产分配完成，共处理%1$s条订单，分配成功%2$s条。",
                            "OrderPoolProduceAllocateStep_5", "mmc-mps-mservice-calcnode", new Object[0]),
                    orders.length, allocCount);
            // Passing orders.length makes updateMainStepLog record the processed count; the early
            // exits pass 0, which leaves that field untouched.
            updateMainStepLog(stepIdx, runlog, result, orders.length);

        } catch (RuntimeException re) {
            // Runtime exceptions are rethrown as they are, so the step entry is not updated for
            // them, though the finally block still resets the plan.
            throw re;
        } catch (Exception e) {
            log.error("生产分配异常", e);
            result = String.format(
                    ResManager.loadKDString("生产分配异常：%s",
                            "OrderPoolProduceAllocateStep_6", "mmc-mps-mservice-calcnode", new Object[0]),
                    e.getMessage());
            updateMainStepLog(stepIdx, runlog, result, 0);
            // The message written to the step log is also the exception message, so callers see
            // the same text.
            throw new RuntimeException(result, e);
        } finally {
            if (runPlan != null) {
                // Clearing runstatus and saving happens on success, early return and failure
                // alike, once a run plan was found.
                runPlan.set("runstatus", "");
                SaveServiceHelper.update(new DynamicObject[] { runPlan });
            }
        }
        return result;
    }

    // ==================== 订单加载 ====================

    /**
     * 根据运行方案中的分配范围配置加载订单数据
     */
    private DynamicObject[] loadOrdersByAllocScope(DynamicObject runPlan, String allocScopeJson) {
        // The scope is stored as a serialized CRCondition; only its filter condition is used here.
        CRCondition crCondition = SerializationUtils.fromJsonString(allocScopeJson, CRCondition.class);
        if (crCondition == null || crCondition.getFilterCondition() == null) {
            return null;
        }

        FilterCondition filterCondition = crCondition.getFilterCondition();
        // The filter is built against mps_orderpoolmodel metadata, so field names in the stored
        // scope must exist on that entity.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("mps_orderpoolmodel");
        FilterBuilder fb = new FilterBuilder(entityType, filterCondition);
        try {
            fb.buildFilter();
        } catch (Exception e) {
            log.error("构建过滤条件失败", e);
            throw new RuntimeException(String.format(ResManager.loadKDString("订单分配范围无法构建过滤条件：%s",
                    "OrderPoolProduceAllocateStep_10", "mmc-mps-mservice-calcnode", new Object[0]), e.getMessage()), e);
        }

        QFilter scopeFilter = fb.getQFilter();
        // These two fixed conditions always apply, and the user scope is ANDed on top of them. A
        // null scope QFilter leaves only the fixed conditions.
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter orderStatusFilter = new QFilter("orderstatus.number", "=", "CREATED");
        QFilter combinedFilter = billStatusFilter.and(orderStatusFilter);
        if (scopeFilter != null) {
            combinedFilter = combinedFilter.and(scopeFilter);
        }

        // Only these fields are loaded, so any field read later by the request builder, match-key
        // extraction, trace entries or the final save must be listed here.
        String selectFields = String.join(",", "id", "billno", "orderno", "orderseq", "lot",
                "reqorg", "supplyorg", "ordertype", "reqtype", "orderstatus",
                "priority", "customer", "material", "materialname", "orderqty",
                "reqshipdate", "reqsbmtdate", "expectshipdate", "expectsbmtdate",
                "srcbillentity", "srcbillid", "srcbillentryid", "org",
                "producttype", "auxiliaryattribute", "orderallocatedate");

        return BusinessDataServiceHelper.load("mps_orderpoolmodel",
                selectFields, new QFilter[] { combinedFilter });
    }

    /**
     * 排序：优先级降序，要求发货日期升序，ID升序
     */
    private void sortOrders(DynamicObject[] orders) {
        // For example, priorities 5, 0 and 3 sort as 5, 3, then 0, because 0 counts as no
        // priority. Equal priorities fall back to the earlier ship date, and then to the smaller
        // id.
        Arrays.sort(orders, (o1, o2) -> {
            // 1. 优先级降序(数字越大优先级越高)，空值排最后
            Object rawP1 = o1.get("priority");
            Object rawP2 = o2.get("priority");
            // A priority value that is not a Number is treated like a missing one.
            Integer p1 = rawP1 instanceof Number ? ((Number) rawP1).intValue() : null;
            Integer p2 = rawP2 instanceof Number ? ((Number) rawP2).intValue() : null;

            // Zero is grouped with null, so an order with priority 0 goes after every order with a
            // positive or negative priority.
            boolean p1Null = (p1 == null || p1 == 0);
            boolean p2Null = (p2 == null || p2 == 0);

            if (p1Null || p2Null) {
                if (!p1Null) return -1; // o1有优先级排前面
                if (!p2Null) return 1;  // o2有优先级排前面
                // 都为空：继续下一步
            } else {
                int cmp = p2.compareTo(p1); // 降序：数字越大越靠前
                if (cmp != 0) return cmp;
            }

            // 2. 要求发货日期升序，空值排最后
            Date d1 = o1.getDate("reqshipdate");
            Date d2 = o2.getDate("reqshipdate");

            boolean d1Null = (d1 == null);
            boolean d2Null = (d2 == null);

            if (d1Null || d2Null) {
                if (!d1Null) return -1; // o1有日期排前面
                if (!d2Null) return 1;  // o2有日期排前面
                // 都为空：继续下一步
            } else {
                int cmp = d1.compareTo(d2); // 升序：日期早的靠前
                if (cmp != 0) return cmp;
            }

            // 3. ID升序
            Long id1 = (Long) o1.getPkValue();
            Long id2 = (Long) o2.getPkValue();

            if (id1 != null && id2 != null) {
                return id1.compareTo(id2); // 升序：ID小的靠前
            }
            return 0;
        });
    }

    // ==================== 分配请求构建 ====================

    /**
     * 构建分配模型请求参数
     */
    private Map<String, Object> buildAllocRequest(DynamicObject[] orders, Long quotaSchemeId, Set<String> matchKeys) {
        Map<String, Object> request = new HashMap<>(4);
        request.put("allocSchemeID", quotaSchemeId);

        // Created for each call, so the formatter is never shared across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Keyed by the order's primary key as a string. processAllocResult uses the same form of
        // key to map each returned dataKey back to its order.
        Map<String, Map<String, Object>> dataInfos = new LinkedHashMap<>(orders.length);

        for (DynamicObject order : orders) {
            String orderId = String.valueOf(order.getPkValue());
            Map<String, Object> dataInfo = new HashMap<>(8);

            // 根据配置的匹配条件动态填充字段
            if (matchKeys != null) {
                for (String matchKey : matchKeys) {
                    Object value = extractMatchFieldValue(order, matchKey);
                    // Null values are left out rather than sent as null entries.
                    if (value != null) {
                        dataInfo.put(matchKey, value);
                    }
                }
            }

            // 确保必要字段存在（即使配置中没有）
            DynamicObject org = order.getDynamicObject("org");
            // putIfAbsent lets a configured match key named org take precedence. A missing org is
            // sent as 0. The same applies to material below.
            dataInfo.putIfAbsent("org", org != null ? org.getLong("id") : 0L);

            DynamicObject material = order.getDynamicObject("material");
            dataInfo.putIfAbsent("material", material != null ? material.getLong("id") : 0L);

            // 日期字段使用要求提交日期
            Date reqSbmtDate = order.getDate("reqsbmtdate");
            // extractMatchFieldValue always skips validdate, so this line is what supplies it: the
            // required submit date as yyyy-MM-dd, or an empty string when there is none.
            dataInfo.putIfAbsent("validdate", reqSbmtDate != null ? sdf.format(reqSbmtDate) : "");

            // 基准量使用订单数量
            dataInfo.put("baseQty", order.getBigDecimal("orderqty"));

            dataInfos.put(orderId, dataInfo);
        }

        request.put("dataInfos", dataInfos);
        return request;
    }

    // ==================== 分配结果处理 ====================

    /**
     * 处理分配结果：创建分配记录、插入追溯分录、回写订单供应组织
     */
    private int processAllocResult(DynamicObject runPlan, DynamicObject runlog, DynamicObject[] orders, Map<String, Object> response) {
        // Each of these early returns gives 0 and saves nothing: no record and no order updates.
        if (response == null) {
            log.warn("分配模型返回结果为null");
            return 0;
        }

        Boolean success = (Boolean) response.get("success");
        if (success == null || !success) {
            String detail = (String) response.get("detail");
            log.warn("分配模型调用失败：{}", detail);
            return 0;
        }

        List<Map<String, Object>> allocRecordDetails = (List<Map<String, Object>>) response.get("allocRecordDetails");
        if (allocRecordDetails == null || allocRecordDetails.isEmpty()) {
            return 0;
        }

        // 构建订单ID到订单对象的映射
        Map<String, DynamicObject> orderMap = new LinkedHashMap<>(orders.length);
        for (DynamicObject order : orders) {
            orderMap.put(String.valueOf(order.getPkValue()), order);
        }

        // 初始化分配记录
        DynamicObject allocRecord = initAllocRecord(runPlan, runlog);
        DynamicObjectCollection entries = allocRecord.getDynamicObjectCollection(SUP_ORG_ALLOC_ENTRY);

        List<DynamicObject> ordersToUpdate = new ArrayList<>(orders.length);
        int allocCount = 0;

        for (Map<String, Object> detail : allocRecordDetails) {
            String dataKey = String.valueOf(detail.get("dataKey"));
            Boolean dataSuccess = (Boolean) detail.get("dataSuccess");

            // Orders the service could not allocate, or whose key does not match a loaded order,
            // are skipped silently.
            if (dataSuccess == null || !dataSuccess) {
                continue;
            }

            DynamicObject order = orderMap.get(dataKey);
            if (order == null) {
                continue;
            }

            // 从分配结果映射中提取供应组织（取Key值最小的分组）
            Map<Integer, List<Map<String, Object>>> resultInfoMap = (Map<Integer, List<Map<String, Object>>>) detail
                    .get("allocCalculateResultInfos");

            if (resultInfoMap == null || resultInfoMap.isEmpty()) {
                continue;
            }

            // The group with the smallest integer key is taken. For example, keys {2, 1, 3} select
            // group 1, and the other groups are ignored.
            Integer firstKey = resultInfoMap.keySet().stream()
                    .min(Integer::compareTo)
                    .orElse(null);

            if (firstKey == null) {
                continue;
            }

            List<Map<String, Object>> firstLevelResults = resultInfoMap.get(firstKey);
            if (firstLevelResults == null || firstLevelResults.isEmpty()) {
                continue;
            }

            // 插入追溯分录
            appendAllocEntries(entries, order, firstLevelResults);

            // 取第一条结果作为订单的供应组织
            Map<String, Object> firstResult = firstLevelResults.get(0);
            Object supplyOrgObj = firstResult.get("supplyorg");
            if (supplyOrgObj != null) {
                // The raw response value is set here, while the trace entry stores it converted to
                // Long. An order counts as allocated only when this value is present.
                order.set("supplyorg", supplyOrgObj);
                order.set("orderallocatedate", new Date());
                ordersToUpdate.add(order);
                allocCount++;
            }
        }

        // 保存分配记录
        if (!entries.isEmpty()) {
            SaveServiceHelper.save(new DynamicObject[] { allocRecord });
        }

        // 保存订单的供应组织
        if (!ordersToUpdate.isEmpty()) {
            DynamicObject[] orderArr = ordersToUpdate.toArray(new DynamicObject[0]);
            // The save runs through the standard save operation on objects loaded with the limited
            // field list above.
            OperationResult saveResult = OperationServiceHelper.executeOperate(
                    "save", "mps_orderpoolmodel", orderArr, OperateOption.create());
            // A failed save is logged along with every error or validation message and fails the
            // step with them, so no order is reported as allocated that was not written.
            if (!saveResult.isSuccess()) {
                StringBuilder sb = new StringBuilder();
                sb.append(ResManager.loadKDString("订单履约单保存失败",
                        "OrderPoolProduceAllocateStep_9",
                        "mmc-mps-mservice-calcnode", new Object[0]));
                if (saveResult.getAllErrorOrValidateInfo() != null) {
                    for (IOperateInfo info : saveResult.getAllErrorOrValidateInfo()) {
                        sb.append("\n").append(info.getMessage());
                    }
                }
                log.error(sb.toString());
                throw new RuntimeException(sb.toString());
            }
        }

        return allocCount;
    }

    /**
     * 初始化供方组织分配记录主实体
     */
    private DynamicObject initAllocRecord(DynamicObject runPlan, DynamicObject runlog) {
        // One record per run. Its bill number comes from the run log's number, and both org and
        // planorg take the run plan's creating organization.
        DynamicObject allocRecord = BusinessDataServiceHelper.newDynamicObject(SUP_ORG_ALLOC_ENTITY);
        allocRecord.set("billstatus", "C");
        allocRecord.set("billno", runlog.getString("number"));
        allocRecord.set("createtime", new Date());

        // 核心组织信息
        DynamicObject planOrg = runPlan.getDynamicObject("createorg");
        allocRecord.set("org", planOrg);
        allocRecord.set("planorg", planOrg);

        // 运行方案信息
        allocRecord.set("runplan", runPlan.getPkValue());
        // runnumber stores the run log's primary key, linking the record back to this run.
        allocRecord.set("runnumber", runlog.getPkValue());
        allocRecord.set("runplanno", runPlan.getString("number"));
        allocRecord.set("runplanname", runPlan.getString("name"));

        // 冗余规划组织信息
        if (planOrg != null) {
            allocRecord.set("planorgno", planOrg.getString("number"));
            allocRecord.set("planorgname", planOrg.getString("name"));
        }

        // 分配应用方案信息
        DynamicObject allocApplyPlan = runPlan.getDynamicObject("allocapplyplan");
        if (allocApplyPlan != null) {
            allocRecord.set("allocappno", allocApplyPlan.getString("number"));
            allocRecord.set("allocappname", allocApplyPlan.getString("name"));
        }

        return allocRecord;
    }

    /**
     * 插入分配追溯分录（一条结果一行）
     */
    private void appendAllocEntries(DynamicObjectCollection entries, DynamicObject order, List<Map<String, Object>> results) {
        // Each result adds a separate row that repeats the order's data, so an order with three
        // results in its group produces three rows.
        for (Map<String, Object> result : results) {
            DynamicObject entry = entries.addNew();

            // 订单基本信息
            entry.set("orderno", order.getString("orderno"));
            entry.set("orderseq", order.getString("orderseq"));
            entry.set("lot", order.getString("lot"));
            entry.set("reqorg", order.getDynamicObject("reqorg"));
            entry.set("ordertype", order.getDynamicObject("ordertype"));
            entry.set("reqtype", order.getDynamicObject("reqtype"));
            entry.set("orderstatus", order.getDynamicObject("orderstatus"));
            entry.set("orderpriority", order.getInt("priority"));
            entry.set("customer", order.getDynamicObject("customer"));

            // 物料信息（父子字段）
            entry.set("materialno", order.getDynamicObject("material"));
            // Both material fields receive the same material object.
            entry.set("materialname", order.getDynamicObject("material"));

            // 数量和日期
            entry.set("orderqty", order.getBigDecimal("orderqty"));
            entry.set("reqshipdate", order.getDate("reqshipdate"));
            entry.set("reqsbmtdate", order.getDate("reqsbmtdate"));
            entry.set("expshipdate", order.getDate("expectshipdate"));
            entry.set("expsbmtdate", order.getDate("expectsbmtdate"));

            // 源单信息
            entry.set("srcbillentity", order.getDynamicObject("srcbillentity"));
            entry.set("srcbillid", order.getLong("srcbillid"));
            entry.set("srcbillentry", order.getLong("srcbillentryid"));
            entry.set("billid", order.getPkValue());
            entry.set("billentryid", order.getPkValue());

            // 分配结果
            Object supplyOrgObj = result.get("supplyorg");
            if (supplyOrgObj != null) {
                // convertToLong turns a string or numeric id into a Long; an unparsable value
                // becomes 0.
                entry.set("supplyorg", convertToLong(supplyOrgObj));
            }
        }
    }

    // ==================== 工具方法 ====================

    /**
     * 安全转换为Long类型
     */
    private Long convertToLong(Object value) {
        // Numbers are narrowed with longValue, and other values are parsed from their string form.
        // For example, "12" gives 12 and "abc" gives 0.
        if (value == null) return 0L;
        if (value instanceof Long) return (Long) value;
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * 更新主步骤日志状态
     */
    private void updateMainStepLog(int stepIdx, DynamicObject runlog, String message, int dataCount) {
        // Finds the step entry whose entrystepseq string equals stepIdx; for example, stepIdx 3
        // matches "3". Only the first match is updated, and nothing is saved if none matches.
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream()
                .filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq")))
                .collect(Collectors.toList());
        if (!list.isEmpty()) {
            DynamicObject stepEntry = list.get(0);
            stepEntry.set("entrydetailmsg", message);
            // A count of 0 leaves any previously recorded processed count unchanged.
            if (dataCount > 0) {
                stepEntry.set("entryprocessdata", dataCount);
            }
            SaveServiceHelper.update(new DynamicObject[] { runlog });
        }
    }

    // ==================== 匹配条件字段查询 ====================

    /**
     * 查询分配应用方案对应的匹配条件字段
     * @param quotaSchemeId 分配应用方案ID
     * @return 匹配条件字段名称集合
     */
    private Set<String> queryAllocMatchKeys(Long quotaSchemeId) {
        // Any failure or null result becomes an empty set, so the request then carries only org,
        // material, validdate and baseQty per order.
        try {
            Set<String> matchKeys = (Set<String>) DispatchServiceHelper.invokeBizService(
                    "mpscmm", "msplan", "IAllocCalculateService",
                    "allocQueryMatchKey", new Object[]{quotaSchemeId});
            return matchKeys != null ? matchKeys : Collections.emptySet();
        } catch (Exception e) {
            log.warn("查询分配匹配条件字段失败，quotaSchemeId={}，将使用默认字段", quotaSchemeId, e);
            return Collections.emptySet();
        }
    }

    /**
     * 从订单对象中提取匹配字段的值
     * @param order 订单对象
     * @param matchKey 匹配字段名称，支持：
     *                 - 简单字段：如 "material"
     *                 - 父子字段：如 "material.number", "org.name"
     *                 - 日期字段：如 "validdate", "invaliddate"
     * @return 字段值，如果字段不存在或为null则返回null
     */
    private Object extractMatchFieldValue(DynamicObject order, String matchKey) {
        // Returning null makes buildAllocRequest leave the key out of the order's data.
        if (order == null || matchKey == null || matchKey.isEmpty()) {
            return null;
        }

        // 日期字段不在此提取
        if ("validdate".equalsIgnoreCase(matchKey) || "invaliddate".equalsIgnoreCase(matchKey)) {
            return null;
        }

        try {
            // 处理父子字段（如 material.number）
            if (matchKey.contains(".")) {
                String[] parts = matchKey.split("\\.");
                Object current = order;
                for (String part : parts) {
                    if (current instanceof DynamicObject) {
                        current = ((DynamicObject) current).get(part);
                    } else {
                        return null;
                    }
                }
                // Dotted paths return the final raw value, which can itself be a DynamicObject.
                // Simple keys, by contrast, reduce a basedata value to its id.
                return current;
            } else {
                // 简单字段
                Object value = order.get(matchKey);
                // 如果是基础资料，取其ID
                if (value instanceof DynamicObject) {
                    // A simple basedata field is sent as its id, matching how buildAllocRequest
                    // fills org and material.
                    return ((DynamicObject) value).getLong("id");
                }
                return value;
            }
        } catch (Exception e) {
            // Any exception while reading a property is logged only at debug level, and the key is
            // then left out of the request.
            log.debug("提取匹配字段值失败，matchKey={}, orderId={}", matchKey, order.getPkValue());
            return null;
        }
    }
}
