// Stand-in for the remote allocation service (mpscmm/msplan IAllocCalculateService): match fields
// and rules come from a stored allocation scheme (msplan_allocscheme); a rule applies to an order
// when its match value equals the order's values of the match fields, joined by ",".
package kd.bos.host.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class AllocCalculateService {
    public Set<String> allocQueryMatchKey(Long schemeId) {
        DynamicObject scheme = Store.loadOne("msplan_allocscheme", schemeId);
        Set<String> keys = new LinkedHashSet<>();
        for (String key : scheme == null || scheme.getString("matchkeys") == null ? new String[0] : scheme.getString("matchkeys").split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> allocCalculateService(Map<String, Object> request) {
        Long schemeId = (Long) request.get("allocSchemeID");
        DynamicObject scheme = Store.loadOne("msplan_allocscheme", schemeId);
        Map<String, Object> response = new HashMap<>();
        if (scheme == null) {
            response.put("success", false);
            response.put("detail", "分配方案不存在：" + schemeId);
            return response;
        }
        Set<String> keys = allocQueryMatchKey(schemeId);
        List<Map<String, Object>> details = new ArrayList<>();
        int matched = 0;
        for (Map.Entry<String, Map<String, Object>> data : ((Map<String, Map<String, Object>>) request.get("dataInfos")).entrySet()) {
            List<String> values = new ArrayList<>();
            for (String key : keys) {
                values.add(String.valueOf(data.getValue().get(key)));
            }
            Map<Integer, List<Map<String, Object>>> byLevel = new TreeMap<>();
            for (DynamicObject rule : scheme.getDynamicObjectCollection("entryentity")) {
                if (String.join(",", values).equals(rule.getString("matchvalue"))) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("supplyorg", rule.getLong("supplyorg_id"));
                    info.put("qty", data.getValue().get("baseQty"));
                    byLevel.computeIfAbsent(rule.getInt("level"), l -> new ArrayList<>()).add(info);
                }
            }
            Map<String, Object> detail = new HashMap<>();
            detail.put("dataKey", data.getKey());
            detail.put("dataSuccess", !byLevel.isEmpty());
            detail.put("allocCalculateResultInfos", byLevel);
            details.add(detail);
            matched += byLevel.isEmpty() ? 0 : 1;
        }
        response.put("success", true);
        response.put("detail", "分配" + details.size() + "条，匹配" + matched + "条");
        response.put("allocRecordDetails", details);
        return response;
    }
}
