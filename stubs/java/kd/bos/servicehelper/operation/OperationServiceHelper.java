// Stand-in for the host platform's operation service: the "save" operation on the record store,
// with errors reported in the result instead of thrown.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] objects, OperateOption option) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objects) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{o});
            } catch (RuntimeException e) {
                result.addError(e.getMessage());
            }
        }
        return result;
    }
}
