// Stand-in for the planning runner's step contract: the runner calls doWork of each step in order.
package kd.mpscmm.msplan.mservice.service.mrp.step;

import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

public interface ICalcStep {
    String doWork(ExecutionEnv env, int stepIdx);
}
