/*
 * One-field bean that holds the start rule's filter condition, read and written through its getter
 * and setter.
 */
package kd.fi.fgptas.business.audit.pojo;

/**
 * 审核方案启动规则（start_rule_be_tag）的存储结构，condition为过滤条件的JSON
 */
public class ConditionEditModel {
    private String condition;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }
}
