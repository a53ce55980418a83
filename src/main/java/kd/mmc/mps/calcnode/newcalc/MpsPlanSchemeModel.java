/*
 * Holds the scheduling parameters for one plan. init loads the parameter record by id, follows it
 * to its scheduling scheme, and copies flags, day counts, the creating org, model ids and the
 * demand data sources that join the calculation into fields that the steps read through getters.
 * The schedule window starts at midnight of the parameter date, or of today, and ends planDys days
 * later. Until init runs, or when the no-arg constructor is used, every field keeps its Java
 * default unless a setter fills it.
 */
package kd.mmc.mps.calcnode.newcalc;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.calcnode.model.MpsPlanAbstractResourceModel;

/**
 * 排产方案对象
 * mps_proplanparamset排产参数表
 *
 */
public class MpsPlanSchemeModel extends MpsPlanAbstractResourceModel {
	
	// 排产分配规则
	private String demadAssignRule;

	// 能力换线
	private Boolean capaChangeLine;

	// 不考虑其他产线生产
	private Boolean noOtherLinePro;

	// 批量排产
	private Boolean bulkPro;

	// 忽略换线损失
	private Boolean ignoreChangeLineLoss;

	//编排窗口（天）
	private int planDys ;

	// 不可变日期(天)
	private int planLockDys ;

	// 按节拍量累计排产
	private Boolean beatTimeAddSchedu;

	// 按需求日期之后排产
	private Boolean scheduAfterDeamdDate;

	// 忽略最大换线次数
	private Boolean ignoreChangeLineNum;

	/**
	 * Demand lead time as read from the parameter record. It is public, so callers can read or
	 * change it without the accessors.
	 */
	public int demandleadtime;
	//编排开始日期
	public Date scheduBeginDate;
	//编排结束日期
	public Date scheduEndDate;

	/**
	 * Primary key of the mps_proplanparamset record that init loads.
	 */
	private long id;
	/**
	 * Id of the scheduling scheme referenced by the parameter record; init uses it to load
	 * mps_prodschedulplandef.
	 */
	private long proplanschid;
	//组织
	private long createOrgId;
	//需求模型
	private long demandModelId;
	//需求优先级模型
	private long demandPriorityModelId;
	//需求数据源
	private List<DynamicObject> demandDataSources;
	
	/**
	 * Only stores the id; nothing is loaded until init is called.
	 */
	public MpsPlanSchemeModel (long id) {
		super();
		this.id = id;
	}

	@Override
	public void init() {
		DynamicObject paramDyn = BusinessDataServiceHelper.loadSingle(id, "mps_proplanparamset");
		DynamicObject schemeDyn = paramDyn.getDynamicObject("proplansch");
		proplanschid = paramDyn.getLong("proplansch_id");
		// The scheme is loaded from cache by proplanschid. Its createorg, ordermodel and
		// requirepriomodel fields and its entry rows feed the fields set below.
		schemeDyn = BusinessDataServiceHelper.loadSingleFromCache(proplanschid, "mps_prodschedulplandef");
		createOrgId = schemeDyn.getLong("createorg_id");
		demandModelId = schemeDyn.getLong("ordermodel_id");
		demadAssignRule = paramDyn.getString("demandprolinerule");
		noOtherLinePro = paramDyn.getBoolean("isautochangeline");
		bulkPro = paramDyn.getBoolean("isusebatchpro");
		//获取排产开始、结束日期
		scheduBeginDate = getBeginData(paramDyn.getDate("proplandate"));

		ignoreChangeLineLoss = paramDyn.getBoolean("isignorechangeloss");
		planDys =paramDyn.getInt("plandays");
		planLockDys = paramDyn.getInt("planlockdays");
		beatTimeAddSchedu = paramDyn.getBoolean("isaddbybeat");
		scheduAfterDeamdDate = paramDyn.getBoolean("isallowlater");
		ignoreChangeLineNum = paramDyn.getBoolean("isignoremaxtimes");
		demandPriorityModelId = schemeDyn.getLong("requirepriomodel_id");
		//需求前置期
		demandleadtime = paramDyn.getInt("demandleadtime");
		//处理后结束日期
		scheduEndDate = DateUtils.addDays(scheduBeginDate, planDys);
		demandPriorityModelId = schemeDyn.getLong("requirepriomodel_id");

		// Only scheme entries flagged isjoincal become demand data sources.
		demandDataSources = getComputableDemandDataSources(schemeDyn);
	}
	
	/**
	 * Leaves id at 0; every field stays at its default until a setter fills it.
	 */
	public MpsPlanSchemeModel (){
		super();
	}

