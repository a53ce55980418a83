/*
 * First step of the line split: builds the line rule model with the daily calendars of the plan
 * scheme's window, then the unscheduled-order model, which reads the rule model from the
 * environment to charge the capacity already taken. Both register themselves for MpsBranceLineStep.
 */
package kd.mmc.mps.calcnode.newcalc;

import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mps.calcnode.model.MpsProLineRuleModel;
import kd.mmc.mps.calcnode.model.MpsUnscheduModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MpsBranceLineModelStep implements ICalcStep {

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        MpsProLineRuleModel proLineRuleModel = new MpsProLineRuleModel(env);
        proLineRuleModel.setMpsWorkingCalendarModel(env.getService(MpsPlanSchemeModel.class));
        MpsUnscheduModel unscheduModel = new MpsUnscheduModel(env);
        return ResManager.loadKDString("产线规则：{0};未排计划单：{1}。", "MpsBranceLineModelStep_0", "mmc-mps-mservice-calcnode",
                new Object[]{proLineRuleModel.getProLineRuleSize(), unscheduModel.getUnscheduDataSize()});
    }
}
