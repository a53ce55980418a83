/*
 * Matches demand rows with unscheduled production orders that share source bill type, bill id and
 * bill entry id, and caches the joined result for later steps. The constructor runs the steps in
 * order: it collects source bill types from a copy of the demand data and queries
 * mps_unscheduledorders in batches. It then adds a supplydata column, left-joins the orders onto
 * the demand data and stores the cache id under the context's detail-demand key. The select string
 * and the batch id set are state shared by these steps. addFixField stands apart and gives demand
 * data any of the three join keys it lacks.
 */
package kd.mmc.mps.calcnode.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.calcnode.newcalc.MpsPlanDetailFieldManager;
import kd.mmc.mps.common.plan.MpsPlanCacheManager;
import kd.mmc.mps.common.util.MpsConvertUtils;
import kd.mmc.mps.mservice.plan.MpsPlanCacheKeys;

/**
 * @Description 待排生产订单匹配类
 **/
public class MpsMatchUnsceduModel {
    /**
     * Batch bound: once this many distinct source bill types are collected, a query runs and the
     * set is emptied.
     */
    private static final int MAXSIZE = 5000;
    //创建一个待排生产订单需要查询的字段
    private String selectField;
    // sourcebilltype增量查询集合
    private Set<Long> sourcebilltypeIds;

    public MpsMatchUnsceduModel(DataSet demandData, Long ctxId) {
        sourcebilltypeIds = new HashSet<>(16);
        this.selectField = getUnsceduSelectField();
        // A copy is scanned here so that reading it row by row leaves the original demand data
        // unread for the join below.
        DataSet unsceduData = getUnscedu(demandData.copy());
        DataSet unsceduSupplyData = addSupplyDataField(unsceduData);
        DataSet match_demand_unschedu = matchDemandAndUnschedu(demandData, unsceduSupplyData);
        // Caching keeps the joined rows; only the cache id is stored, under a key built from
        // ctxId, which MpsPlanResourceDataModel.getDemandDetailData reads back.
        CachedDataSet cache = match_demand_unschedu.cache(new CacheHint());
        String cacheId = cache.getCacheId();
        MpsPlanCacheManager.put(MpsPlanCacheKeys.detailDemandDataCacheKey(ctxId), cacheId);
    }

    public MpsMatchUnsceduModel() {
    }

    /**
     * @return java.lang.String
     * @Description 创建一个查询的字段
     **/
    private String getUnsceduSelectField() {
        StringBuilder selectFieldBu = new StringBuilder();
        Set<String> unscheduSelectFieldSet = MpsPlanDetailFieldManager.getUnscheduSelectFieldSet();
        for (String fieldName : unscheduSelectFieldSet) {
            // Each field is aliased with an "sch" prefix, so "qty" becomes "qty schqty,", and
            // unscheduled columns can't clash with demand columns in the join.
            selectFieldBu.append(fieldName).append(' ').append("sch").append(fieldName).append(",");
        }
        // Drops the trailing comma left by the loop.
        return selectFieldBu.substring(0, selectFieldBu.length() -1);
    }

    /**
     * @return kd.bos.algo.DataSet
     * @Description 匹配待排生产订单
     * @Param [demandData, unsceduSupplyData]
     **/
    private DataSet matchDemandAndUnschedu(DataSet demandData, DataSet unsceduSupplyData) {
        // Null demand data is passed straight through.
        if (demandData == null) {
            return demandData;
        }
        String[] demandField = demandData.getRowMeta().getFieldNames();
        // With no unscheduled rows, demand rows still gain an empty supplydata column so later
        // readers find the same columns; an empty demand set is returned as is.
        if (unsceduSupplyData == null || unsceduSupplyData.isEmpty()) {
            if (demandData != null && !demandData.isEmpty()) {
                demandData = demandData.addNullField("supplydata");
            }
            return demandData;
        }
        // A left join keeps every demand row, with the sch columns left empty where no unscheduled
        // order has the same type, bill id and entry id.
        JoinDataSet join_demand_unschuedu = demandData.leftJoin(unsceduSupplyData)
                .on("sourcebilltype", "schsourcebilltype")
                .on("sourcebillid", "schsourcebillid")
                .on("sourcebillentryid", "schsourcebillentryid");
        String[] dataSelectField = getDataSelectField();
        // The output has all demand fields, then the sch-prefixed fields and supplydata from the
        // right side.
        return join_demand_unschuedu.select(demandField,dataSelectField).finish();
    }


