/*
 * Stand-in for the host platform (kd.bos): the operation pipeline, driven by the entity's operations
 * in metadata.json: plug-ins and validators, then the operation's own action in one transaction.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DataStore;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Runs an operation in a fixed order. First come the status check, the plug-ins built by
 * reflection from the metadata's class names, the property and validator events, and the
 * validators, then beforeExecute. A new transaction then wraps beginOperation, the built-in action
 * and endOperation, and afterExecute runs outside it. A failure in the transaction clears the
 * success ids and calls rollbackOperation. Failures elsewhere become an error entry on the result
 * rather than an exception.
 */
public class OperationServiceHelper {
    /** status changes of the status operations: type -> {from, to} */
    private static final Map<String, String[]> STATUS = new HashMap<>();

    static {
        // Only these four types move billstatus, and a bill not in the from-value is refused
        // before any plug-in runs.
        STATUS.put("submit", new String[]{"A", "B"});
        STATUS.put("unsubmit", new String[]{"B", "A"});
        STATUS.put("audit", new String[]{"B", "C"});
        STATUS.put("unaudit", new String[]{"C", "A"});
    }

    /**
     * Runs the operation on the stored bills with these ids (entry row ids for an operation on an entry).
     */
    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        JSONObject operation = operation(entity, operationKey);
        String entryKey = operation.getString("entry");
        if (entryKey == null) {
            return execute(operationKey, entity, operation, BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)), ids, option);
        }
        Set<String> entryIds = new HashSet<>();
        for (Object id : ids) {
            entryIds.add(id.toString());
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject bill : DataStore.all(entity)) {
            if (bill.getDynamicObjectCollection(entryKey).stream().anyMatch(row -> entryIds.contains(String.valueOf(row.getPkValue())))) {
                bills.add(bill);
            }
        }
        return execute(operationKey, entity, operation, bills.toArray(new DynamicObject[bills.size()]), ids, option);
    }

    /**
     * Runs the operation on these bills.
     */
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return execute(operationKey, entity, operation(entity, operationKey), dataEntities, new Object[0], option);
    }

    private static JSONObject operation(String entity, String operationKey) {
        JSONObject operation = EntityMetadataCache.getOperation(entity, operationKey);
        if (operation == null) {
            throw new KDBizException(entity + " has no operation " + operationKey);
        }
        return operation;
    }

    private static OperationResult execute(String operationKey, String entity, JSONObject operation, DynamicObject[] bills,
                                           Object[] entryIds, OperateOption option) {
        OperateOption operateOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        BillEntityType billEntityType = EntityMetadataCache.getBillEntityType(entity);
        Map<String, Object> operateMeta = new HashMap<>();
        operateMeta.put("key", operationKey);

        List<DynamicObject> dataEntities = new ArrayList<>();
        for (DynamicObject bill : bills) {
            if (inStartStatus(operation, bill, entryIds)) {
                dataEntities.add(bill);
            } else {
                addError(result, "status_error", bill.getPkValue(), "单据状态不满足该操作的执行条件。");
            }
        }

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Object className : array(operation, "plugins")) {
            AbstractOperationServicePlugIn plugin = newInstance(className.toString());
            plugin.initialize(billEntityType, operateMeta, operateOption, result);
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onPreparePropertys(prepareArgs);
        }
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.onAddValidators(validatorArgs);
        }
        for (Object className : array(operation, "validators")) {
            validatorArgs.addValidator(newInstance(className.toString()));
        }

        // Any value of ignoreValidation skips every validator, since only its presence is checked.
        if (!operateOption.containsVariable("ignoreValidation")) {
            try {
                dataEntities = validate(operationKey, validatorArgs.getValidators(), dataEntities, operateOption, result);
            } catch (RuntimeException ex) {
                addError(result, "validate_error", null, ex.getMessage());
                return result;
            }
        }
        if (dataEntities.isEmpty()) {
            return result;
        }

        String entryKey = operation.getString("entry");
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, entryKey == null
                ? dataEntities.toArray(new DynamicObject[dataEntities.size()]) : selectedRows(dataEntities, entryKey, entryIds));
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(beforeArgs);
            }
        } catch (RuntimeException ex) {
            addError(result, "operation_error", null, ex.getMessage());
            return result;
        }

        BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, dataEntities.toArray(new DynamicObject[dataEntities.size()]));
        TXHandle tx = TX.requiresNew();
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(beginArgs);
            }
            // Plug-ins may replace the bills in beginArgs, and the action and success ids use that
            // array, not the validated list.
            DynamicObject[] done = beginArgs.getDataEntities();
            act(entity, operation, done, entryKey, entryIds);
            for (DynamicObject bill : done) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, done);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(endArgs);
            }
        } catch (RuntimeException ex) {
            tx.markRollback();
            tx.close();
            // Ids added before the failure are cleared, so a failed run reports no success.
            result.getSuccessPkIds().clear();
            RollbackOperationArgs rollbackArgs = new RollbackOperationArgs(beginArgs.getDataEntities());
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.rollbackOperation(rollbackArgs);
            }
            addError(result, "operation_error", null, ex.getMessage());
            return result;
        }

        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, beginArgs.getDataEntities());
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(afterArgs);
            }
        } catch (RuntimeException ex) {
            // The committed action stands and its success ids remain, and the failure is only
            // recorded.
            addError(result, "operation_error", null, ex.getMessage());
        }
        return result;
    }

    /**
     * Whether the bill is in the operation's starting status: its billstatus for a status operation;
     * for statusconvert, neither the bill nor a selected entry row already holds the value.
     */
    private static boolean inStartStatus(JSONObject operation, DynamicObject bill, Object[] entryIds) {
        String type = operation.getString("type");
        if (STATUS.containsKey(type)) {
            return STATUS.get(type)[0].equals(bill.getString("billstatus"));
        }
        if (!"statusconvert".equals(type)) {
            return true;
        }
        String entryKey = operation.getString("entry");
        DynamicObject[] targets = entryKey == null ? new DynamicObject[]{bill} : selectedRows(Arrays.asList(bill), entryKey, entryIds);
        // Example: with field f and value X, a bill whose selected row already has f = X is
        // refused.
        return Arrays.stream(targets).noneMatch(target -> operation.getString("value").equals(target.getString(operation.getString("field"))));
    }

    /**
     * Runs the validators; a bill with an error leaves the operation, a warning the user has not
     * confirmed (option ignorewarn = true) holds the whole run.
     *
     * @return the bills that passed; none while a warning holds the run
     */
    private static List<DynamicObject> validate(String operationKey, List<AbstractValidator> validators,
                                                List<DynamicObject> bills, OperateOption option, OperationResult result) {
        ValidateContext context = new ValidateContext();
        boolean ignoreWarn = "true".equals(option.getVariableValue("ignorewarn"));
        List<ExtendedDataEntity> datas = new ArrayList<>();
        for (DynamicObject bill : bills) {
            datas.add(new ExtendedDataEntity(bill));
        }
        List<ExtendedDataEntity> failed = new ArrayList<>();
        boolean held = false;
        for (AbstractValidator validator : validators) {
            validator.initialize(context, operationKey, option, datas.toArray(new ExtendedDataEntity[datas.size()]));
            validator.validate();
            for (OperateInfo info : validator.getValidateResult().getAllErrorInfo()) {
                result.getAllErrorOrValidateInfo().add(info);
                // With ignorewarn = true, warnings are still reported but neither drop the bill
                // nor hold the run.
                if (info.getLevel() != ErrorLevel.Warning || !ignoreWarn) {
                    failed.add(validator.getValidateResult().getOwner(info));
                    held = held || info.getLevel() == ErrorLevel.Warning;
                    result.setSuccess(false);
                }
            }
        }
        if (held) {
            return new ArrayList<>();
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (ExtendedDataEntity data : datas) {
            if (!failed.contains(data)) {
                passed.add(data.getDataEntity());
            }
        }
        return passed;
    }

    /**
     * The operation's own action: save persists, the status operations change billstatus, delete
     * removes, statusconvert sets its field on the bills or on their selected entry rows.
     */
    private static void act(String entity, JSONObject operation, DynamicObject[] bills, String entryKey, Object[] entryIds) {
        String type = operation.getString("type");
        if ("delete".equals(type)) {
            for (DynamicObject bill : bills) {
                DataStore.delete(entity, bill.getPkValue());
            }
            return;
        }
        if ("donothing".equals(type)) {
            return;
        }
        if (STATUS.containsKey(type)) {
            for (DynamicObject bill : bills) {
                bill.set("billstatus", STATUS.get(type)[1]);
            }
        } else if ("statusconvert".equals(type)) {
            DynamicObject[] targets = entryKey == null ? bills : selectedRows(Arrays.asList(bills), entryKey, entryIds);
            for (DynamicObject target : targets) {
                target.set(operation.getString("field"), operation.getString("value"));
            }
        }
        // Save, the status types and statusconvert reach this save, as does any other type, whose
        // bills are saved unchanged.
        DataStore.save(bills);
    }

    private static DynamicObject[] selectedRows(List<DynamicObject> bills, String entryKey, Object[] entryIds) {
        List<String> ids = new ArrayList<>();
        for (Object id : entryIds) {
            ids.add(id.toString());
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                if (ids.contains(String.valueOf(row.getPkValue()))) {
                    rows.add(row);
                }
            }
        }
        return rows.toArray(new DynamicObject[rows.size()]);
    }

    private static void addError(OperationResult result, String code, Object pk, String message) {
        OperateErrorInfo errorInfo = new OperateErrorInfo(code, ErrorLevel.Error, pk);
        errorInfo.setMessage(message);
        result.addErrorInfo(errorInfo);
    }

    private static JSONArray array(JSONObject operation, String key) {
        JSONArray array = operation.getJSONArray(key);
        return array == null ? new JSONArray() : array;
    }

    @SuppressWarnings("unchecked")
    private static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("cannot create " + className + ": " + e);
        }
    }
}
