/*
 * Picks the audit configuration that applies to a given bill. search asks findConfigs for the
 * enabled configurations of the bill's entity type, ordered by order, createtime and id, and then
 * walks that list twice. The first pass accepts only configurations whose start rule exists and
 * matches the bill. The second pass also accepts configurations with no usable start rule, so an
 * earlier rule-less configuration cannot hide a later, more specific one. The first hit is
 * reloaded in full and passed to afterMatch, which logs the outcome; the three protected methods
 * can be overridden to change each step.
 */
package kd.fi.fgptas.business.audit.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fgptas.business.audit.pojo.ConditionEditModel;

import org.apache.commons.lang3.StringUtils;

/**
 * 用于扩展 查找合适的风控智审方案
 */
public class AuditConfigSearcher {

    //创建时间作为二级排序规则，id作为三级排序规则
    private static final String ORDER_BY = "order,createtime,id";
    private static final Log log = LogFactory.getLog(AuditConfigSearcher.class);

    /**
     * Returns null when findConfigs returns null or neither pass finds a match. afterMatch runs in
     * every case, including a null result.
     */
    public final DynamicObject search(DynamicObject dataEntity) {
        DynamicObject auditConfigDyo;
        DynamicObjectCollection configs = findConfigs(dataEntity);
        if (configs == null) {
            auditConfigDyo = null;
        } else {
            // In the first pass a blank start rule counts as no match. Ties go to query order:
            // configurations with order 1 and 2 that both match yield the one with order 1. The
            // hit is reloaded by id because the query row carries only id, name and
            // start_rule_be_tag.
            auditConfigDyo = configs.stream()
                    .filter(config -> matchAuditConfigDyo(dataEntity, config, false))
                    .findFirst()
                    .map(config -> BusinessDataServiceHelper.loadSingle(config.getLong("id"), "fgptas_auditconfig"))
                    .orElse(null);
            if (auditConfigDyo == null) {
                // In the fallback pass, configurations with a blank start rule or a rule that
                // builds no filter now match. Configurations with a real rule are evaluated again
                // against the database.
                auditConfigDyo = configs.stream()
                        .filter(config -> matchAuditConfigDyo(dataEntity, config, true))
                        .findFirst()
                        .map(config -> BusinessDataServiceHelper.loadSingle(config.getLong("id"), "fgptas_auditconfig"))
                        .orElse(null);
            }
        }
        afterMatch(dataEntity, auditConfigDyo);
        return auditConfigDyo;
    }

    /**
     * 扩展查询哪些（启用的）方案
     * @param dataEntity 起草单据
     * @return 风控方案DyoCollection，可以不包含start_rule_be_tag属性，但由于每个方案匹配（matchAuditConfigDyo）都需要取风控规则字段，建议带上
     */
    protected DynamicObjectCollection findConfigs(DynamicObject dataEntity) {
        if (dataEntity == null) {
            log.error("dataEntity of findConfigs is mandatory but null!!");
            return null;
        }
        // The bill's entity type name is compared with each configuration's entityobject, so only
        // configurations for the same bill type are considered.
        String entityNumber = dataEntity.getDynamicObjectType().getName();
        QFilter[] qFilters = {
                new QFilter("entityobject", QCP.equals, entityNumber),
                new QFilter("enable", QCP.equals, "1")
        };
        // Only the three fields read by search, matchAuditConfigDyo and afterMatch are selected.
        return QueryServiceHelper.query(
                "fgptas_auditconfig",
                "id,name,start_rule_be_tag",
                qFilters,
                ORDER_BY,
                -1
        );
    }

    /**
     * 拓展判定一个起草单据和某个风控智审方案是否匹配
     * @param dataEntity 起草单据
     * @param auditConfigDyo 某个风控智审方案
     * @param matchIfBlankStartRule 如果这个风控方案没有“启动规则”(start_rule_be_tag为空) 是否视为匹配（True 代表视为匹配；false代表不匹配）。（这个字段是为了防止方案遍历时一开始匹配了某个无法准确匹配的配置，让后续的方案不能被遍历到）
     * @return 是否匹配？
     */
    protected boolean matchAuditConfigDyo(DynamicObject dataEntity, DynamicObject auditConfigDyo, boolean matchIfBlankStartRule) {
        String entityNumber = dataEntity.getDynamicObjectType().getName();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // The stored value is JSON of a ConditionEditModel whose condition is itself JSON of a
        // FilterCondition, so it is deserialized in two steps.
        String json = auditConfigDyo.getString("start_rule_be_tag");
        if (StringUtils.isBlank(json)) {
            return matchIfBlankStartRule;
        }
        ConditionEditModel conditionEditModel = SerializationUtils.fromJsonString(json, ConditionEditModel.class);
        String condition = conditionEditModel.getCondition();
        FilterCondition startRule =
                SerializationUtils.fromJsonString(condition, FilterCondition.class);
        FilterBuilder filterBuilder = new FilterBuilder(entityType, startRule);
        filterBuilder.buildFilter(true);
        // A rule that builds no query filter is treated the same as a blank rule.
        if (filterBuilder.getQFilter() == null) {
            return matchIfBlankStartRule;
        }
        FilterObject filterObject = filterBuilder.getFilterObject();
        // The rule is checked in the database against the row with the bill's primary key. The
        // bill must therefore already be saved, and stored values are used, not unsaved in-memory
        // changes.
        QFilter[] qFilters = {
                new QFilter("id", QCP.equals, dataEntity.getPkValue()),
                filterObject.getQFilter()
        };
        return QueryServiceHelper.exists(entityNumber, qFilters);
    }

    /**
     * 拓展对找到匹配单据后的操作
     * @param dataEntity 起草单据
     * @param auditConfigDyo 匹配到的风控方案，未匹配到时为null
     */
    protected void afterMatch(DynamicObject dataEntity, DynamicObject auditConfigDyo) {
        //默认只记录日志
        if (dataEntity == null) {
            return;
        }
        Object pkValue = dataEntity.getPkValue();
        // The log label prefers billno, then number, and stays empty when the bill has neither
        // property.
        String number = "";
        if (dataEntity.containsProperty("billno")) {
            number = dataEntity.getString("billno");
        } else if (dataEntity.containsProperty("number")) {
            number = dataEntity.getString("number");
        }
        if (auditConfigDyo != null) {
            long id = auditConfigDyo.getLong("id");
            String name = auditConfigDyo.getString("name");
            log.info(String.format("bill_%s_%s matches audit_config_%s_%s", pkValue, number, id, name));
        } else {
            // A bill with no matching configuration is logged at error level.
            log.error(String.format("bill_%s_%s matches nothing", pkValue, number));
        }
    }
}
