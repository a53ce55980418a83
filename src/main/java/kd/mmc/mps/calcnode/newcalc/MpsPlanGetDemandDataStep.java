/*
 * Supplies the demand-specific settings for a resource-fetching step: the DEMAND resource type,
 * plus the demand model id and demand data sources taken from the scheme model. It also adds query
 * filters that narrow demand rows to the latest calculation log cached for the current context and
 * to the scheme's creating org. The org field is found through the data source's bill field
 * transfer mapping. The only custom fetch service it lists is MpsAddBaseUnitCustomeService.
 */
package kd.mmc.mps.calcnode.newcalc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mmc.mps.common.consts.MpsPlanResourceType;

public class MpsPlanGetDemandDataStep extends AbstractGetResourceDataStep  {

	@Override
	protected String getResouceType() {
		return MpsPlanResourceType.DEMAND.name();
	}

	@Override
	protected long getModelId(MpsPlanSchemeModel planSchemeModel) {
		return planSchemeModel.getDemandModelId();
	}

	@Override
	protected List<DynamicObject> getDataSources(MpsPlanSchemeModel planSchemeModel) {
		return planSchemeModel.getDemandDataSources();
		
	}
	
	@Override
	protected void addCustomParams(Map<String, Object> params, DynamicObject dataSource) {
		
	}

	@Override
	protected List<QFilter> getCustomFilters(Map<String, Object> params, DynamicObject dataSource) {
		// 按最近一次运算日志和创建组织过滤需求
		List<QFilter>  qFilterList = new ArrayList<>();
		long billFieldTransferId =  dataSource.getLong("billfieldtransfer_id");
		// Loads the transfer entries of this data source, pairing each destination field flag with
		// the source field it is filled from.
		DynamicObjectCollection transferColl = QueryServiceHelper.query(
				"mrp_billfieldtransfer",
				"entryentity.destfieldflag destfieldflag, entryentity.sourcefieldflag sourcefieldflag",
				new QFilter[]{new QFilter("id", "=", billFieldTransferId)});
		// The run log number is read from the mps app cache under a key built from the context id.
		// A blank or missing value adds no log filter, so rows from every log pass.
		String latestCalculateLogNumber = AppCache.get("mps")
				.get(env.getCtxId() + "_runlognumber", String.class);
		if(StringUtils.isNotBlank(latestCalculateLogNumber)) {
			qFilterList.add(new QFilter("caculatelog", "=", latestCalculateLogNumber));
		}
		
		List<String> orgFields = transferColl.stream()
				.filter(x -> StringUtils.equals(x.getString("destfieldflag"), "productorg"))
				.map(x -> x.getString("sourcefieldflag"))
				.collect(Collectors.toList());
		// When no transfer row has productorg as its destination, the list is empty and no org
		// filter is added. When several rows match, only the first source field is used.
		if (CollectionUtils.isNotEmpty(orgFields)) {
			MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);
			qFilterList.add(new QFilter(orgFields.get(0), "=", planSchemeModel.getCreateOrgId()));
		}
		return qFilterList;
	}
	
	@Override
	protected List<String> getFetchDataCustomServices(){
		List<String> services = new ArrayList<String>(10);
		services.add("kd.mmc.mps.calcnode.newcalc.MpsAddBaseUnitCustomeService");
		return services;
	}
}
