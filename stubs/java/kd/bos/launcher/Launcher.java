/*
 * Stand-in for the host platform (kd.bos): the launcher. It reads a JSON store file, runs an
 * operation registered in an entity's metadata, or the debt-bill selection (f7) and form fill
 * (pick) calls, prints what came of it, and writes the store back.
 */
package kd.bos.launcher;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.gson.JsonParser;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.EntityDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.sar.business.opservice.debt.ReportFundOrgDebtQueryDataService;
import kd.tmc.sar.business.service.debt.IDebtBillService;
import kd.tmc.sar.common.helper.LargeFundQueryHelper;
import kd.tmc.sar.servicehelper.ServiceFactory;

public class Launcher {

    private static final String USAGE = String.join(System.lineSeparator(),
            "usage: STORE ENTITY OPKEY IDS|FILE [name=value ...]",
            "       STORE f7 BILLTYPE REPORTORG ENDDATE",
            "       STORE pick BILLTYPE BILLID REPORTORG STARTDATE ENDDATE");

    public static void main(String[] args) throws IOException {
        System.exit(run(args, System.out));
    }

    /** Runs one call on the store file; 0 when it succeeds, 1 when it fails, 2 for a wrong call. */
    public static int run(String[] args, PrintStream out) throws IOException {
        boolean f7 = args.length == 5 && "f7".equals(args[1]);
        boolean pick = args.length == 7 && "pick".equals(args[1]);
        if (!f7 && !pick && (args.length < 4 || "f7".equals(args[1]) || "pick".equals(args[1]))) {
            out.println(USAGE);
            return 2;
        }
        Path storeFile = Path.of(args[0]);
        DataStore store = DataStore.open(storeFile);
        int code;
        try {
            code = f7 ? f7(args, out) : pick ? pick(args, out) : operate(args, out);
        } catch (KDException e) {
            out.println("failure");
            out.println("message: " + e.getMessage());
            code = 1;
        }
        store.write(storeFile);
        return code;
    }

    private static int operate(String[] args, PrintStream out) throws IOException {
        String entityName = args[1];
        List<DynamicObject> records = new ArrayList<>();
        Path file = Path.of(args[3]);
        if (Files.isRegularFile(file)) {
            Object json = DataStore.fromJson(JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)));
            for (Object record : json instanceof List ? (List<?>) json : List.of(json)) {
                records.add(DataStore.get().fromRecord(entityName, castMap(record)));
            }
        } else {
            for (String id : args[3].split(",")) {
                DynamicObject record = DataStore.get().loadSingle(entityName, Long.parseLong(id.trim()));
                if (record == null) {
                    throw new KDException(entityName + " has no record " + id);
                }
                records.add(record);
            }
        }
        OperateOption option = OperateOption.create();
        for (int i = 4; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], entityName, records.toArray(new DynamicObject[0]), option);
        out.println(result.isSuccess() ? "success" : "failure");
        result.getErrors().forEach(error -> out.println("error: " + error));
        if (result.getMessage() != null) {
            out.println("message: " + result.getMessage());
        }
        out.println("records: " + result.getSuccessPkIds().stream().map(String::valueOf).collect(Collectors.joining(",")));
        return result.isSuccess() ? 0 : 1;
    }

    /** Lists the bills of a type that the bill type's selection filters let through. */
    private static int f7(String[] args, PrintStream out) {
        String billType = args[2];
        DynamicObject reportOrg = reportOrg(args[3]);
        DynamicObject paramSet = LargeFundQueryHelper.getLargeParamSet();
        Set<String> unitTexts = paramSet.getDynamicObjectCollection("otherunitsetentity").stream()
                .map(row -> row.getString("unittext")).collect(Collectors.toSet());
        List<QFilter> filters = new ArrayList<>();
        service(billType).billF7Evt(reportOrg, date(args[4]), ReportFundOrgDebtQueryDataService.collectOrg(reportOrg), new HashSet<>(),
                LargeFundQueryHelper.getDebtAmtByOrg(reportOrg), paramSet.getBoolean("offinternalloan"), unitTexts, filters);
        for (DynamicObject bill : QueryServiceHelper.query(billType, "id, billno", filters.toArray(new QFilter[0]))) {
            out.println(bill.getLong("id") + " " + bill.getString("billno"));
        }
        return 0;
    }

    /** Fills a new debt detail form from one bill and prints the form's values. */
    private static int pick(String[] args, PrintStream out) {
        String billType = args[2];
        DynamicObject bill = DataStore.get().loadSingle(billType, Long.parseLong(args[3]));
        if (bill == null) {
            throw new KDException(billType + " has no record " + args[3]);
        }
        DynamicObject detail = DataStore.get().newObject("sar_debtdetail");
        detail.set("fundorg", reportOrg(args[4]));
        detail.set("reportperiod_startdate", date(args[5]));
        detail.set("reportperiod_enddate", date(args[6]));
        detail.getDynamicObjectCollection("src_entryentity").addNew();
        service(billType).billCloseCallBack(billType, bill, new EntityDataModel(detail));
        print(detail, "", out);
        print(detail.getDynamicObjectCollection("src_entryentity").get(0), "src_entryentity[0].", out);
        return 0;
    }

    private static void print(DynamicObject object, String prefix, PrintStream out) {
        for (Map.Entry<String, String> field : object.getDataEntityType().getFields().entrySet()) {
            if (object.isSet(field.getKey())) {
                Object value = object.getRaw(field.getKey());
                if (value != null && DynamicObjectType.isReference(field.getValue())) {
                    value = DynamicObjectType.refId(value);
                } else if (value != null) {
                    value = DynamicObjectType.convert(field.getValue(), value);
                }
                String text = value instanceof Date ? DataStore.formatDate((Date) value)
                        : value == null ? "" : DynamicObjectType.text(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros() : value);
                out.println(prefix + field.getKey() + "=" + text);
            }
        }
    }

    private static DynamicObject reportOrg(String id) {
        DynamicObject reportOrg = DataStore.get().loadSingle("mon_reportfundorg", Long.parseLong(id));
        if (reportOrg == null) {
            throw new KDException("mon_reportfundorg has no record " + id);
        }
        return reportOrg;
    }

    private static IDebtBillService service(String billType) {
        IDebtBillService service = (IDebtBillService) ServiceFactory.getService(billType);
        if (service == null) {
            throw new KDException("no debt bill service for " + billType);
        }
        return service;
    }

    private static Date date(String text) {
        return DynamicObjectType.date(text);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> castMap(Object record) {
        return (Map<String, Object>) record;
    }
}
