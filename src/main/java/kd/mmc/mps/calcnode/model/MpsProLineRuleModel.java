/*
 * Builds the production-line rule data that the plan calculation reads, for the plan scheme
 * registered in the ExecutionEnv. The constructor finds the enabled rule definitions of the
 * scheme's organization. Where the scheme holds a saved snapshot of a definition, it uses the
 * snapshot instead. It merges both by organization and production line, and turns each surviving
 * rule into a MpsProductionLineModel plus one MpsMaToProLineModel per entry line.
 * setMpsWorkingCalendarModel is a separate call that fills the daily calendar list. It uses
 * explicit per-scheme capacity records and generates day-by-day entries for every other line from
 * work-day data.
 */
package kd.mmc.mps.calcnode.model;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.business.helper.prolineschedule.SchedulePlanHelper;
import kd.mmc.mps.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

//生产线规则数据model，从自变量中获取信息并对获取的信息按照规则进行拆分放入对应的model中
public class MpsProLineRuleModel {
    private static final Log logger = LogFactory.getLog(MpsProLineRuleModel.class);

    /**
     * 生产线model
     */
    private List<MpsProductionLineModel> productionLineModels = new ArrayList(16);
    /**
     * 物料分配model
     */
    private List<MpsMaToProLineModel> mpsMaToProLineModel;
    /**
     * 生产线产能信息
     */
    private List<MpsWorkingCalendarModel> mpsWorkingCalendarModel;

    /**
     * Number of distinct organization and production-line keys after merging, so a definition and
     * its snapshot for the same line count once.
     */
    private int proLineRuleSize;