    /**
     * @return java.lang.String[]
     * @Description 获取字段，并且添加sch字段
     **/
    private String[] getDataSelectField() {
        Set<String> unscheduSelectFieldSet = MpsPlanDetailFieldManager.getUnscheduSelectFieldSet();
        List<String> unscheduSelectFieldList = new ArrayList<>(unscheduSelectFieldSet.size() + 1);
        for (String fieldName : unscheduSelectFieldSet) {
            unscheduSelectFieldList.add("sch" + fieldName);
        }
//        添加供给字段
        unscheduSelectFieldList.add("supplydata");
        return unscheduSelectFieldList
                    .toArray(new String[unscheduSelectFieldList.size()]);
    }

    /**
     * @return kd.bos.algo.DataSet
     * @Description 为待排生产订单数据添加供给字段
     **/
    private DataSet addSupplyDataField(DataSet unscheduData) {
        if (unscheduData != null && !unscheduData.isEmpty()) {
            // 使用schsourcebillid作为供给字段的值
            unscheduData = unscheduData.addField("schsourcebillid", "supplydata");
        }
        return unscheduData;
    }

    /**
     * @return kd.bos.algo.DataSet
     * @Description 获取待排生产订单的数据
     * @Param DataSet demandData
     **/
    private DataSet getUnscedu(DataSet demandData) {
        DataSet unscheduDataset = null;
        if (demandData == null) {
            return demandData;
        }
        // Walks every demand row and collects its source bill type as a long into the shared set.
        while (demandData.hasNext()) {
            Row next = demandData.next();
            sourcebilltypeIds.add(MpsConvertUtils.toLong(next.get("sourcebilltype")));
            // At MAXSIZE types a query runs at once and the set is cleared, so each IN filter
            // holds at most 5000 ids; 12000 types each seen once give queries of 5000, 5000 and
            // 2000.
            if (sourcebilltypeIds.size() >= MAXSIZE) {
                unscheduDataset = getUnsceduDataSet(unscheduDataset);
            }
        }
        // Queries the remainder; if no row was read the result stays null, which addSupplyDataField
        // and matchDemandAndUnschedu treat as having no unscheduled orders.
        if (!sourcebilltypeIds.isEmpty()) {
            unscheduDataset = getUnsceduDataSet(unscheduDataset);
        }
        return unscheduDataset;
    }

    /**
     * @return kd.bos.algo.DataSet
     * @Description 使用过滤器查询待排生产订单并合并结果
     **/
    private DataSet getUnsceduDataSet(DataSet unscheduDataset) {
        // The filter gets its own copy of the set, so clearing the shared set below leaves these
        // values intact.
        QFilter qFilter = new QFilter("sourcebilltype", "in", new HashSet<>(sourcebilltypeIds));
        DataSet dataSet = QueryServiceHelper.queryDataSet("mps",
                "mps_unscheduledorders",
                selectField,
                new QFilter[]{qFilter},
                "");
        // Each batch is merged onto the earlier ones by union, so the caller gets a single data
        // set.
        if (unscheduDataset != null) {
            unscheduDataset = unscheduDataset.union(dataSet);
        } else {
            unscheduDataset = dataSet;
        }
        sourcebilltypeIds.clear();
        return unscheduDataset;
    }

    /**
     * @return kd.bos.algo.DataSet
     * @Description 添加默认字段
     * @Param DataSet demandData
     **/
    public DataSet addFixField(DataSet demandData) {
        List<String> addField = new ArrayList<>(16);
        List<String> addFieldvalue = new ArrayList<>(16);
        RowMeta rowMeta = demandData.getRowMeta();
        // Field names come from the row meta to test which join keys are already present.
        List<String> initFiled = new ArrayList<>(Arrays.asList(rowMeta.getFieldNames()));
        // 查看匹配所需的字段是否存在，如果不存在，则添加默认值为0的字段
        if (!initFiled.contains("sourcebilltype")) {
            addField.add("sourcebilltype");
            // "0L" is an expression that gives a long 0 in every row for a missing key.
            addFieldvalue.add("0L");
        }
        if (!initFiled.contains("sourcebillid")) {
            addField.add("sourcebillid");
            addFieldvalue.add("0L");
        }
        if (!initFiled.contains("sourcebillentryid")) {
            addField.add("sourcebillentryid");
            addFieldvalue.add("0L");
        }
        if (!addField.isEmpty()) {
            // All missing keys are added in one call, with values and names in matching order.
            demandData = demandData.addFields(addFieldvalue.toArray(new String[0]),addField.toArray(new String[0]));
        }
        return demandData;
    }
}
