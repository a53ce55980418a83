// Stand-in for the remote inventory allocation service (mmc/mrp IRunCPSService): allocates the
// given records under a stored inventory allocation plan, marks them allocated (invallocate "Y")
// and writes the calculation log (mrp_caculate_log) that the calling step polls.
package kd.bos.host.remote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RunCPSService {
    public Long startCPS(Long planId, String entity, List<Long[]> ids, Long bizPlanId) {
        DynamicObject log = newLog("mrp_caculate_log");
        DynamicObject plan = Store.loadOne("mrp_invallocplan", planId);
        if (plan == null) {
            step(log, "1", "加载库存分配方案", 0, "库存分配方案不存在：" + planId, null);
            return saveLog(log, "B");
        }
        List<Long> keys = new ArrayList<>();
        for (Long[] id : ids) {
            keys.add(id[0]);
        }
        DynamicObject[] orders = BusinessDataServiceHelper.load(keys.toArray(), Store.type(entity));
        DynamicObject bizPlan = Store.loadOne("mrp_bizplan", bizPlanId);
        step(log, "1", "加载订单", orders.length, "方案" + plan.getString("number")
                + (bizPlan == null ? "" : "，业务方案" + bizPlan.getString("number")) + "，请求" + keys.size() + "条，找到" + orders.length + "条", null);
        for (DynamicObject order : orders) {
            order.set("invallocate", "Y");
        }
        SaveServiceHelper.save(orders);
        step(log, "2", "库存分配", orders.length, "已分配" + orders.length + "条", entity);
        return saveLog(log, "A");
    }

    /** A new calculation log of the given entity, numbered. */
    static DynamicObject newLog(String entity) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(entity);
        log.set("number", CodeRuleServiceHelper.getNumber(entity, log, null));
        log.set("calculatestatus", "D");
        return log;
    }

    /** Adds a step row to a calculation log. */
    static void step(DynamicObject log, String seq, String name, int count, String detail, String form) {
        DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrystepseq", seq);
        row.set("entrystepname", name);
        row.set("entryresult", count > 0 ? "成功" : "无数据");
        row.set("entryprocessdata", count);
        row.set("entryoperatmin", 0L);
        row.set("entrydetailmsg", detail);
        row.set("associateform", form);
    }

    static Long saveLog(DynamicObject log, String status) {
        log.set("calculatestatus", status);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return (Long) log.getPkValue();
    }
}