	/**
	 * Returns the given date, or the current time when it is null, with hour, minute, second and
	 * millisecond cleared in the default time zone. For example, a value at 15:30:20.500 becomes
	 * 00:00:00.000 of the same day. The argument is not changed, since the Calendar holds its own
	 * time.
	 */
	public Date getBeginData(Date date){
		Calendar calendar = Calendar.getInstance();
		if (date == null){
			calendar.setTime(new Date());
		}
		else{
			calendar.setTime(date);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	
	/*
	 * 获取动态对象中排产方案表中的基础字段
	 * 
	 */
	public long getProplanschid() {
		return proplanschid;
	}

	public void setProplanschid(long proplanschid) {
		this.proplanschid = proplanschid;
	}

	//获取排产结束日期
	public Date getScheduEndDate() {
		return scheduEndDate;
	}


	public void setScheduEndDate(Date scheduEndDate) {
		this.scheduEndDate = scheduEndDate;
	}

	//获取需求前置期
	public int getDemandleadtime() {
		return demandleadtime;
	}

	public void setDemandleadtime(int demandleadtime) {
		this.demandleadtime = demandleadtime;
	}

	// 排产分配规则
	public String getDemadAssignRule() {
		return demadAssignRule;
	}

	public void setDemadAssignRule(String demadAssignRule) {
		this.demadAssignRule = demadAssignRule;
	}
	
	//能力换线
	public Boolean getCapaChangeLine() {
		return capaChangeLine;
	}

	public void setCapaChangeLine(Boolean capaChangeLine) {
		this.capaChangeLine = capaChangeLine;
	}

	// 不考虑其他产线生产
	public Boolean getNoOtherLinePro() {
		return noOtherLinePro;
	}

	public void setNoOtherLinePro(Boolean noOtherLinePro) {
		this.noOtherLinePro = noOtherLinePro;
	}
	//批量排产

	public Boolean getBulkPro() {
		return bulkPro;
	}

	public void setBulkPro(Boolean bulkPro) {
		this.bulkPro = bulkPro;
	}


	//忽略换线损失
	public Boolean getIgnoreChangeLineLoss() {
		return ignoreChangeLineLoss;
	}

	public void setIgnoreChangeLineLoss(Boolean ignoreChangeLineLoss) {
		this.ignoreChangeLineLoss = ignoreChangeLineLoss;
	}

	public int getPlanDys() {
		return planDys;
	}

	public void setPlanDys(int planDys) {
		this.planDys = planDys;
	}

	//不可变窗口
	public int getPlanLockDys() {
		return planLockDys;
	}

	public void setPlanLockDys(int planLockDys) {
		this.planLockDys = planLockDys;
	}

	//按节拍量累计排产
	public Boolean getBeatTimeAddSchedu() {
		return beatTimeAddSchedu;
	}

	public void setBeatTimeAddSchedu(Boolean beatTimeAddSchedu) {
		this.beatTimeAddSchedu = beatTimeAddSchedu;
	}

	//按需求日期之后排产
	public Boolean getScheduAfterDeamdDate() {
		return scheduAfterDeamdDate;
	}

	public void setScheduAfterDeamdDate(Boolean scheduAfterDeamdDate) {
		this.scheduAfterDeamdDate = scheduAfterDeamdDate;
	}

	//忽略最大换线次数
	public Boolean getIgnoreChangeLineNum() {
		return ignoreChangeLineNum;
	}

	public void setIgnoreChangeLineNum(Boolean ignoreChangeLineNum) {
		this.ignoreChangeLineNum = ignoreChangeLineNum;
	}

	//主键id
	public long getId() {
		return id;
	}

	//获取创建组织
	public long getCreateOrgId() {
		return createOrgId;
	}

	public void setCreateOrgId(long createOrgId) {
		this.createOrgId = createOrgId;
	}
	//获取需求模型
	public long getDemandModelId() {
		return demandModelId;
	}

	public void setDemandModelId(long demandModelId) {
		this.demandModelId = demandModelId;
	}
	//获取需求优先级模型
	public long getDemandPriorityModelId() {
		return demandPriorityModelId;
	}
	public void setDemandPriorityModelId(long demandPriorityModelId) {
		this.demandPriorityModelId = demandPriorityModelId;
	}

	//获取排产计划开始日期
	public Date getScheduBeginDate() {
		return scheduBeginDate;
	}
	public void setScheduBeginDate(Date scheduBeginDate) {
		this.scheduBeginDate = scheduBeginDate;
	}

	/**
	 * Null until init or setDemandDataSources runs. MpsPlanGetDemandDataStep returns this list as
	 * its data sources.
	 */
	public List<DynamicObject> getDemandDataSources() {
		return demandDataSources;
	}
	
	public void setDemandDataSources(List<DynamicObject> demandDataSources) {
		this.demandDataSources = demandDataSources;
	}
	
	/**
	 * Streams the scheme's entryentity rows in order, keeps those whose isjoincal is true, and
	 * maps each one to its datasourcenum object. If no row is flagged, the list is empty.
	 */
	private List<DynamicObject> getComputableDemandDataSources(DynamicObject planScheme) {
		DynamicObjectCollection entryEntities = planScheme.getDynamicObjectCollection("entryentity");
		return entryEntities.stream().filter(entryEntity -> entryEntity.getBoolean("isjoincal"))
				.map(entryEntity -> {
					return entryEntity.getDynamicObject("datasourcenum");
				}).collect(Collectors.toList());
	}
}
