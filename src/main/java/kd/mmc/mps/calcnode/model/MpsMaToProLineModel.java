/*
 * Links a production target (a single material, a material group or a control group) to one
 * production line, with a priority and an audit date. Each instance is built from two rows: the
 * relation entry gives the type, target id and priority, and the line row gives the line id and
 * name. getSortProductionLineIds keeps only the links that cover one material, using the
 * group-to-material maps held by MpsUnscheduModel for the group cases. It then orders them by
 * priority with 0 last, then by newest audit date first. The audit date is filled only through its
 * setter, and the sort needs it set wherever priorities tie.
 */
package kd.mmc.mps.calcnode.model;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 物料与生产线关系
 **/
public class MpsMaToProLineModel {
    /**
     * 出产类型
     */
    private String productionType;
    /**
     * 出产编码
     */
    private long productionid;
    // 生产线ID
    private long productionLineid;
    // 生产线名称
    private String productionLineName;
    /**
     * 生产线优先级
     */
    private int prolineprio;
    /**
     * 审核日期
     */
    private Date auditDate;

    /**
     * The target id is read through the "pronum.id" path; auditDate is left null here.
     */
    public MpsMaToProLineModel(DynamicObject relationEntry,DynamicObject productionLineDyn) {
        this.productionType = relationEntry.getString("protype");
        this.productionid = relationEntry.getLong("pronum.id");
        this.prolineprio = relationEntry.getInt("prolineprio");
        this.productionLineid = productionLineDyn.getLong("id");
        this.productionLineName = productionLineDyn.getString("name");
    }

    public MpsMaToProLineModel() {

    }

    public long getProductionLineid() {
        return productionLineid;
    }

    public void setProductionLineid(long productionLineid) {
        this.productionLineid = productionLineid;
    }

    public int getProlineprio() {
        return prolineprio;
    }

    public void setProlineprio(int prolineprio) {
        this.prolineprio = prolineprio;
    }

    public String getProductionType() {
        return productionType;
    }

    public void setProductionType(String productionType) {
        this.productionType = productionType;
    }

    public long getProductionid() {
        return productionid;
    }

    public void setProductionid(long productionid) {
        this.productionid = productionid;
    }

    public String getProductionLineName() {
        return productionLineName;
    }

    public void setProductionLineName(String productionLineName) {
        this.productionLineName = productionLineName;
    }

    public Date getAuditDate() {
        return auditDate;
    }

    public void setAuditDate(Date auditDate) {
        this.auditDate = auditDate;
    }

    /**
     * @return java.util.List<MpsMaToProLineModel>
     * @Description 获取物料可以生产的生产线集合（已排序）
     **/
    public List<MpsMaToProLineModel> getSortProductionLineIds(List<MpsMaToProLineModel> mpsMaToProLineModels,
                                                              Long matId, MpsUnscheduModel mpsUnscheduModel) {
        // Both maps are keyed by group id and give the material ids in that group;
        // "bd_materialgroup" links are looked up in the type map and "bd_materialcontrolgroup"
        // links in the group map.
        Map<Long, Set<Long>> matTypeTomat = mpsUnscheduModel.getMatTypeTomat();
        Map<Long, Set<Long>> matGroupTomat = mpsUnscheduModel.getMatGroupTomat();
        List<MpsMaToProLineModel> matToProLineModelList = new ArrayList<>(16);
        // A null input list gives an empty result, and links whose type is none of the three below
        // are dropped.
        if (mpsMaToProLineModels != null) {
                for (MpsMaToProLineModel maToProLineModel : mpsMaToProLineModels) {
                    String productionType = maToProLineModel.getProductionType();
                    Long productionid = maToProLineModel.getProductionid();
                    // A direct material link matches only when its target id equals matId; both
                    // are boxed Longs, so equals compares values.
                    if ("bd_material".equals(productionType)) {
                        // 相等直接加入list
                        if (productionid.equals(matId)) {
                            matToProLineModelList.add(maToProLineModel);
                        }
                    } else if ("bd_materialgroup".equals(productionType)) {
                        // 包含则加入list
                        Set<Long> matids = matTypeTomat.get(productionid);
                        // A group link matches when its group's material set contains matId; a
                        // group holding none of the run's materials has no set and matches nothing.
                        if (matids != null && matids.contains(matId)) {
                            matToProLineModelList.add(maToProLineModel);
                        }
                    } else if ("bd_materialcontrolgroup".equals(productionType)) {
                        // 包含则加入list
                        Set<Long> matids = matGroupTomat.get(productionid);
                        if (matids != null && matids.contains(matId)) {
                            matToProLineModelList.add(maToProLineModel);
                        }
                    }
                }
        }
        // 优先级升序（0放最后） 日期降序
        matToProLineModelList.sort(new Comparator<MpsMaToProLineModel>() {
            // First key: non-zero priorities ascend, and 0 goes after every other value, with two
            // zeros tying. For priorities 2, 0, 1 the order becomes 1, 2, 0.
            @Override
            public int compare(MpsMaToProLineModel o1, MpsMaToProLineModel o2) {
                // o1在前，返回数值小
                int priority1 = o1.getProlineprio();
                int priority2 = o2.getProlineprio();
                //如果优先级存在数值0，除了0剩下的从小到大排列，0放在最后
                if (priority1 == 0) {
                    return priority2 == 0?0:1;
                } else if (priority2 == 0) {
                    return -1;
                } else {
                    // Both are non-zero, so the smaller one comes first; 1 against 3 gives -2.
                    return priority1 - priority2;
                }
            }
        }
                .thenComparing(new Comparator<MpsMaToProLineModel>() {
                    // Second key, used only when priorities tie: comparing o2 with o1 puts the
                    // later audit date first.
                    @Override
                    public int compare(MpsMaToProLineModel o1, MpsMaToProLineModel o2) {
                        // 日期降序
                        return o2.getAuditDate().compareTo(o1.getAuditDate());
                    }
                }));

        // The sorted list is a new one; the input list keeps its order.
        return matToProLineModelList;
    }
}
