/*
 * Fetches one type of resource data (demand, supply, ...) of the plan scheme. For each data source
 * of the type it queries the source entity, naming each selected source field by the field it
 * fills (the data source's field transfer), under the subclass's filters; the custom services the
 * subclass names then work on the rows. The rows are cached and the cache id, the fetch time and
 * the row count are kept under MpsPlanCacheKeys for this ctx id, where MpsPlanResourceDataModel
 * finds them. The step returns the number of rows fetched.
 */
package kd.mmc.mps.calcnode.newcalc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.plan.MpsPlanCacheManager;
import kd.mmc.mps.common.util.MpsPlanDataSetUtils;
import kd.mmc.mps.mservice.plan.MpsPlanCacheKeys;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public abstract class AbstractGetResourceDataStep implements ICalcStep {

	/** A service named by getFetchDataCustomServices: works on the fetched rows of one data source. */
	public interface FetchDataCustomService {
		DataSet process(DataSet data, Map<String, Object> params);
	}

	protected ExecutionEnv env;

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		this.env = env;
		MpsPlanSchemeModel planSchemeModel = env.getService(MpsPlanSchemeModel.class);
		String resourceType = getResouceType();
		int total = 0;
		for (DynamicObject dataSource : getDataSources(planSchemeModel)) {
			Long dataSourceId = (Long) dataSource.getPkValue();
			Map<String, Object> params = new HashMap<>(8);
			params.put("ctxId", env.getCtxId());
			params.put("modelId", getModelId(planSchemeModel));
			params.put("dataSourceId", dataSourceId);
			params.put("resourceType", resourceType);
			addCustomParams(params, dataSource);
			List<QFilter> filters = getCustomFilters(params, dataSource);
			DataSet data = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), dataSource.getString("sourceentity"),
					MpsPlanDataSetUtils.getTransferSelectFields(dataSource), filters.toArray(new QFilter[0]), null);
			for (String serviceName : getFetchDataCustomServices()) {
				data = newCustomService(serviceName).process(data, params);
			}
			int count = 0;
			for (Row row : data.copy()) {
				count++;
			}
			CachedDataSet cache = data.cache(new CacheHint());
			String cacheKey = MpsPlanCacheKeys.resourceDataCacheKey(env.getCtxId(), dataSourceId, resourceType);
			// 同一运算再次取数时替换上次的缓存
			Algo.removeCacheDataSet(MpsPlanCacheManager.get(cacheKey));
			MpsPlanCacheManager.put(cacheKey, cache.getCacheId());
			MpsPlanCacheManager.put(MpsPlanCacheKeys.resourceDataTimeCacheKey(env.getCtxId(), dataSourceId, resourceType),
					String.valueOf(System.currentTimeMillis()));
			MpsPlanCacheManager.put(MpsPlanCacheKeys.resourceDataCountCacheKey(env.getCtxId(), dataSourceId, resourceType),
					String.valueOf(count));
			total += count;
		}
		return ResManager.loadKDString("获取数据行：{0}。", "AbstractGetResourceDataStep_0", "mmc-mps-mservice-calcnode",
				new Object[]{total});
	}

	private FetchDataCustomService newCustomService(String className) {
		try {
			return (FetchDataCustomService) Class.forName(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			throw new IllegalStateException(ResManager.loadKDString("自定义服务无法创建：{0}。", "AbstractGetResourceDataStep_1",
					"mmc-mps-mservice-calcnode", new Object[]{className}), e);
		}
	}

	protected abstract String getResouceType();

	protected abstract long getModelId(MpsPlanSchemeModel planSchemeModel);

	protected abstract List<DynamicObject> getDataSources(MpsPlanSchemeModel planSchemeModel);

	protected void addCustomParams(Map<String, Object> params, DynamicObject dataSource) {
	}

	protected List<QFilter> getCustomFilters(Map<String, Object> params, DynamicObject dataSource) {
		return new ArrayList<>();
	}

	protected List<String> getFetchDataCustomServices() {
		return new ArrayList<>();
	}
}
