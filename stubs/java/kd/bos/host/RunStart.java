// Stand-in for the planning runner (the host program that loads these steps): reads a run file
// (JSON), stores its records, sets its Redis keys and app-cache values, initialises the resource
// models it names, runs the named steps in order with step index 1, 2, ... and prints what each
// returns and the records of the entities it names.
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.batchtask.util.JedisManager;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class RunStart {
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: RunStart <run file>");
            System.exit(2);
        }
        System.exit(run(JSON.parseObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8))) ? 0 : 1);
    }

    /** Runs a run file; false when a step failed. */
    public static boolean run(JSONObject runFile) throws Exception {
        JSONObject records = runFile.getJSONObject("records");
        for (String entity : records == null ? new String[0] : records.keySet().toArray(new String[0])) {
            JSONArray list = records.getJSONArray(entity);
            for (int i = 0; i < list.size(); i++) {
                DynamicObject o = new DynamicObject(Store.type(entity));
                fill(o, list.getJSONObject(i));
                SaveServiceHelper.save(new DynamicObject[]{o});
            }
        }
        JSONObject redis = runFile.getJSONObject("redis");
        if (redis != null && !redis.isEmpty()) {
            JedisManager jedis = new JedisManager(MPSScheduleUtils.getUrl());
            for (Map.Entry<String, Object> e : redis.entrySet()) {
                jedis.get().set(e.getKey(), String.valueOf(e.getValue()));
            }
            jedis.close();
        }
        JSONObject appCache = runFile.getJSONObject("appCache");
        for (String app : appCache == null ? new String[0] : appCache.keySet().toArray(new String[0])) {
            for (Map.Entry<String, Object> e : appCache.getJSONObject(app).entrySet()) {
                AppCache.get(app).put(e.getKey(), e.getValue());
            }
        }
        ExecutionEnv env = new ExecutionEnv(runFile.getLongValue("ctxId"), runFile.getString("logEntity"));
        JSONArray models = runFile.getJSONArray("models");
        for (int i = 0; models != null && i < models.size(); i++) {
            JSONObject m = models.getJSONObject(i);
            Class<?> type = Class.forName(m.getString("class"));
            Object model = m.containsKey("id") ? type.getConstructor(long.class).newInstance(m.getLongValue("id"))
                    : type.getConstructor().newInstance();
            type.getMethod("init", ExecutionEnv.class).invoke(model, env);
        }
        JSONArray steps = runFile.getJSONArray("steps");
        int count = steps == null ? 0 : steps.size();
        for (int i = 1; i <= count; i++) {
            stepRow(env, i, "entrystepname", steps.getString(i - 1).substring(steps.getString(i - 1).lastIndexOf('.') + 1));
        }
        boolean ok = true;
        for (int i = 1; i <= count && ok; i++) {
            env.setCurrentStep(i);
            String result;
            try {
                result = ((ICalcStep) Class.forName(steps.getString(i - 1)).getConstructor().newInstance()).doWork(env, i);
            } catch (RuntimeException e) {
                ok = false;
                result = "FAILED: " + e.getMessage();
            }
            System.out.println("step " + i + " " + steps.getString(i - 1) + ": " + result);
            stepRow(env, i, "entrydetailmsg", result);
        }
        JSONArray print = runFile.getJSONArray("print");
        for (int i = 0; print != null && i < print.size(); i++) {
            MainEntityType type = Store.type(print.getString(i));
            for (DynamicObject o : Store.load(type, Store.ids(type.getName(), null))) {
                System.out.println(type.getName() + " " + Store.describe(o));
            }
        }
        return ok;
    }

    /** Writes a field of step i's row of the run log, when the step has not written it itself. */
    private static void stepRow(ExecutionEnv env, int i, String field, String value) {
        env.setCurrentStep(i);
        DynamicObject[] logAndRow = env.stepLog();
        if (logAndRow != null && (logAndRow[1].getString(field) == null || logAndRow[1].getString(field).isEmpty())) {
            logAndRow[1].set(field, value);
            SaveServiceHelper.save(new DynamicObject[]{logAndRow[0]});
        }
    }

    /** Sets the values of a record from JSON: references by id, entries as arrays of rows. */
    public static void fill(DynamicObject o, JSONObject values) {
        for (String key : values.keySet()) {
            IDataEntityProperty p = o.getDynamicObjectType().getProperty(key);
            if (p == null) {
                throw new IllegalArgumentException("no field " + key + " in " + o.getDynamicObjectType().getName());
            }
            if (p instanceof EntryProp) {
                JSONArray rows = values.getJSONArray(key);
                for (int i = 0; i < rows.size(); i++) {
                    fill(o.getDynamicObjectCollection(key).addNew(), rows.getJSONObject(i));
                }
            } else {
                o.set(key, values.get(key));
            }
        }
    }
}
