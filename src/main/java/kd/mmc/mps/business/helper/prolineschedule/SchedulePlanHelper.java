/*
 * Reads what line scheduling needs about production lines: the enabled, audited line rules of an
 * organization by line, the day types of each line's working calendar (mps_productionline
 * workcalendar, rows of date and day type), the shift system of each rule (shiftwork), and
 * converts a quantity into the base unit by the units' conversion rates (bd_measureunits convrate:
 * how much of the unit group's reference unit one unit is).
 */
package kd.mmc.mps.business.helper.prolineschedule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SchedulePlanHelper {

    /** Line id -> its rule, for the enabled audited rules the organization created; a mutable map. */
    public static Map<Long, DynamicObject> queryProductLineRuleByOrgId(long orgId) {
        QFilter[] filters = {new QFilter("createorg", "=", orgId), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
        Map<Long, DynamicObject> lineToRule = new HashMap<>(16);
        for (DynamicObject rule : BusinessDataServiceHelper.load("mps_prolineruledef", "id,prolinenum,shiftwork", filters)) {
            lineToRule.put(rule.getLong("prolinenum_id"), rule);
        }
        return lineToRule;
    }

    /**
     * Line id -> {"yyyy-MM-dd": day type} from the line's working calendar, for the days from
     * beginDate to beginDate + days; lines without a working calendar are left out.
     */
    public static Map<Long, JSONObject> getWorkDayInfo(List<Long> lineIds, Date beginDate, int days) {
        Map<Long, JSONObject> lineToDays = new HashMap<>(16);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String first = sdf.format(beginDate);
        String last = sdf.format(DateUtils.addDays(beginDate, days));
        for (DynamicObject line : BusinessDataServiceHelper.load("mps_productionline", "id,workcalendar", new QFilter[]{new QFilter("id", "in", lineIds)})) {
            DynamicObject calendar = line.getDynamicObject("workcalendar");
            if (calendar == null) {
                continue;
            }
            JSONObject dayTypes = new JSONObject();
            for (DynamicObject row : calendar.getDynamicObjectCollection("entryentity")) {
                String day = row.getDate("caldate") == null ? null : sdf.format(row.getDate("caldate"));
                if (day != null && day.compareTo(first) >= 0 && day.compareTo(last) <= 0) {
                    dayTypes.put(day, row.getString("daytype"));
                }
            }
            lineToDays.put(line.getLong("id"), dayTypes);
        }
        return lineToDays;
    }

    /** Line id -> the shift system of its rule; rules without one are left out. */
    public static Map<Long, DynamicObject> queryClassSystem(Map<Long, DynamicObject> lineRules) {
        Map<Long, DynamicObject> lineToShifts = new HashMap<>(16);
        for (Map.Entry<Long, DynamicObject> e : lineRules.entrySet()) {
            DynamicObject shiftSystem = e.getValue().getDynamicObject("shiftwork");
            if (shiftSystem != null) {
                lineToShifts.put(e.getKey(), shiftSystem);
            }
        }
        return lineToShifts;
    }

    /**
     * The quantity in the source unit as a quantity in the base unit (the material's base unit when
     * none is given); unchanged when the units are the same or a conversion rate is missing.
     */
    public static BigDecimal getDesQtyConv(Long materialId, Long sourceUnitId, BigDecimal qty, DynamicObject baseUnit) {
        if (baseUnit == null && materialId != null) {
            DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
            baseUnit = material == null ? null : material.getDynamicObject("baseunit");
        }
        if (qty == null || baseUnit == null || sourceUnitId == null || sourceUnitId.equals(baseUnit.getPkValue())) {
            return qty;
        }
        DynamicObject sourceUnit = BusinessDataServiceHelper.loadSingleFromCache(sourceUnitId, "bd_measureunits");
        BigDecimal from = sourceUnit == null ? BigDecimal.ZERO : sourceUnit.getBigDecimal("convrate");
        BigDecimal to = baseUnit.getBigDecimal("convrate");
        if (from.signum() == 0 || to.signum() == 0) {
            return qty;
        }
        return qty.multiply(from).divide(to, 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
