/*
 * Holds one production scheduling row read from a DynamicObject: the production mode, the
 * production line id, beat quantity and beat time, production cycle, daily output and preparation
 * time, each with its unit. The constructor copies these values out of the row. It passes the
 * three time-unit strings through MpsChangeLineModel.getTimeunitNumbers, so the getters return the
 * converted values rather than the raw field strings. Everything else is plain get/set access.
 */
package kd.mmc.mps.calcnode.model;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生产调度表的model类
 */
public class MpsProductionScheduModel {
	private String productiontype;//生产方式
	private long productionid;//生产线
	private BigDecimal beatnum;//节拍数量
	private long productionunit;// 节拍数量单位
	private BigDecimal beattime;// 节拍时间
	/**
	 * The constructor never fills this field; it records the beat time unit as the converted
	 * string in timeunitnumber instead, so this field only changes through setTimeunit.
	 */
	private long timeunit;// 节拍时间单位
	private String timeunitnumber;// 时间类型的number
	private BigDecimal productioncycle;//生产周期
	private long cycleunitid;//生产周期的单位
	private String cycleunitNumber;//生产周期的单位编号
	private BigDecimal dailyproduction;//日产量
	private long dailyproductionUnitid;//日产量的单位
	private BigDecimal preparetime;//生产准备时间
	private long preparetimeUnit;//生产准备时间的单位
	/**
	 * Unit number of the preparation time, stored after conversion through getTimeunitNumbers in
	 * the constructor.
	 */
	private String preparetimeUnitNumber;
	
	/**
	 * The row must carry the pronum and baseunit references, because getLong is called straight on
	 * the returned objects and a missing reference fails there.
	 */
	public MpsProductionScheduModel(DynamicObject productionEntry) {
		this.productiontype=productionEntry.getString("protype");
		this.productionid=productionEntry.getDynamicObject("pronum").getLong("id");
		this.beatnum=productionEntry.getBigDecimal("beat");
		this.beattime=productionEntry.getBigDecimal("beattime");
		this.timeunitnumber=productionEntry.getString("timeunit");
		// The raw timeunit string is replaced by the value getTimeunitNumbers returns, so the
		// stored field holds the converted number and not the original value.
		timeunitnumber=new MpsChangeLineModel().getTimeunitNumbers(timeunitnumber);
		this.productioncycle=productionEntry.getBigDecimal("properiod");
		this.cycleunitNumber=productionEntry.getString("periodunit");
		// The production cycle unit gets the same conversion.
		cycleunitNumber=new MpsChangeLineModel().getTimeunitNumbers(cycleunitNumber);
		this.dailyproduction=productionEntry.getBigDecimal("dayoutput");
		this.dailyproductionUnitid=productionEntry.getDynamicObject("baseunit").getLong("id");
		this.preparetime=productionEntry.getBigDecimal("propreparhours");
		this.preparetimeUnitNumber=productionEntry.getString("workhourunit");
		preparetimeUnitNumber=new MpsChangeLineModel().getTimeunitNumbers(preparetimeUnitNumber);
	}
	
	public String getPreparetimeUnitNumber() {
		return preparetimeUnitNumber;
	}

	public void setPreparetimeUnitNumber(String preparetimeUnitNumber) {
		this.preparetimeUnitNumber = preparetimeUnitNumber;
	}

	public String getTimeunitnumber() {
		return timeunitnumber;
	}

	public void setTimeunitnumber(String timeunitnumber) {
		this.timeunitnumber = timeunitnumber;
	}

	public String getCycleunitNumber() {
		return cycleunitNumber;
	}

	public void setCycleunitNumber(String cycleunitNumber) {
		this.cycleunitNumber = cycleunitNumber;
	}

	public long getDailyproductionUnitid() {
		return dailyproductionUnitid;
	}

	public void setDailyproductionUnitid(long dailyproductionUnitid) {
		this.dailyproductionUnitid = dailyproductionUnitid;
	}

	public long getPreparetimeUnit() {
		return preparetimeUnit;
	}

	public void setPreparetimeUnit(long preparetimeUnit) {
		this.preparetimeUnit = preparetimeUnit;
	}

	public String getProductiontype() {
		return productiontype;
	}

	public void setProductiontype(String productiontype) {
		this.productiontype = productiontype;
	}

	public long getProductionid() {
		return productionid;
	}
	public void setProductionid(long productionid) {
		this.productionid = productionid;
	}

	public BigDecimal getBeatnum() {
		return beatnum;
	}
	public void setBeatnum(BigDecimal beatnum) {
		this.beatnum = beatnum;
	}
	public long getProductionunit() {
		return productionunit;
	}

	public void setProductionunit(long productionunit) {
		this.productionunit = productionunit;
	}

	public BigDecimal getBeattime() {
		return beattime;
	}

	public void setBeattime(BigDecimal beattime) {
		this.beattime = beattime;
	}

	public long getTimeunit() {
		return timeunit;
	}

	public void setTimeunit(long timeunit) {
		this.timeunit = timeunit;
	}
	public BigDecimal getProductioncycle() {
		return productioncycle;
	}

	public void setProductioncycle(BigDecimal productioncycle) {
		this.productioncycle = productioncycle;
	}

	public long getCycleunitid() {
		return cycleunitid;
	}

	public void setCycleunitid(long cycleunitid) {
		this.cycleunitid = cycleunitid;
	}
	public BigDecimal getDailyproduction() {
		return dailyproduction;
	}

	public void setDailyproduction(BigDecimal dailyproduction) {
		this.dailyproduction = dailyproduction;
	}
	public BigDecimal getPreparetime() {
		return preparetime;
	}

	public void setPreparetime(BigDecimal preparetime) {
		this.preparetime = preparetime;
	}

}
