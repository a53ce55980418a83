// Stand-in for the planning runner's step log: the current step's row of the run log.
package kd.mpscmm.msplan.mservice.service.mrp.runner;

public interface IExecuteLogRecorder {
    void updateStepLog(String fieldKey, Object value);

    void saveStepLog(boolean flag);
}
