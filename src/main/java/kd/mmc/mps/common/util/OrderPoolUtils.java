/*
 * Shared pieces of the order-pool steps: loading the run log of a run (the log record whose id is
 * the ctx id) and the run plan it names, the skip rule read from the log's needrunsteps_tag, the
 * data sources the plan lists, and the delivery lead time the plan gives each received order.
 */
package kd.mmc.mps.common.util;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrderPoolUtils {

    private static final Log log = LogFactory.getLog(OrderPoolUtils.class);

    /** 精准运行时指定业务数据ID的键，不是步骤名 */
    private static final String BIZ_IDS = "_bizIds";

    /**
     * 加载本次运行日志（运行日志的ID即上下文ID）
     */
    public static DynamicObject loadRunLog(String logEntityNumber, long ctxId) {
        return BusinessDataServiceHelper.loadSingle(ctxId, logEntityNumber);
    }

    /**
     * 加载运行日志所指的运行方案
     */
    public static DynamicObject loadRunPlan(String planEntityNumber, Long planId) {
        return BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);
    }

    /**
     * 判断步骤是否需要跳过：needrunsteps_tag 是 JSON 对象，除 _bizIds 外的键是需运行步骤的类全名；
     * 没有步骤键时运行全部步骤
     */
    public static boolean isStepNeedSkip(DynamicObject runlog, String stepClassName) {
        String tag = runlog.getString("needrunsteps_tag");
        if (tag == null || tag.trim().isEmpty()) {
            return false;
        }
        JSONObject steps;
        try {
            steps = JSON.parseObject(tag);
        } catch (RuntimeException e) {
            log.error("needrunsteps_tag 不是 JSON 对象：" + tag, e);
            return false;
        }
        Set<String> names = new LinkedHashSet<>(steps.keySet());
        names.remove(BIZ_IDS);
        return !names.isEmpty() && !names.contains(stepClassName);
    }

    /**
     * 运行方案的数据源ID
     */
    public static Set<Long> getDataSourceIds(DynamicObject runPlan) {
        Set<Long> ids = new LinkedHashSet<>();
        if (runPlan != null) {
            for (DynamicObject row : runPlan.getDynamicObjectCollection("datasource")) {
                long id = row.getLong("fbasedataid_id");
                if (id != 0L) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * 填充交货提前期：取运行方案的交货提前期（天）
     */
    public static void fillDeliverLeadTime(List<DynamicObject> orders, DynamicObject runPlan) {
        int leadTime = runPlan.getInt("deliverleadtime");
        for (DynamicObject order : orders) {
            order.set("deliverleadtime", leadTime);
        }
    }
}
