/*
 * Base class for planning resource models: init(env) stores the environment, runs the subclass
 * init, and then registers the instance in env under its runtime class, so a subclass init can
 * already read env.
 */
package kd.mmc.mps.calcnode.model;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * 排产资源模型基类，初始化后将自身注册到执行环境
 **/
public abstract class MpsPlanAbstractResourceModel implements MpsPlanResourceModel {

	protected ExecutionEnv env;

	@Override
	public void init(ExecutionEnv env) {
		this.env = env;
		this.init();
		this.env.putService(this.getClass(), this);
	}
	
	public abstract void init();
	
}