    /**
     * Needs MpsPlanSchemeModel already registered in env. As its last step it registers itself
     * under its own class, so later steps can fetch it with
     * env.getService(MpsProLineRuleModel.class).
     */
    public MpsProLineRuleModel(ExecutionEnv env) {
        //1、查出所有生产线规则
        //2、查出所有计划方案与规则对应关系
        //3、去除规则对应关系中的计划方案，如果还有剩余的则查询规则单据添加到规则对应关系中。

        MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
        // Only rules created by the plan scheme's organization are considered.
        long createOrgId = mpsPlanSchemeModel.getCreateOrgId();
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        QFilter qFilterOrg = new QFilter("createorg", "=", createOrgId);
        // 查询所有生产线规则id
        List<Object> ruleDefIds = QueryServiceHelper.queryPrimaryKeys("mps_prolineruledef", new QFilter[]{qFilterStatus, qFilterOrg, qFilterEnable}, "", -1);
        // 根据计划方案id取到对应的保存生产线规则快照的单据集合
        long planSchemeId = env.getService(MpsPlanSchemeModel.class).getId();
        // Snapshot records belong to one plan scheme through paramid; their baseid points back to
        // the rule definition they copy.
        QFilter paramFilter = new QFilter("paramid", "=", planSchemeId);
        // qFilterEnable is reused here, so snapshots are also filtered on enable.
        DynamicObjectCollection paramColl = QueryServiceHelper.query("mps_prolineruleset", "id, baseid", new QFilter[]{paramFilter, qFilterEnable}, "", -1);
        List<Object> paramIdList = new ArrayList<>(paramColl.size());
        // 查询保存了规则的所有id
        for (DynamicObject paramDyn : paramColl) {
            // A snapshot is kept only if its base definition is still in the current list, and
            // then that definition is dropped. For example, definitions [11,12,13] with snapshots
            // {id 90 base 12, id 91 base 77} leave definitions [11,13] and snapshots [90];
            // snapshot 91 is ignored.
            if (ruleDefIds.contains(paramDyn.getLong("baseid"))) {
                // The argument is a boxed Long, so List.remove(Object) is chosen rather than the
                // remove-by-index overload; removal goes by value.
                ruleDefIds.remove(paramDyn.getLong("baseid"));
                 paramIdList.add(paramDyn.get("id"));
            }
        }
        // 按组织+生产线去重
        Map<String, DynamicObject> orgProToDyn = getDoubleData(ruleDefIds,paramIdList);

        // Counted before the models are built, so it matches the number of MpsProductionLineModel
        // instances added below.
        proLineRuleSize = orgProToDyn.size();
        if (orgProToDyn != null && !orgProToDyn.isEmpty()) {
            // The allocation list is only created here, so it stays null when no rule is found;
            // callers of getMpsMaToProLineModel must allow for that.
            mpsMaToProLineModel = new ArrayList<>(16);
            for (DynamicObject proLineRule : orgProToDyn.values()) {
                // 规则对象中的字段值转为能让算法使用的类型
                productionLineModels.add(new MpsProductionLineModel(proLineRule));
                DynamicObjectCollection dynamicObjectCollection = proLineRule.getDynamicObjectCollection("m_entryentity");
                DynamicObject productionLineDyn = proLineRule.getDynamicObject("prolinenum");
                // Each entry line of the rule becomes one allocation model. It is tied to the
                // rule's production line and stamped with the rule's audit time.
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    // 保存变更的规则信息及生产线到物料分配model
                    MpsMaToProLineModel maToProLineModel = new MpsMaToProLineModel(dynamicObject, productionLineDyn);
                    maToProLineModel.setAuditDate(proLineRule.getDate("auditortime"));
                    mpsMaToProLineModel.add(maToProLineModel);
                }
            }
        }
        // 设置数据后将实例放入环境对象中(这里key就是当前类)
        env.putService(this.getClass(), this);
    }

    /**
     * 加载规则单据与规则快照，按组织+生产线合并，快照覆盖同key的规则单据
     */
    private Map<String, DynamicObject> getDoubleData(List<Object> ruleDefIdList,List<Object> ruleSetIdList) {

        // <组织,生产线id>
        Map<String, DynamicObject> orgProToDyn = new HashMap<>(16);

        // Definitions are loaded as full objects because the model constructors read entry
        // collections and referenced objects from them.
        DynamicObject[] proLineRules = BusinessDataServiceHelper.load(
                ruleDefIdList.toArray(),
                EntityMetadataCache.getDataEntityType("mps_prolineruledef"));

        // Definitions go into the map before snapshots; that order lets a snapshot overwrite a
        // definition with the same key.
        getProductionLineMap(orgProToDyn, proLineRules);

        // The snapshot load is skipped entirely when no snapshot survived the filtering in the
        // constructor.
        if (CollectionUtils.isNotEmpty(ruleSetIdList)){
            DynamicObject[] newProLineRules = BusinessDataServiceHelper.load(
                    ruleSetIdList.toArray(),
                    EntityMetadataCache.getDataEntityType("mps_prolineruleset"));
            getProductionLineMap(orgProToDyn, newProLineRules);
        }
        return orgProToDyn;
    }

    /**
     * 根据生产线规则构建<组织,生产线id -> 规则>的map集合
     */
    private static void getProductionLineMap(Map<String, DynamicObject> orgProToDyn, DynamicObject[] newProLineRules) {
        // Keys are organization id and production line id joined by a comma, for example
        // "100,200". A later record with the same key replaces the earlier one, so the last loaded
        // rule for a line wins.
        for (DynamicObject proLineRule : newProLineRules) {
            long prodorg_id = proLineRule.getLong("createorg_id");
            long prolinenum_id = proLineRule.getLong("prolinenum_id");
            String key = prodorg_id + "," + prolinenum_id;
            orgProToDyn.put(key, proLineRule);
        }
    }

    public List<MpsProductionLineModel> getProductionLineModels() {
        return productionLineModels;
    }

    public void setProductionLineModels(List<MpsProductionLineModel> productionLineModels) {
        this.productionLineModels = productionLineModels;
    }

    public List<MpsMaToProLineModel> getMpsMaToProLineModel() {
        return mpsMaToProLineModel;
    }

    public void setMpsMaToProLineModel(List<MpsMaToProLineModel> mpsMaToProLineModel) {
        this.mpsMaToProLineModel = mpsMaToProLineModel;
    }

    public List<MpsWorkingCalendarModel> getMpsWorkingCalendarModel() {
        return mpsWorkingCalendarModel;
    }


    public int getProLineRuleSize() {
        return proLineRuleSize;
    }

    public void setProLineRuleSize(int proLineRuleSize) {
        this.proLineRuleSize = proLineRuleSize;
    }

    private DynamicObjectCollection getQueryProlineruledef(List<DynamicObject> selectEntry, DynamicObject proLineRule, Map<Long, List<Long>> materialMap) {
        List<Long> pronumIds = selectEntry.stream().map(obj -> obj.getLong("pronum.id")).filter(obj -> obj > 0L).collect(Collectors.toList());
        List<String> protype = selectEntry.stream().map(obj -> obj.getString("protype")).filter(Objects::nonNull).collect(Collectors.toList());
        QFilter qFilter = new QFilter("m_entryentity.pronum.id", "in", pronumIds);
        for (Map.Entry<Long, List<Long>> idMap : materialMap.entrySet()) {
            List<Long> ids = idMap.getValue();
            qFilter.or("m_entryentity.pronum.id", "in", ids);
        }
        qFilter.or("m_entryentity.protype", "in", protype);
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("id", "!=", proLineRule.get("id"));
        return QueryServiceHelper.query("mps_prolineruledef", "id,prolinenum,m_entryentity.protype,m_entryentity.pronum,m_entryentity.prolineprio", new QFilter[]{qFilter});
    }

    private List<Long> getMaterialIds(List<DynamicObject> selectEntry) {
        List<Long> materialIds = new ArrayList<>(selectEntry.size());
        for (DynamicObject obj : selectEntry) {
            long id = obj.getLong("pronum.id");
            String protype = obj.getString("protype");
            if (StringUtils.equals(protype, "bd_material") && id > 0L) {
                materialIds.add(id);
            }
        }
        return materialIds;
    }

    /**
     * 获取的是生产物料id与控制类型id、分组id的mapping关系
     *
     * @param materialIds 生产物料ids
     * @return materialMap
     */
    private Map<Long, List<Long>> getMaterialMap(List<Long> materialIds) {
        Map<Long, List<Long>> idMap = new HashMap<>(16);
        DynamicObjectCollection ctrlGroups = QueryServiceHelper.query("bd_materialmftinfo", "id,mftcontrolentry.materialcontrol,masterid.id", new QFilter[]{new QFilter("masterid.id", "in", materialIds)});
        for (DynamicObject ctrlGroup : ctrlGroups) {
            long masterid = ctrlGroup.getLong("masterid.id");
            long valueId = ctrlGroup.getLong("mftcontrolentry.materialcontrol");
            if (valueId > 0) {
                setMapValue(idMap, valueId, masterid);
            }
        }
        Map<Long, List<Long>> types = new HashMap<>(16);
        DynamicObjectCollection currentGroupIds = QueryServiceHelper.query("bd_material", "id,group.id", new QFilter[]{new QFilter("id", "in", materialIds)});
        for (DynamicObject currentGroupId : currentGroupIds) {
            long masterid = currentGroupId.getLong("id");
            long valueId = currentGroupId.getLong("group.id");
            setMapValue(idMap, valueId, masterid);
            setMapValue(types, masterid, valueId);
        }
        QFilter materialQF = new QFilter("material.id", "in", materialIds);
        materialQF.or("series.id", "in", types.keySet());
        DynamicObjectCollection intensiveIds = QueryServiceHelper.query("mps_intensive", "id,number,group.id,series.id,material.id", new QFilter[]{materialQF});
        for (DynamicObject intensiveId : intensiveIds) {
            long masterid = intensiveId.getLong("material.id");
            long series = intensiveId.getLong("series.id");
            long valueId = intensiveId.getLong("group.id");
            if (series != 0) {
                List<Long> masterIds = types.get(series);
                for (Long masterId : masterIds) {
                    setMapValue(idMap, valueId, masterId);
                }
            } else {
                setMapValue(idMap, valueId, masterid);
            }
        }
        return idMap;
    }

    private void setMapValue(Map<Long, List<Long>> idMap, long value, long key) {
        List<Long> longs = idMap.computeIfAbsent(key, y -> new ArrayList<>());
        longs.add(value);
    }

    //保存生产线信息
    public void setMpsWorkingCalendarModel(MpsPlanSchemeModel mpsPlanSchemeModel) {
        // 计划方案开始时间及计划天数
        Date startDateTime = mpsPlanSchemeModel.getScheduBeginDate();
        // The plus one makes the range include both ends: planDys 6 yields 7 calendar days.
        int planDys = mpsPlanSchemeModel.getPlanDys() + 1;
        // 生产线id -> 生产线规则
        Map<Long, DynamicObject> pdctrules = SchedulePlanHelper.queryProductLineRuleByOrgId(mpsPlanSchemeModel.getCreateOrgId());

        // The list is replaced on every call, dropping any earlier calendar entries.
        mpsWorkingCalendarModel = new ArrayList<>(16);
        QFilter qFilterModifier = new QFilter("paramid", "=", mpsPlanSchemeModel.getId());      // 指定计划方案
        // Only lines that have an explicit daily-capacity record for this plan scheme are loaded
        // here.
        List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("mps_prodctcalandcapacity", new QFilter[]{qFilterModifier}, "", -1);  // 查询计划方案中有日产能设置的生产规则
        DynamicObject[] workingCalendars = BusinessDataServiceHelper.load(pkList.toArray(new Object[0]), EntityMetadataCache.getDataEntityType("mps_prodctcalandcapacity"));
        MpsPlanSchemeModel emptySchemeModel = new MpsPlanSchemeModel();
        for (DynamicObject workingCalendar : workingCalendars) {
            mpsWorkingCalendarModel.add(new MpsWorkingCalendarModel(workingCalendar, emptySchemeModel));
            // 已有日产能设置的生产线不再处理
            long prolineId = workingCalendar.getDynamicObject("prolinenum").getLong("id");
            // Lines with explicit capacity are removed from the rule map, so the generated entries
            // below cover only the remaining lines.
            pdctrules.remove(prolineId);
        }

        // 有计划方案中没维护日产能设置的规则
        if (pdctrules.size() != 0) {
            // The work-day lookup starts one day before the plan start, with planDys days, while
            // the loop below starts on the plan start date itself.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDateTime);
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            Date beginDate = calendar.getTime();
            // 传入的开始日期为计划开始日期减去1天
            Map<Long, JSONObject> workDayInfo = SchedulePlanHelper.getWorkDayInfo(Lists.newArrayList(pdctrules.keySet()), beginDate, planDys);
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Iteration runs over this result rather than over pdctrules. A remaining line missing
            // from it gets no calendar entries.
            Map<Long, DynamicObject> proToClassId = SchedulePlanHelper.queryClassSystem(pdctrules);
            for (Map.Entry<Long, DynamicObject> mapEntry : proToClassId.entrySet()) {
                Long lineId = mapEntry.getKey();
                // The calendar is reset for each line so every line's days begin at the plan
                // start.
                cal.setTime(startDateTime);
                DynamicObject classSystem = mapEntry.getValue();
                JSONObject jsonObject = workDayInfo.get(lineId);
                // One entry per day per line. With start day D and planDys 3 (plan days 2 plus 1),
                // a line gets entries for D, D+1 and D+2.
                for (int i = 0; i < planDys; i++) {
                    String dateStr = sdf.format(cal.getTime());
                    // Dates are formatted as yyyy-MM-dd to match the keys of the work-day JSON. A
                    // line with no work-day info gets the fixed value "4" for every day, and a
                    // missing date key yields null.
                    String dayType = jsonObject == null ? "4" : jsonObject.getString(dateStr);
                    mpsWorkingCalendarModel.add(new MpsWorkingCalendarModel(classSystem, cal.getTime(), dayType, lineId));
                    cal.add(Calendar.DAY_OF_MONTH, 1);
                }
            }
        }
    }
}
