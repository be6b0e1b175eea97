/*
 * Resolves the audit configuration that applies to one bill and creates or refreshes the matching
 * fgptas_billaudit record from it. getOrCreateUpdateBillAudit is the entry point. It stores the
 * found configuration in auditConfig, which the builder methods below then read, so they only work
 * after that call. A new record gets its number, statuses, audit elements and risk items from the
 * configuration. An existing record is refilled only when its stored configtime is older than the
 * configuration's modifytime. The result is saved in its own transaction through saveRequiresNew.
 */
package kd.fi.fgptas.business.audit;

import java.util.Comparator;
import java.util.Date;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fgptas.business.audit.helper.AuditConfigSearcher;

import org.apache.commons.lang3.StringUtils;

public class AuditConfig {
    /**
     * Set by each getOrCreateUpdateBillAudit call and read by the builder methods below; it is
     * null before that call or when no configuration matches.
     */
    private DynamicObject auditConfig;
    private final String entityNumber;

    private static final Log log = LogFactory.getLog(AuditConfig.class);

    public AuditConfig(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public DynamicObject getConfigDyo() {
        return auditConfig;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    /**
     * Returns the saved audit record, or null in three cases: no configuration matches, building
     * yields nothing, or the query, build or save throws. A failure to load the bill is only
     * logged, which leaves dataEntity null when it is passed to the searcher.
     */
    public DynamicObject getOrCreateUpdateBillAudit(Object billPK) {
        DynamicObject dataEntity = null;
        try {
            dataEntity = BusinessDataServiceHelper.loadSingle(billPK, entityNumber);
        } catch (Exception e) {
            //无效源单据场景
            log.error(e);
        }
        AuditConfigSearcher searcher = new AuditConfigSearcher();
        auditConfig = searcher.search(dataEntity);
        if (auditConfig == null) {
            log.warn(String.format("单据%s_%s 找不到审核方案。", entityNumber, billPK));
            return null;
        }
        Object configPK = auditConfig.getPkValue();
        // The lookup keys on entity, bill and configuration together, so a record tied to another
        // configuration for the same bill is not matched here and a new one is built.
        QFilter[] qFilters = new QFilter[]{
                new QFilter("entityobject", "=", entityNumber),
                new QFilter("entityid", "=", billPK),
                new QFilter("configid", "=", configPK)
        };
        try {
            DynamicObject queryObj = QueryServiceHelper.queryOne("fgptas_billaudit", "id,runtimestatus", qFilters);
            DynamicObject billAuditDyo ;
            if (queryObj == null) {
                log.info(String.format("单据%s_%s尝试预创建附件审核", entityNumber, billPK));
                billAuditDyo = createBillAudit(dataEntity);
            } else {
                log.info(String.format("附件审核已经创建，单据%s_%s", entityNumber, billPK));
                billAuditDyo = updateBillAudit(queryObj.getLong("id"));
            }
            if (billAuditDyo == null) {
                return null;
            }
            log.info(String.format("单据%s_%s附件审核预创建流程结束，继续进行附件审核流程", entityNumber, billPK));
            // Saving in a separate transaction commits the record independently of the caller's
            // transaction; the first element of the returned array is the saved record.
            return saveRequiresNew(new DynamicObject[]{billAuditDyo})[0];
        } catch (Exception e) {
            log.error(String.format("单据%s_%s预创建附件审核发生系统异常", entityNumber, billPK), e);
            return null;
        }
    }

    /**
     * Reloads the full record, points it at the current configuration and re-derives elements only
     * when the record is stale. A null configtime, or a configtime of 09:00 against a
     * configuration modified at 10:00, triggers a refill. Equal times or a missing modifytime
     * leave the elements as they are.
     */
    private DynamicObject updateBillAudit(Object billAuditPK) {
        DynamicObject inDB = BusinessDataServiceHelper.loadSingle(billAuditPK, "fgptas_billaudit");
        inDB.set("configid", auditConfig.getPkValue());
        Date modifytime = auditConfig.getDate("modifytime");
        Date configtime = inDB.getDate("configtime");
        if (configtime == null || (modifytime != null && configtime.compareTo(modifytime) < 0)) {
            fullFill(inDB);
        }
        return inDB;
    }

    /**
     * Starts the record in billstatus C with NEW run and OCR statuses; createElement may then
     * switch the run status to the configuration-error status when no text element exists.
     */
    private DynamicObject createBillAudit(DynamicObject dataEntity) {
        Object billPK = dataEntity.getPkValue();
        //单据肯定是没有附件审核，才会到这里。
        DynamicObject audit = BusinessDataServiceHelper.newDynamicObject("fgptas_billaudit");
        audit.set("billstatus", "C");
        audit.set("entityid", billPK);
        audit.set("entityobject", entityNumber);
        audit.set("configid", auditConfig.getPkValue());
        String number;
        // The bill number is copied from the field that the configuration names in billnokey; if
        // reading it throws, a number is drawn from the code rule of fgptas_billaudit instead.
        try {
            String billNoKey = auditConfig.getString("billnokey");
            number = dataEntity.getString(billNoKey);
        } catch (Exception e) {
            number = CodeRuleServiceHelper.getNumber("fgptas_billaudit", audit, null);
        }
        audit.set("billno", number);
        audit.set("runtimestatus", FGPTASAuditStatus.NEW.getKey());
        audit.set("ocr_status", OcrStatus.NEW.getKey());
        fullFill(audit);
        createRiskItem(audit);
        return audit;
    }

    /**
     * configtime records which configuration version the elements came from, and updateBillAudit
     * compares against it later; without a modifytime the current time is stored.
     */
    private void fullFill(DynamicObject audit) {
        Date modifyTime = auditConfig.getDate("modifytime");
        audit.set("configtime", modifyTime == null ? new Date() : modifyTime);
        createElement(auditConfig, audit);
    }

    /**
     * Type 1 rows are concatenated with no separator into the element text, and type 2 rows become
     * OCR phrases joined by semicolons. Rows with a blank file type or any other type are skipped.
     */
    private void createElement(DynamicObject auditConfig, DynamicObject audit) {
        StringJoiner elementJoin = new StringJoiner("");
        StringJoiner ocrElementJoin = new StringJoiner(";");
        DynamicObjectCollection elements = auditConfig.getDynamicObjectCollection("entryentity");
        elementLoop:
        for (DynamicObject element : elements) {
            String elementString = element.getString("element");
            String fileType = element.getString("filetype.type");
            if (StringUtils.isBlank(fileType)) {
                continue;
            }
            switch (fileType) {
                case "1":
                    //文本类，根据字符长度分配，超长后不再添加后续要素
                    if (elementJoin.length() + elementString.length() > 1000) {
                        log.error(this.entityNumber + "审核要素超过了1000字符！无法添加此要素：" + elementString);
                        break elementLoop;
                    }
                    elementJoin.add(elementString);
                    break;
                case "2":
                    //单据附件，对应的命名格式为：${单据类型}中的${审核要素字段名称}
                    String name = element.getString("filetype.name");
                    String text = name + String.format(ResManager.loadKDString("中的%s", "AuditConfig_0", "fi-fgptas-business"), elementString);
                    ocrElementJoin.add(text);
                    break;
            }
        }
        String textElement = elementJoin.toString();
        String ocrElement = ocrElementJoin.toString();
        // With no type 2 rows, a default localized phrase is used as the OCR target.
        String ocrTargetElement = StringUtils.isBlank(ocrElement) ? ResManager.loadKDString("文件中的信息", "AuditConfig_1", "fi-fgptas-business") : ocrElement ;
        // An empty text element marks the record as a configuration error. A changed text resets
        // the run status to NEW, while unchanged text keeps the record's current status.
        if (StringUtils.isBlank(textElement)) {
            audit.set("element", null);
            audit.set("runtimestatus", FGPTASAuditStatus.FGPTAS_CONFIG_ERROR.getKey());
        } else {
            if (!textElement.equals(audit.getString("element"))) {
                audit.set("element", textElement);
                audit.set("runtimestatus", FGPTASAuditStatus.NEW.getKey());
            }
        }
        if(!ocrTargetElement.equals(audit.getString("ocr_element"))) {
            audit.set("ocr_element", ocrTargetElement);
        }
    }

    /**
     * Rebuilds the risk entries from the configuration's riskentry rows in seq order, copying the
     * name, fields and rule of each enabled row and discarding entries already on the record. With
     * no configured rows, the record's entries stay untouched. The sort reorders the configuration
     * collection itself.
     */
    void createRiskItem(DynamicObject audit) {
        DynamicObjectCollection riskEntryConfigList = auditConfig.getDynamicObjectCollection("riskentry");
        if (riskEntryConfigList == null || riskEntryConfigList.isEmpty()) {
            return;
        }
        riskEntryConfigList.sort(Comparator.comparingInt(c -> c.getInt("seq")));
        DynamicObjectCollection riskEntryList = audit.getDynamicObjectCollection("riskentry");
        //忽略掉业务人员手动增加的风险项，只是这样整个写法有点古怪。
        log.info("清除已有风险项，根据审核方案预创建风险项");
        riskEntryList.clear();
        for (DynamicObject riskEntryConfig : riskEntryConfigList) {
            if (!riskEntryConfig.getBoolean("item_enable")) {
                continue;
            }
            DynamicObject riskEntry = riskEntryList.addNew();
            riskEntry.set("item_name", riskEntryConfig.get("item_name"));
            riskEntry.set("multi_field", riskEntryConfig.get("multi_field"));
            riskEntry.set("item_rule", riskEntryConfig.get("item_rule"));
        }
    }
    

    // 在独立的新事务中保存审核单据
    public static DynamicObject[] saveRequiresNew(DynamicObject[] audits) {
        // On a save failure the transaction is marked for rollback and the exception is rethrown
        // after logging, so callers see it; try-with-resources closes the handle either way.
        try (TXHandle txHandle = TX.requiresNew("kd.fi.fgptas.business.audit.AuditHelper.createAudit")) {
            try {
                return (DynamicObject[])SaveServiceHelper.save(audits);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
                txHandle.markRollback();
                throw e;
            }
        }
    }

}
