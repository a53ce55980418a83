// Stand-in for the planning runner's execution environment: the run's ctx id, its run log entity,
// the services (models) registered for the run, and a recorder for the current step's log row.
package kd.mpscmm.msplan.mservice.service.mrp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.runner.IExecuteLogRecorder;

public class ExecutionEnv {
    private final long ctxId;
    private final String logEntityNumber;
    private final Map<Class<?>, Object> services = new HashMap<>();
    private int currentStep;

    public ExecutionEnv(long ctxId, String logEntityNumber) {
        this.ctxId = ctxId;
        this.logEntityNumber = logEntityNumber;
    }

    public long getCtxId() {
        return ctxId;
    }

    public String getLogEntityNumber() {
        return logEntityNumber;
    }

    public <T> T getService(Class<T> serviceClass) {
        return serviceClass.cast(services.get(serviceClass));
    }

    public void putService(Class<?> serviceClass, Object service) {
        services.put(serviceClass, service);
    }

    public void setCurrentStep(int stepIdx) {
        this.currentStep = stepIdx;
    }

    /** The run log (id = ctx id) and its row for the current step, created when missing; null without a run log. */
    public DynamicObject[] stepLog() {
        DynamicObject log = logEntityNumber == null ? null : Store.loadOne(logEntityNumber, ctxId);
        if (log == null) {
            return null;
        }
        String seq = String.valueOf(currentStep);
        for (DynamicObject row : log.getDynamicObjectCollection("entryentity")) {
            if (seq.equals(row.getString("entrystepseq"))) {
                return new DynamicObject[]{log, row};
            }
        }
        DynamicObject row = log.getDynamicObjectCollection("entryentity").addNew();
        row.set("entrystepseq", seq);
        return new DynamicObject[]{log, row};
    }

    public IExecuteLogRecorder createLogRecorder() {
        DynamicObject[] logAndRow = stepLog();
        return new IExecuteLogRecorder() {
            @Override
            public void updateStepLog(String fieldKey, Object value) {
                if (logAndRow != null) {
                    logAndRow[1].set(fieldKey, value);
                }
            }

            @Override
            public void saveStepLog(boolean flag) {
                if (logAndRow != null) {
                    SaveServiceHelper.save(new DynamicObject[]{logAndRow[0]});
                }
            }
        };
    }
}
