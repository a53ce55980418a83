/*
 * Turns the demand summary into unscheduled-order records. It fetches summary and detail demand
 * from the resource model held in env, adds fixed fields, drops rows lacking material or quantity,
 * and hands both data sets to MpsSaveDataModel with the creating org and the context id. It then
 * logs the processed row count, refreshes merge keys on mps_unscheduledorders for this context,
 * and returns an insert and update summary.
 */
package kd.mmc.mps.calcnode.newcalc;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.business.helper.prolineschedule.ManualScheduleHelper;
import kd.mmc.mps.calcnode.model.MpsMatchUnsceduModel;
import kd.mmc.mps.calcnode.model.MpsPlanResourceDataModel;
import kd.mmc.mps.calcnode.model.MpsSaveDataModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 保存未排产原因
 *
 */
public class MpsSaveUnscheduledordersStep implements ICalcStep {

	protected ExecutionEnv env;

	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		this.env = env;
		Long ctxId = env.getCtxId();
		// 排产参数
		MpsPlanSchemeModel mpsPlanSchemeModel = env.getService(MpsPlanSchemeModel.class);
		// 资源数据模型
		MpsPlanResourceDataModel resourceDataModel = env.getService(MpsPlanResourceDataModel.class);
		// 需求汇总数据
		DataSet demandData = resourceDataModel.getDemandData(false);
		demandData = new MpsMatchUnsceduModel().addFixField(demandData);
		// Filtering happens before the copy below is taken, so the match model and the save model
		// work on the same rows.
		demandData = this.removeNoMaAndQtyData(demandData);

		// 未排产原因表
		new MpsMatchUnsceduModel(demandData.copy(), env.getCtxId());
		// 需求明细数据
		DataSet match_demand_unschedu = resourceDataModel.getDemandDetailData();
		// 保存数据操作模型
		MpsSaveDataModel saveDataModel = new MpsSaveDataModel(demandData, match_demand_unschedu,
				mpsPlanSchemeModel.getCreateOrgId(), ctxId);
		// 更新日志信息
		IExecuteLogRecorder logRecorder = env.createLogRecorder();
		// The processed count logged for the step is the save model's data size.
		logRecorder.updateStepLog("entryprocessdata", saveDataModel.getDataSize());
		logRecorder.saveStepLog(false);
		// 更新分组信息
		QFilter paramFilter = new QFilter("ctxid", "=", env.getCtxId());
		// Runs after the save model has been built, so the merge keys are refreshed over the
		// mps_unscheduledorders rows of this context id.
		ManualScheduleHelper.updateMergeKeyByFilter(paramFilter, "mps_unscheduledorders");
		return getLogEntryDeialMsg(saveDataModel).toString();
	}

	/**
	 * 获取原因详情信息
	 * 
	 * @param saveDataModel
	 * @return
	 */
	private Object getLogEntryDeialMsg(MpsSaveDataModel saveDataModel) {
		int updataCount = saveDataModel.getUpdataCount();
		int dataCount = saveDataModel.getDataCount();
		// dataCount fills {0} as the inserted rows and updataCount fills {1} as the updated rows;
		// values 12 and 3 give 插入数据行：12;更新数据行：3。
		return ResManager.loadKDString("插入数据行：{0};更新数据行：{1}。", "MpsSaveUnscheduledordersStep_1",
				"mmc-mps-mservice-calcnode", new Object[] { dataCount, updataCount });
	}

	/**
	 * 移除无物料和需求数量的记录
	 * 
	 * @param demandData
	 * @return
	 */
	private DataSet removeNoMaAndQtyData(DataSet demandData) {
		// Both filters must pass. A row is dropped when its material is 0 or null, or when its
		// order quantity is 0 or null.
		return demandData.filter("materiel != 0 and materiel != null")
				.filter("orderqty != 0 and orderqty != null");
	}
}
