/*
 * Holds one scheduling plan row read from a DataSet Row: the plan id, the source bill, entry and
 * bill type ids, the business type, schedule date, quantity and line number. The constructor also
 * builds key by joining the three source ids into one string that names the source entry.
 * Everything else is plain get/set access.
 */
package kd.mmc.mps.calcnode.model;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Row;

/**
 * 排产计划表的model类
 */
public class MpsScheduPlanModel {
	
    /**
     * 排产计划id
     */
	private long id;
	
	/**
	 * 源单id
	 */
	private long sourecebillid;
	/**
	 * 源单子单id
	 */
	private long sourecebillentityid;
	/**
	 * 源单单据类型
	 */
	private long  sourecebilltypeid;
	
	/**
	 * 源单key，源单id+","+子单id+","+单据类型
	 */
	private  String  key;
	/**
	 * 业务类型
	 */
	private String biztype;
	/**
	 * 排产时间
	 */
	private Date scheduledate;
    /**
     * 排产数量
     */
	private BigDecimal scheduleqty;
	
	/**
	 * 排产行号
	 */
	private long scheduleline;
	
	
	/**
	 * id, sourcebillid, sourcebillentryid, sourcebilltype and scheduleline are unboxed into long
	 * fields, so a null in any of them throws a NullPointerException.
	 */
	public MpsScheduPlanModel(Row row) {
	    this.id=row.getLong("id");
	    this.sourecebillid=row.getLong("sourcebillid");
	    this.sourecebillentityid=row.getLong("sourcebillentryid");
	    this.sourecebilltypeid=row.getLong("sourcebilltype");
	    // For example, bill 101, entry 202 and type 3 give the key 101,202,3. The key is fixed
	    // here, and the setters for the three ids do not refresh it.
	    this.key=sourecebillid+","+sourecebillentityid+","+sourecebilltypeid;
	    this.biztype=row.getString("biztype");
	    this.scheduledate=row.getDate("scheduledate");
	    this.scheduleqty=row.getBigDecimal("scheduleqty");
	    this.scheduleline=row.getLong("scheduleline");
	}
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getSourecebillid() {
		return sourecebillid;
	}

	public void setSourecebillid(long sourecebillid) {
		this.sourecebillid = sourecebillid;
	}
	public long getSourecebillentityid() {
		return sourecebillentityid;
	}
	public void setSourecebillentityid(long sourecebillentityid) {
		this.sourecebillentityid = sourecebillentityid;
	}
	public long getSourecebilltypeid() {
		return sourecebilltypeid;
	}
	public void setSourecebilltypeid(long sourecebilltypeid) {
		this.sourecebilltypeid = sourecebilltypeid;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getBiztype() {
		return biztype;
	}
	public void setBiztype(String biztype) {
		this.biztype = biztype;
	}
	public Date getScheduledate() {
		return scheduledate;
	}
	public void setScheduledate(Date scheduledate) {
		this.scheduledate = scheduledate;
	}
	public BigDecimal getScheduleqty() {
		return scheduleqty;
	}
	public void setScheduleqty(BigDecimal scheduleqty) {
		this.scheduleqty = scheduleqty;
	}
	public long getScheduleline() {
		return scheduleline;
	}
	public void setScheduleline(long scheduleline) {
		this.scheduleline = scheduleline;
	}
}
