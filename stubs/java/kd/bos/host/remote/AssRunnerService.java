// Stand-in for the remote supply assessment service (mmc/mrp IAssRunnerService): assesses the
// demand of an organisation's order-pool orders under a stored assessment scheme and writes the
// assessment log (mrp_assmaterial_log) that the calling step polls.
package kd.bos.host.remote;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AssRunnerService {
    public Map<String, Object> assStarter(Long orgId, Long schemeId, Long ctxId, Long bizPlanId) {
        Map<String, Object> result = new HashMap<>();
        DynamicObject scheme = Store.loadOne("mrp_assscheme", schemeId);
        if (scheme == null) {
            result.put("status", "B");
            result.put("errorMsg", "物料评估方案不存在：" + schemeId);
            return result;
        }
        DynamicObject bizPlan = Store.loadOne("mrp_bizplan", bizPlanId);
        DynamicObject log = RunCPSService.newLog("mrp_assmaterial_log");
        DynamicObject[] orders = BusinessDataServiceHelper.load("mps_orderpoolmodel", "material,orderqty",
                new QFilter[]{new QFilter("org.id", "=", orgId)});
        RunCPSService.step(log, "1", "加载需求", orders.length, "方案" + scheme.getString("number")
                + (bizPlan == null ? "" : "，业务方案" + bizPlan.getString("number")) + "，运算" + ctxId, null);
        Set<Long> materials = new HashSet<>();
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject order : orders) {
            if (order.getLong("material_id") != 0L) {
                materials.add(order.getLong("material_id"));
            }
            qty = qty.add(order.getBigDecimal("orderqty"));
        }
        RunCPSService.step(log, "2", "供需评估", materials.size(),
                "订单" + orders.length + "条，物料" + materials.size() + "种，需求数量" + qty.stripTrailingZeros().toPlainString(), "mrp_assmaterial_log");
        result.put("status", "A");
        result.put("logId", RunCPSService.saveLog(log, "A"));
        return result;
    }
}
