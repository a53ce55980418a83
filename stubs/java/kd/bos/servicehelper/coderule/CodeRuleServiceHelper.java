// Stand-in for the host platform's numbering service: numbers counted per entity in this JVM.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    /**
     * obj and orgId are ignored; the platform's numbering follows the entity's configured coding
     * rule instead.
     */
    public static synchronized String getNumber(String entityNumber, DynamicObject obj, String orgId) {
        int n = COUNTERS.merge(entityNumber, 1, Integer::sum);
        return entityNumber.substring(entityNumber.indexOf('_') + 1).toUpperCase() + "-" + String.format("%06d", n);
    }

    public static String[] getBatchNumber(String entityNumber, DynamicObject obj, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = getNumber(entityNumber, obj, orgId);
        }
        return numbers;
    }
}
