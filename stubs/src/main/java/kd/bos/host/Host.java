// Part of the platform stand-in: the host's start: loads data into the database, runs an entity operation as a list page does,
// calls a service by name, shows an app's home menu, and opens forms (FormHost). Scripts of steps call these
// (see the README).
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.portal.plugin.BizAppHomePlugin;

public final class Host {
    private Host() {
    }

    /** Empties the database. */
    public static void reset() {
        Store.reset();
    }

    /** Loads data (JSON text, a path, or a resource on the class path): {"entity": [record, ...], ...}. */
    public static void load(String file) {
        String text = file;
        try {
            Path path = Paths.get(file.startsWith("{") ? "." : file);
            if (file.startsWith("{")) {
                text = file;
            } else if (Files.exists(path)) {
                text = Files.readString(path);
            } else {
                try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(file)) {
                    if (in == null) {
                        throw new IllegalArgumentException("No data file " + file);
                    }
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        JSONObject data = JSON.parseObject(text);
        for (String entity : data.keySet()) {
            JSONArray records = data.getJSONArray(entity);
            for (int i = 0; i < records.size(); i++) {
                DynamicObject obj = new DynamicObject(Store.get().requireEntity(entity));
                fill(obj, records.getJSONObject(i));
                Store.get().save(obj);
            }
        }
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (obj.getDynamicObjectType().getProperty(e.getKey()) instanceof EntryProp) {
                JSONArray rows = (JSONArray) e.getValue();
                for (int i = 0; i < rows.size(); i++) {
                    fill(obj.getDynamicObjectCollection(e.getKey()).addNew(), rows.getJSONObject(i));
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * Runs an operation of an entity on records, as a list page does: loads them, runs the validators the
     * entity's metadata lists for the operation, and only when none refused, sets the operation's values
     * ("set") and saves, or deletes for a delete operation, then calls the operation's plug-ins.
     */
    public static OperationResult operate(String entity, String operationKey, Object... ids) {
        MainEntityType type = Store.get().requireEntity(entity);
        JSONObject operation = operation(type.getSource(), operationKey);
        if (operation == null) {
            throw new IllegalArgumentException("No operation " + operationKey + " on " + type.getName());
        }
        List<DynamicObject> records = Store.get().load(type, Arrays.asList(ids));
        OperationResult result = new OperationResult();
        result.getMessages().addAll(validate(operation, type, operationKey, records));
        if (!result.isSuccess()) {
            return result;
        }
        if ("delete".equals(operation.getString("type"))) {
            Store.get().deleteRows(type, new ArrayList<>(Arrays.asList(ids)));
            return result;
        }
        save(operation, operationKey, records, result.getMessages());
        return result;
    }

    /** The operation of that key in an entity's (or form's) metadata, or null where none is listed. */
    public static JSONObject operation(JSONObject metadata, String operationKey) {
        JSONArray operations = metadata.getJSONArray("operations");
        for (int i = 0; operations != null && i < operations.size(); i++) {
            if (operationKey.equals(operations.getJSONObject(i).getString("key"))) {
                return operations.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs the validators the operation lists ("validators") on the records; gives their messages. */
    public static List<String> validate(JSONObject operation, MainEntityType type, String operationKey, List<DynamicObject> records) {
        ExtendedDataEntity[] extended = new ExtendedDataEntity[records.size()];
        String billNoKey = type.getSource().getString("billno");
        for (int i = 0; i < extended.length; i++) {
            extended[i] = new ExtendedDataEntity(records.get(i), billNoKey);
        }
        List<String> messages = new ArrayList<>();
        JSONArray validators = operation.getJSONArray("validators");
        for (int i = 0; validators != null && i < validators.size(); i++) {
            AbstractValidator validator = (AbstractValidator) newInstance(validators.getString(i));
            validator.initialize(extended, type.getName(), operationKey);
            validator.validate();
            for (String[] error : validator.getErrors()) {
                messages.add(error[1]);
            }
        }
        return messages;
    }

    /**
     * Sets the operation's values ("set") on the records and saves them, then calls the operation's plug-ins
     * ("plugins"); a refusal they throw is a message.
     */
    public static void save(JSONObject operation, String operationKey, List<DynamicObject> records, List<String> messages) {
        JSONObject set = operation.getJSONObject("set");
        for (DynamicObject record : records) {
            for (String key : set == null ? new ArrayList<String>() : set.keySet()) {
                record.set(key, set.get(key));
            }
            Store.get().save(record);
        }
        JSONArray plugins = operation.getJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.size(); i++) {
            try {
                ((AbstractOperationServicePlugIn) newInstance(plugins.getString(i)))
                    .afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, records.toArray(new DynamicObject[0])));
            } catch (KDBizException e) {
                messages.add(e.getMessage());
            }
        }
    }

    public static Object newInstance(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens a form by its number, as the user does (a new record). */
    public static FormHost openForm(String formId) {
        kd.bos.form.FormShowParameter parameter = new kd.bos.form.FormShowParameter();
        parameter.setFormId(formId);
        return openForm(parameter);
    }

    /** Opens a form as an opener does: custom params, a CloseCallBack to the opener's plug-in, a pk to load. */
    public static FormHost openForm(kd.bos.form.FormShowParameter parameter) {
        return new FormHost(kd.bos.mvc.form.FormView.open(parameter, null));
    }

    /** Calls a service of an app by name, as another app does (DispatchServiceHelper, services listed in kdservices.properties). */
    public static Object callService(String cloud, String app, String service, String method, Object... args) {
        return kd.bos.servicehelper.DispatchServiceHelper.invokeBizService(cloud, app, service, method, args);
    }

    /** The home menu of an app, as the app's home-page plug-in gives it. */
    public static JSONArray appMenu(String appId, String pluginClass) {
        BizAppHomePlugin plugin = (BizAppHomePlugin) newInstance(pluginClass);
        plugin.setAppId(appId);
        return plugin.getMenuArray();
    }
}
