/*
 * Host platform stand-in (kd.bos): the operation engine. It reads the module's operations.properties
 * (entity.operation=class,class; each a plug-in or a validator) and runs an operation's events in the
 * host's order: plug-in fields, onPreparePropertys, onAddValidators, the validators (unless option
 * ignoreValidation is true), beforeExecuteOperationTransaction, then in one transaction
 * beginOperationTransaction, the built-in action of the key and endOperationTransaction, then
 * afterExecuteOperationTransaction. An exception in the transaction rolls the store and the database
 * back and fails the result with its message.
 */
package kd.bos.servicehelper.operation;

import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    /**
     * Runs the operation on the bills with these keys, or on the given bills, or on the given entry
     * rows (the before-event sees the rows, every later step their bills).
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] objs,
        OperateOption option) {
        OperationResult result = new OperationResult();
        try {
            return run(operationKey, entityNumber, objs, option, result);
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            LOG.info(operationKey + " " + entityNumber + " failed: " + e.getMessage());
            return result;
        }
    }

    private static OperationResult run(String operationKey, String entityNumber, Object[] objs,
        OperateOption option, OperationResult result) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        DynamicObjectType type = new DynamicObjectType(entityNumber);
        DynamicObject[] given = objs instanceof DynamicObject[] ? (DynamicObject[]) objs
            : BusinessDataServiceHelper.load(objs, type);
        DynamicObject[] bills = billsOf(given, entityNumber);

        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (Object bound : bound(entityNumber, operationKey)) {
            if (bound instanceof AbstractOperationServicePlugIn) {
                AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) bound;
                plugIn.initialize(type, operationKey, opOption, result);
                plugIns.add(plugIn);
            } else {
                validatorArgs.addValidator((AbstractValidator) bound);
            }
        }
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));

        if (!"true".equalsIgnoreCase(opOption.getVariableValue("ignoreValidation"))) {
            bills = validate(validatorArgs.getValidators(), entityNumber, operationKey, opOption, bills, result);
        }
        if (bills.length == 0) {
            return finish(operationKey, entityNumber, result);
        }

        List<DynamicObject> passed = List.of(bills);
        DynamicObject[] rows = Arrays.stream(given).filter(obj -> passed.contains(billOf(obj, entityNumber)))
            .toArray(DynamicObject[]::new);
        BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, rows);
        plugIns.forEach(plugIn -> plugIn.beforeExecuteOperationTransaction(beforeArgs));
        bills = billsOf(beforeArgs.getDataEntities(), entityNumber);

        Object snapshot = DataStore.snapshot();
        Savepoint savepoint = DB.setSavepoint();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.beginOperationTransaction(beginArgs);
            }
            bills = beginArgs.getDataEntities();
            act(operationKey, entityNumber, bills, rows);
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, bills);
            for (AbstractOperationServicePlugIn plugIn : plugIns) {
                plugIn.endOperationTransaction(endArgs);
            }
        } catch (RuntimeException e) {
            DataStore.restore(snapshot);
            DB.rollback(savepoint);
            RollbackOperationArgs rollbackArgs = new RollbackOperationArgs(operationKey, bills);
            plugIns.forEach(plugIn -> plugIn.rollbackOperation(rollbackArgs));
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            LOG.info(operationKey + " " + entityNumber + " rolled back: " + e.getMessage());
            return result;
        }
        // The keys are listed before the after-event, which may take keys out of the list.
        Arrays.stream(bills).forEach(bill -> result.getSuccessPkIds().add(bill.getPkValue()));
        AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, bills);
        plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
        return finish(operationKey, entityNumber, result);
    }

    /** The bills themselves, or the bills the given entry rows belong to. */
    private static DynamicObject[] billsOf(DynamicObject[] objs, String entityNumber) {
        return Arrays.stream(objs).map(obj -> billOf(obj, entityNumber)).distinct().toArray(DynamicObject[]::new);
    }

    private static DynamicObject billOf(DynamicObject obj, String entityNumber) {
        DynamicObject bill = obj;
        while (!bill.getDynamicObjectType().getName().equals(entityNumber) && bill.getParent() instanceof DynamicObject) {
            bill = (DynamicObject) bill.getParent();
        }
        return bill;
    }

    private static DynamicObject[] validate(List<AbstractValidator> validators, String entityNumber,
        String operationKey, OperateOption option, DynamicObject[] bills, OperationResult result) {
        ValidateContext context = new ValidateContext(result.getValidateResult());
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator validator : validators) {
            List<ExtendedDataEntity> datas = new ArrayList<>();
            for (int i = 0; i < bills.length; i++) {
                if (!failed.contains(i)) {
                    datas.add(new ExtendedDataEntity(bills[i], i));
                }
            }
            validator.initialize(entityNumber, operationKey, option, datas.toArray(new ExtendedDataEntity[0]),
                context);
            validator.validate();
            for (IOperateInfo info : validator.getValidateResult().getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(((OperateErrorInfo) info).getDataEntityIndex());
                }
            }
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!failed.contains(i)) {
                passed.add(bills[i]);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /**
     * The host's own action of a standard key; any other key stores the bills. Entry close and reopen
     * set the close status of the given entry rows of the bills: closed "B", open "A".
     */
    private static void act(String operationKey, String entityNumber, DynamicObject[] bills, DynamicObject[] rows) {
        String status = switch (operationKey) {
            case "submit" -> "B";
            case "unsubmit", "unaudit" -> "A";
            case "audit" -> "C";
            default -> null;
        };
        String entryCloseStatus = switch (operationKey) {
            case "entryclose" -> "B";
            case "entryunclose" -> "A";
            default -> null;
        };
        List<DynamicObject> acted = List.of(bills);
        for (DynamicObject row : entryCloseStatus == null ? new DynamicObject[0] : rows) {
            if (row != billOf(row, entityNumber) && acted.contains(billOf(row, entityNumber))) {
                row.set("entryclosestatus", entryCloseStatus);
            }
        }
        for (DynamicObject bill : bills) {
            if ("delete".equals(operationKey)) {
                DataStore.delete(entityNumber, bill.getPkValue());
                continue;
            }
            if (status != null) {
                bill.set("billstatus", status);
            }
            DataStore.save(bill);
        }
    }

    private static OperationResult finish(String operationKey, String entityNumber, OperationResult result) {
        boolean failed = result.getAllErrorOrValidateInfo().stream()
            .anyMatch(info -> info.getLevel() != ErrorLevel.Warning);
        result.setSuccess(result.isSuccess() && !failed);
        LOG.info(operationKey + " " + entityNumber + " success=" + result.isSuccess() + " keys="
            + result.getSuccessPkIds() + " messages=" + result.getAllErrorOrValidateInfo().size());
        return result;
    }

    /** New instances of the classes operations.properties binds to the entity's operation. */
    private static List<Object> bound(String entityNumber, String operationKey) {
        List<Object> bound = new ArrayList<>();
        String classes = MetadataServiceHelper.getModuleMetadata().getProperty(entityNumber + "." + operationKey, "");
        for (String className : classes.split(",")) {
            if (className.isBlank()) {
                continue;
            }
            try {
                bound.add(Class.forName(className.trim()).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(className, e);
            }
        }
        return bound;
    }
}
