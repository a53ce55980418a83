/*
 * Last step of the line split: writes the rows MpsBranceLineStep left in MpsUnscheduModel back to
 * the unscheduled orders. Each entry that went through the split is replaced by one entry per line
 * it was split to (line 0: not placed), carrying calcline, unscheduledqty, assaginedqty (the sums
 * of the line's rows; rows of no quantity on a line are passed over) and the message, and keeping
 * the split entry's other values; entries that already had a line stay. The
 * detail rows (line, remaining capacity or quantity, message) replace the order's detail entry, and
 * the order gets the run's ctx id. The step registers itself in the environment with the ids of
 * the entries it wrote, which are the entries the scheduling step of this run schedules.
 */
package kd.mmc.mps.calcnode.newcalc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.calcnode.model.MpsUnscheduModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MpsBranceLineSaveStep implements ICalcStep {

    /** 本次分线写入的分录ID */
    private final Set<Long> savedEntryIds = new HashSet<>();

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        env.putService(MpsBranceLineSaveStep.class, this);
        MpsUnscheduModel unscheduModel = env.getService(MpsUnscheduModel.class);
        List<Object[]> saveValue = unscheduModel.getSaveValue();
        Map<Long, List<Object[]>> saveDetailValue = unscheduModel.getSaveDetailValue();
        Set<String> entryIds = new HashSet<>(unscheduModel.getEntityId());
        Map<Object, List<Object[]>> rowsByOrder = new LinkedHashMap<>();
        for (Long orderId : saveDetailValue.keySet()) {
            rowsByOrder.put(orderId, new ArrayList<>());
        }
        for (Object[] row : saveValue) {
            rowsByOrder.computeIfAbsent(row[0], k -> new ArrayList<>()).add(row);
        }
        List<DynamicObject> written = new ArrayList<>();
        DynamicObject[] orders = BusinessDataServiceHelper.load(rowsByOrder.keySet().toArray(), EntityMetadataCache.getDataEntityType("mps_unscheduledorders"));
        for (DynamicObject order : orders) {
            DynamicObjectCollection entries = order.getDynamicObjectCollection("entryentity");
            Map<Object, DynamicObject> splitEntries = new HashMap<>(8);
            List<DynamicObject> keptEntries = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                if (entryIds.contains(String.valueOf(entry.getPkValue()))) {
                    splitEntries.put(entry.getPkValue(), entry);
                } else {
                    keptEntries.add(entry);
                }
            }
            entries.clear();
            entries.addAll(keptEntries);
            Map<Object, DynamicObject> lineEntries = new HashMap<>(8);
            for (Object[] row : rowsByOrder.get(order.getPkValue())) {
                BigDecimal qty = (BigDecimal) row[4];
                if (qty.signum() == 0 && !Long.valueOf(0L).equals(row[2])) {
                    continue;
                }
                DynamicObject entry = lineEntries.get(row[2]);
                if (entry != null) {
                    entry.set("unscheduledqty", entry.getBigDecimal("unscheduledqty").add((BigDecimal) row[3]));
                    entry.set("assaginedqty", entry.getBigDecimal("assaginedqty").add(qty));
                    continue;
                }
                entry = entries.addNew();
                written.add(entry);
                lineEntries.put(row[2], entry);
                DynamicObject from = splitEntries.get(row[1]);
                for (IDataEntityProperty p : entries.getDynamicObjectType().getProperties()) {
                    if (from != null && !p.isDbIgnore() && !"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                        entry.set(p.getName(), from.get(p.getName()));
                    }
                }
                entry.set("calcline", row[2]);
                entry.set("unscheduledqty", row[3]);
                entry.set("assaginedqty", row[4]);
                entry.set("message", row[5]);
                order.set("ctxid", row[7]);
            }
            DynamicObjectCollection details = order.getDynamicObjectCollection("detailentity");
            details.clear();
            for (Object[] row : saveDetailValue.getOrDefault((Long) order.getPkValue(), new ArrayList<>())) {
                DynamicObject detail = details.addNew();
                detail.set("detailmessage", row[1]);
                detail.set("detailqty", row[2]);
                detail.set("detailline", row[3]);
            }
        }
        SaveServiceHelper.save(orders);
        for (DynamicObject entry : written) {
            savedEntryIds.add((Long) entry.getPkValue());
        }
        return ResManager.loadKDString("回写未排计划单：{0};分线结果行：{1}。", "MpsBranceLineSaveStep_0", "mmc-mps-mservice-calcnode",
                new Object[]{orders.length, saveValue.size()});
    }

    public Set<Long> getSavedEntryIds() {
        return savedEntryIds;
    }
}
