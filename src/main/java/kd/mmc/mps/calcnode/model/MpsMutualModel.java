/*
 * Holds one mutual-exclusion entry read from a row: the object type and id it applies to, its
 * range value and its group. The row constructor copies each field by key, and the setters let
 * callers change them afterwards.
 */
package kd.mmc.mps.calcnode.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 互斥关系构建对象
 */
public class MpsMutualModel {
    // 互斥类型
    private String mutualProType;
    // 互斥内容
    private Long mutualPro;
    // 所属范围
    private String mutualRange;
    // 所属组
    private String mutualGroup;

    /**
     * The three text fields are read as strings and the object id through getLong into a Long
     * field.
     */
    public MpsMutualModel(DynamicObject mutualModelEntry) {
        this.mutualProType = mutualModelEntry.getString("objprotype");
        this.mutualPro = mutualModelEntry.getLong("objpronum_id");
        this.mutualRange = mutualModelEntry.getString("objmaxrange");
        this.mutualGroup = mutualModelEntry.getString("objtype");
    }

    public String getMutualProType() {
        return mutualProType;
    }

    public void setMutualProType(String mutualProType) {
        this.mutualProType = mutualProType;
    }

    public Long getMutualPro() {
        return mutualPro;
    }

    public void setMutualPro(Long mutualPro) {
        this.mutualPro = mutualPro;
    }

    public String getMutualGroup() {
        return mutualGroup;
    }

    public void setMutualGroup(String mutualGroup) {
        this.mutualGroup = mutualGroup;
    }

    public String getMutualRange() {
        return mutualRange;
    }

    public void setMutualRange(String mutualRange) {
        this.mutualRange = mutualRange;
    }
}
