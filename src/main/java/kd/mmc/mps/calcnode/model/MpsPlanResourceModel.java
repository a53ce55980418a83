/*
 * Contract for planning resource models: each one is initialised with the execution environment it
 * will work in.
 */
package kd.mmc.mps.calcnode.model;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 *
 * 排产各类资源模型对象，作为设置和读取内部资源接口提供者
 *
 */
public interface MpsPlanResourceModel {
	
	public void init(ExecutionEnv env);
	
}
