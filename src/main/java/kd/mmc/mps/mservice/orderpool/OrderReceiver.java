/*
 * Order-pool stage "OrderReceiver": reads the rows of each data source's source entity and makes
 * one new mps_orderpoolmodel order of each row. The data source's field transfer rows say which source
 * field fills which order field (sourcefieldflag -> destfieldflag); the order also keeps the source
 * row's id, starts in the order status numbered CREATED and gets a bill number. Nothing is saved.
 */
package kd.mmc.mps.mservice.orderpool;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mps.common.util.MpsPlanDataSetUtils;

public class OrderReceiver implements OrderManager.OrderHandler<Set<Long>> {

    private static final String ORDER_POOL = "mps_orderpoolmodel";

    @Override
    public List<DynamicObject> handle(List<DynamicObject> orders, Set<Long> dataSourceIds) {
        List<DynamicObject> received = new ArrayList<>(orders);
        DynamicObject created = BusinessDataServiceHelper.loadSingleFromCache("mps_orderstatus",
                new QFilter[]{new QFilter("number", "=", "CREATED")});
        DynamicObject[] dataSources = BusinessDataServiceHelper.load(dataSourceIds.toArray(),
                EntityMetadataCache.getDataEntityType("mrp_datasource"));
        for (DynamicObject dataSource : dataSources) {
            String sourceEntity = dataSource.getString("sourceentity");
            if (StringUtils.isEmpty(sourceEntity)) {
                continue;
            }
            //字段映射：源单字段 -> 订单池字段（查询列以订单池字段命名）
            DynamicObjectCollection rows = QueryServiceHelper.query(sourceEntity,
                    "id," + MpsPlanDataSetUtils.getTransferSelectFields(dataSource), null);
            for (DynamicObject row : rows) {
                DynamicObject order = BusinessDataServiceHelper.newDynamicObject(ORDER_POOL);
                for (IDataEntityProperty field : rows.getDynamicObjectType().getProperties()) {
                    if (!"id".equals(field.getName())) {
                        order.set(field.getName(), row.get(field.getName()));
                    }
                }
                order.set("srcbillid", row.getLong("id"));
                order.set("orderstatus", created);
                order.set("billstatus", "A");
                order.set("billno", CodeRuleServiceHelper.getNumber(ORDER_POOL, order, null));
                received.add(order);
            }
        }
        return received;
    }
}
