/*
 * Gives planning steps their resource data by turning cache ids held in MpsPlanCacheManager into
 * DataSets. Cache keys are built from the environment's context id, and for demand, supply and
 * consumption data also from each data source id and the resource type. The data sources come from
 * the MpsPlanSchemeModel registered in the same environment, so init(env) must have run first. The
 * autoClose flag is passed on to toDataSet, and releaseResourceData removes the cached data sets
 * of a type along with their key entries.
 */
package kd.mmc.mps.calcnode.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mps.calcnode.newcalc.MpsPlanSchemeModel;
import kd.mmc.mps.common.consts.MpsPlanResourceType;
import kd.mmc.mps.common.plan.MpsPlanCacheManager;
import kd.mmc.mps.mservice.plan.MpsPlanCacheKeys;

/**
 * 
 * 排产器数据提供类，主要用于各类排产因子获取所需数据
 *
 */
public class MpsPlanResourceDataModel extends MpsPlanAbstractResourceModel {

	/**
	 * Nothing to prepare here; storing env and registering the service are done by the base class
	 * init(env).
	 */
	@Override
	public void init() {
	}

	/**
	 * 获取策略中所有需求资源数据
	 * @param autoClose true:自动清除缓存数据；false:数据取出后需要手工清除缓存数据
	 * @return 需求数据集
	 */
	public DataSet getDemandData(boolean autoClose){
		return this.getResourceData(MpsPlanResourceType.DEMAND.name(),autoClose);
	}
	/**
	 * 获取需求明细数据
	 * @return 需求明细数据
	 */
	public DataSet getDemandDetailData() {
		// Reads the joined demand and unscheduled data that MpsMatchUnsceduModel cached under the
		// same detail-demand key.
		return this.getDataFromCache(MpsPlanCacheKeys.detailDemandDataCacheKey(env.getCtxId()),true);
	}
	/**
	 * 获取待排生产订单
	 * @return 待排生产订单数据
	 */
	public DataSet getUnscheduData() {
		// Passes false, unlike the detail data, so this cache stays after reading and has to be
		// cleared by hand.
		return this.getDataFromCache(MpsPlanCacheKeys.unscheduDataChacheKey(env.getCtxId()),false);
	}
	/**
	 * 获取公共消耗
	 * @return 公共消耗数据
	 */
	public CachedDataSet getCommonConsumptionData() {
		String cacheId = MpsPlanCacheManager.get(MpsPlanCacheKeys.commonConsumptionDataCacheKey(env.getCtxId()));
		// Returns the cached set itself, or null when no cache id is stored for this context.
		return StringUtils.isEmpty(cacheId)?null:Algo.getCacheDataSet(cacheId);
	}
	/**
	 * 获取供应明细数据
	 * @return 供应明细资源数据
	 */
	public DataSet getSupplyDetailData() {
		return this.getResourceData(MpsPlanResourceType.SUPPLY.name(),true);
	}

	/**
	 * 获取资源消耗数据
	 * @param autoClose true:自动清除缓存数据；false:数据取出后需要手工清除缓存数据
	 * @return 所有消耗明细资源数据
	 */
	public DataSet getResourceConsumptionData(boolean autoClose) {
		return this.getResourceData(MpsPlanResourceType.CONSUMPTION.name(),autoClose);
	}
	/**
	 * 清空缓存资源数据
	 * @param resourceType 资源类型
	 */
	public void releaseResourceData(String resourceType) {
		List<DynamicObject> dataSources = getDataSources(resourceType);
		for(DynamicObject dataSource:dataSources) {
			// The primary key is cast to Long, so data sources must have long keys.
			Long dataSourceId = (Long)dataSource.getPkValue();
			String cacheId = MpsPlanCacheManager.get(MpsPlanCacheKeys.resourceDataCacheKey(env.getCtxId(),dataSourceId,resourceType));
			// Drops the cached data set first, then the id, time and count entries for the same
			// context, source and type.
			Algo.removeCacheDataSet(cacheId);
			MpsPlanCacheManager.remove(MpsPlanCacheKeys.resourceDataCacheKey(env.getCtxId(),dataSourceId,resourceType));
			MpsPlanCacheManager.remove(MpsPlanCacheKeys.resourceDataTimeCacheKey(env.getCtxId(),dataSourceId,resourceType));
			MpsPlanCacheManager.remove(MpsPlanCacheKeys.resourceDataCountCacheKey(env.getCtxId(),dataSourceId,resourceType));
		}

	}
	/**
	 * 获取指定资源数据
	 * @param resourceType 资源类型：DEMAND、SUPPLY......
	 * @param dataSources 资源数据源
	 * @param autoClose true:自动清除缓存数据；false:数据取出后需要手工清除缓存数据
	 * @return 指定类型的资源数据
	 */
	public DataSet getResourceData(String resourceType,List<DynamicObject> dataSources,boolean autoClose) {
		DataSet dataSet = null;
		// One Algo, named after this class, converts the cached set of every source.
		Algo algo = Algo.create(this.getClass().getSimpleName());
		for(DynamicObject dataSource:dataSources) {
			String cacheId = MpsPlanCacheManager.get(MpsPlanCacheKeys.resourceDataCacheKey(env.getCtxId(),(Long)dataSource.getPkValue(),resourceType));
			CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
			// The first source starts the result and each later one is unioned onto it; with no
			// data sources the method returns null.
			if(dataSet == null) {
				dataSet = cachedDataSet.toDataSet(algo,autoClose);
			}else {
				dataSet = dataSet.union(cachedDataSet.toDataSet(algo,autoClose));
			}
		}
		return dataSet;
	}

	private DataSet getResourceData(String resourceType, boolean autoClose) {
		return this.getResourceData(resourceType,getDataSources(resourceType),autoClose);
	}

	/**
	 * 使用指定方式，获取对应资源类型所对应的资源数据源
	 * @param resourceType  DEMAND:需求；SUPPLY:供应；CONSUMPTION：除去共同消耗之外的所有消耗明细数据
	 * @return 资源数据源
	 */
	private List<DynamicObject> getDataSources(String resourceType) {
		// The MpsPlanSchemeModel service must already be registered in env.
		MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);
		List<DynamicObject> dataSources = new ArrayList<DynamicObject>(16);
		// DEMAND takes all demand data sources configured in the plan scheme.
		if(resourceType.equals(MpsPlanResourceType.DEMAND.name())) {
			dataSources = planSchemeModel.getDemandDataSources();//得到计划策略中所有需求数据源
		}else if(resourceType.equals(MpsPlanResourceType.CONSUMPTION.name())) {
			
		}
		return dataSources;
	}
	private DataSet getDataFromCache(String cacheKey,boolean autoClose) {
		String cacheId = MpsPlanCacheManager.get(cacheKey);
		CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
		// Each call creates a new Algo named after this class to convert the cached set.
		return cachedDataSet.toDataSet(Algo.create(this.getClass().getSimpleName()),autoClose);
	}

}
