/*
 * Saves the result of a planning run into the unscheduled-orders header table and its entry table,
 * all from inside the constructor. The constructor builds the column layouts from entity metadata
 * filtered by the demand data's columns. It builds the insert and update SQL from those layouts,
 * then walks the matched rows once. Rows without a supplydata value become new header and entry
 * rows with generated ids and bill numbers. Rows with a supplydata value become update rows
 * carrying a change message. Parameter rows collect in three lists that doSave flushes in batches
 * of 5000 and endClose flushes at the end.
 */
package kd.mmc.mps.calcnode.model;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.mmc.mps.calcnode.newcalc.MpsPlanDetailFieldManager;
import kd.mmc.mps.common.consts.MpsPlanExcepetion;
import kd.mmc.mps.common.util.MpsPlanDataSetUtils;
import kd.mmc.mps.common.util.MpsPlanIDGen;

/**
 * 运算结果保存
 */
public class MpsSaveDataModel {
	
	/**
	 * Marker passed as the sign argument of doSave to select the update statement; any other sign
	 * falls through to the insert branches.
	 */
	private static final String UPDATA = "updata";
	
	// 插入数据SQL语句
	private String insertSql;
	// 插入分录数据SQL语句
	private String insertEntitySql;
	
	private String updateSql;
	// 数据库路由
	private DBRoute dbRoute;
	
	private RowMeta mappingrowMeta;
	
	private RowMeta entityRowMeta;
	
	private List<Object[]> datas;
	
	private List<Object[]> entityDatas;
	
	/**
	 * Parameter rows for the update statement, each laid out as the rowMeta values followed by the
	 * exception message, ctxId and schid.
	 */
	private List<Object[]> updataDatas;
	
	/**
	 * Column count of the header insert: the rowMeta fields plus the fixed columns in
	 * unscheduFieldSet.
	 */
	private int realFieldCount;
	
	private int realFieldEntityCount;
	
	private long createOrgId;
	
	private int dataCount;
	
	private int updataCount;
	
	private int demanddataCount;

	
	private RowMeta matchRowMeta;

	private Long ctxId;
	
	private RowMeta rowMeta;
	
	public MpsSaveDataModel(DataSet demandData, DataSet match_demand_unschedu, long createOrgId, Long ctxId) {

		this.createOrgId = createOrgId;

		this.ctxId = ctxId;
		
		Set<String> unscheduFieldSet = MpsPlanDetailFieldManager.getUnscheduFieldSet();
		
		Map<String, String> demandDetailFieldMap = MpsPlanDetailFieldManager.getDemandDetailFieldMap();
		
	    Map<String, String> unscheduEntityFieldMap = MpsPlanDetailFieldManager.getUnscheduEntityFieldMap();
		
		// The 3 extra slots hold fid, fseq and fentryid, which are appended after the mapped entry
		// fields.
		realFieldEntityCount = unscheduEntityFieldMap.size() + 3;
		
		mappingrowMeta = demandData.getRowMeta();
		
		// getRowMeta also adds entries to demandDetailFieldMap, so it must run before
		// getAndSaveDatas reads that map.
		rowMeta = getRowMeta(demandDetailFieldMap,unscheduFieldSet);
		
		matchRowMeta = match_demand_unschedu.getRowMeta();
		
		entityRowMeta = getEntityRowMeta();
		
		dbRoute = DBRoute.of("scm");

		demanddataCount = demandData.count("sourcebillid", false);
		
		// Without a supplydata column, every demand row is inserted. Otherwise the update count is
		// taken on a copy, which leaves match_demand_unschedu unread for getAndSaveDatas, and the
		// insert count is what remains. For example, 120 demand rows and 30 updates give 90, while
		// 20 and 30 would go negative and are floored to 0.
		if(matchRowMeta.getField("supplydata", false) == null) {
			dataCount = demanddataCount;
		} else {
			updataCount = match_demand_unschedu.copy().count("supplydata", false);
			dataCount = demanddataCount - updataCount;
			if(dataCount < 0) {dataCount = 0;}
		}
	
		realFieldCount = rowMeta.getFieldCount() + unscheduFieldSet.size();

		datas = new ArrayList<>(dataCount);

		entityDatas = new ArrayList<>(dataCount);

		updataDatas = new ArrayList<>(updataCount);
		
		insertSql = buildInsertSql(unscheduFieldSet);

		insertEntitySql = buildInsertEntitySql();
		
		updateSql = buildUpdateSql();
		
		// All reading and writing happens in this call, so creating the object already writes the
		// results to the database.
		getAndSaveDatas(match_demand_unschedu, demandDetailFieldMap, unscheduFieldSet, unscheduEntityFieldMap);
	}
	
	/**
	 * 拼装运算结果
	 * @param match_demand_unschedu
	 * @param demandDetailFieldMap
	 * @param unscheduFieldSet
	 * @param unscheduEntityFieldMap
	 */
	private void getAndSaveDatas(DataSet match_demand_unschedu, Map<String, String> demandDetailFieldMap,
			Set<String> unscheduFieldSet, Map<String, String> unscheduEntityFieldMap) {
		
		String[] fieldNames = rowMeta.getFieldNames();
		
		DataType[] dataTypes = rowMeta.getDataTypes();
		
		DynamicObject dataInfo = new DynamicObject(getMainEntityType());
		
		// One bill number per demand row is requested up front. batchNumber[i] is indexed only by
		// inserted rows, so the rows without supplydata must not outnumber demanddataCount.
		String[] batchNumber = CodeRuleServiceHelper.getBatchNumber(getMainEntityType().getName(), dataInfo, String.valueOf(createOrgId), demanddataCount);
		
		MpsPlanIDGen mpsPlanIDGen = new MpsPlanIDGen(demanddataCount);
		
		MpsPlanIDGen mpsPlanIDGenEntry =new MpsPlanIDGen(demanddataCount);
		
		int i = 0;

		while (match_demand_unschedu.hasNext()) {
			
			Object[] objects = new Object[realFieldCount];
			
			// The three trailing slots hold the exception message, ctxId and schid, matching the
			// last three placeholders of updateSql.
			Object[] updateobjects = new Object[rowMeta.getFieldCount() + 3];
			
			Row next = match_demand_unschedu.next();
			
			String supplySign = next.getString("supplydata");
			
			getRowMetaData(supplySign,next,demandDetailFieldMap,dataTypes,objects,updateobjects,fieldNames);
			
			// A matched row only produces an update row; the insert array filled for it is dropped
			// here.
			if(supplySign != null) {continue;}
			
			long id = mpsPlanIDGen.next();

			String billno = batchNumber[i];
			
			setFixedField(unscheduFieldSet, objects, id, billno);

			long entityId = mpsPlanIDGenEntry.next();

			setEntityData(next, id, entityId, unscheduEntityFieldMap);
			
			datas.add(objects);
			
			// Each header row adds exactly one entry row, so both lists reach 5000 together.
			// Headers are flushed first, then the entries whose fid refers to them.
			if (datas.size() == 5000) {
				
				doSave(false, "");
				
				doSave(true, "");
			}

			i++;
		}
		// Flushes whatever is left below the 5000 threshold.
		endClose();
	}
	
	/**
	 * 赋值新数据
	 * @param supplySign
	 * @param next
	 * @param demandDetailFieldMap
	 * @param dataTypes
	 * @param objects
	 * @param updateobjects
	 * @param fieldNames
	 */
	private void getRowMetaData(String supplySign,Row next,Map<String, String> demandDetailFieldMap,
			DataType[] dataTypes,Object[] objects,Object[] updateobjects,String[] fieldNames) {
		
		int size = 0;
		
		StringBuilder exceptionMessage = new StringBuilder();
		
		for(String fieldName : fieldNames) {
			
			String billField = demandDetailFieldMap.get(fieldName);
			
			// Update rows get their values through updateExceptionMessage, while new rows take
			// them straight from the matched row. In both cases the slot index follows the rowMeta
			// field order.
			if(supplySign != null) {
				
				updateExceptionMessage(updateobjects,next,billField,dataTypes,size,exceptionMessage,fieldNames);
		
			}else {
				objects[size] = MpsPlanDataSetUtils.get(matchRowMeta, next, billField, dataTypes[size]);
			}
			size++;
		}
		// The message builder is shared by every field's call, so the fixed tail is filled only
		// after all fields have been visited.
		if(supplySign!=null) {
			setFixUpdateData(updateobjects,next,exceptionMessage.toString());
		}
	}
	
	/**
	 * 比较变化校验不通过的数据
	 * @param updateobjects
	 * @param next
	 * @param billField
	 * @param dataTypes
	 * @param size
	 * @param exceptionMessage
	 * @param fieldNames
	 */
	private void updateExceptionMessage(Object[] updateobjects,Row next,String billField, DataType[] dataTypes,
			int size,StringBuilder exceptionMessage,String[] fieldNames) {
		
		ArrayList<String> fieldNameList = Lists.newArrayList(fieldNames);
		
		// The change checks run once per row (at its first field) and only when the scheduled status
		// is not A. For example, schorderqty
		// 80 against orderqty 100 appends orderQtyChange, 120 against 100 appends
		// orderQtyChangeMore, and equal quantities add nothing. Each message is followed by \n\r.
		if(size == 0 && !"A".equals((next.getString("schschedustatus")))) {
			// equals is called on the boxed materiel value, so that value must not be null.
			if(!next.getLong("materiel").equals(next.getLong("schmateriel"))) {
				exceptionMessage.append(MpsPlanExcepetion.maChange()).append("\n\r");
			}
			if(next.getBigDecimal("schorderqty").compareTo(next.getBigDecimal("orderqty")) < 0) {
				exceptionMessage.append(MpsPlanExcepetion.orderQtyChange()).append("\n\r");
			} else if(next.getBigDecimal("schorderqty").compareTo(next.getBigDecimal("orderqty")) > 0) {
				exceptionMessage.append(MpsPlanExcepetion.orderQtyChangeMore()).append("\n\r");
			}
			if(next.getDate("demanddate").compareTo(next.getDate("schdemanddate")) != 0) {
				exceptionMessage.append(MpsPlanExcepetion.dateChange()).append("\n\r");
			}
			if(next.getLong("sourceunit").compareTo(next.getLong("schsourceunit")) != 0) {
				exceptionMessage.append(MpsPlanExcepetion.unitChange()).append("\n\r");
			}
			// Track number and configuration are compared only when both columns are part of
			// rowMeta.
			if(fieldNameList.contains("tracknumber") && fieldNameList.contains("schtracknumber")) {
				if(next.getLong("tracknumber").compareTo(next.getLong("schtracknumber")) != 0) {
					exceptionMessage.append(MpsPlanExcepetion.tracknumberChange()).append("\n\r");
				}
			}
			if(fieldNameList.contains("configure") && fieldNameList.contains("schconfigure")) {
				if(next.getLong("configure").compareTo(next.getLong("schconfigure")) != 0) {
					exceptionMessage.append(MpsPlanExcepetion.configureChange()).append("\n\r");
				}
			}
		}
		updateobjects[size] = MpsPlanDataSetUtils.get(matchRowMeta, next, billField, dataTypes[size]);
	}
	
	/**
	 * 赋值更新过的
	 * @param updateobjects
	 * @param next
	 * @param exceptionMessage
	 */
	private void setFixUpdateData(Object[] updateobjects,Row next,String exceptionMessage) {
		
		// The order of the tail mirrors buildUpdateSql: fexceptionmessage, then fctxid, then the
		// fid used in the where clause.
		updateobjects[updateobjects.length - 1] = next.getLong("schid");
		
		updateobjects[updateobjects.length - 2] = ctxId;
		
		updateobjects[updateobjects.length - 3] = exceptionMessage;
		
		updataDatas.add(updateobjects);
		
		// Update batches are flushed on their own count, separately from the insert batches.
		if (updataDatas.size() == 5000) {
			
			doSave(false, UPDATA);
		}
		
	}
	
	
	private void endClose() {
		if(!datas.isEmpty()) {
			
			doSave(false, "");
			
			doSave(true, "");
		}
		
		if(!updataDatas.isEmpty()) {
			doSave(false, UPDATA);
		}
	}
	
	/**
	 *  赋值MPS源单
	 * @param next
	 * @param id
	 * @param entityId
	 * @param unscheduEntityFieldMap
	 */
	private void setEntityData(Row next, long id, long entityId, Map<String, String> unscheduEntityFieldMap) {
		
		int size = 0;
		
		Object[] objectsEntity = new Object[realFieldEntityCount];
		
		DataType[] dataTypes = entityRowMeta.getDataTypes();
		
		next.getBigDecimal("orderqty");
		
		for(String fieldName:entityRowMeta.getFieldNames()) {
			
			String billField = unscheduEntityFieldMap.get(fieldName);
			
			objectsEntity[size] = MpsPlanDataSetUtils.get(matchRowMeta, next, billField, dataTypes[size]);
			
			size++;

		}
		
		// At this point size equals the entity field count, so the fixed values land in the three
		// slots reserved by realFieldEntityCount. This relies on entityRowMeta having as many
		// fields as unscheduEntityFieldMap has entries.
		setEntityFixedField(size,id,entityId,objectsEntity);
		
		entityDatas.add(objectsEntity);
	}
	
	/**
	 * 赋值MPS需求源单字段
	 * @param size
	 * @param id
	 * @param entityId
	 * @param objectsEntity
	 */
	private void setEntityFixedField(int size, long id, long entityId, Object[] objectsEntity) {
				
		objectsEntity[size++] = id;
		// The sequence is always 1, because each header gets a single entry row.
		objectsEntity[size++] = 1;
		objectsEntity[size++] = entityId;
		
	}

	/**
	 * 赋值MPS固定字段
	 * @param unscheduFieldSet
	 * @param objects
	 * @param id
	 * @param billno
	 */
	private void setFixedField(Set<String> unscheduFieldSet, Object[] objects, long id, String billno) {

		int size = rowMeta.getFieldCount();

		// Walks the same set instance that buildInsertSql walked, so each value lines up with its
		// column; fields not named in these branches stay null.
		for (String field : unscheduFieldSet) {
			if ("fid".equals(field)) {
				objects[size] = id;
			} else if ("fbillno".equals(field)) {
				objects[size] = billno;
			} else if ("fbillstatus".equals(field) || "fschedustatus".equals(field) || "fdatasource".equals(field)) {
				objects[size] = "A";
			}else if("fcreatetime".equals(field)) {
				objects[size] = new Date();
			}else if("fcreatorid".equals(field)) {
				objects[size] = RequestContext.getOrCreate().getCurrUserId();
			}else if("fctxid".equals(field)) {
				objects[size] = ctxId;
			}
			size++;
		}
	}
	
	/**
	 * 数据保存
	 */
	private void doSave(Boolean isEntity,String sign) {
		// The update sign takes precedence over isEntity. Each branch clears its list after
		// executing, so the next batch starts empty.
		if(UPDATA.equals(sign)) {
			DB.executeBatch(dbRoute, updateSql, updataDatas);
			updataDatas.clear();
		}else if(isEntity) {
			DB.executeBatch(dbRoute, insertEntitySql, entityDatas);
			entityDatas.clear();
		}else {
			DB.executeBatch(dbRoute, insertSql, datas);
			datas.clear();
		}
	}
	 /**
	 * 构建更新sql
	 * @return
	 */
	private String buildUpdateSql() {
		StringBuilder sqlBuilder = new StringBuilder("update t_mps_unscheduledorders set  ");
        for (Field field : rowMeta.getFields()) {
        	// These two columns are written by the fixed tail, so they are skipped here to avoid
        	// assigning them twice. With rowMeta fields fa and fb the result is update
        	// t_mps_unscheduledorders set  fa=?,fb=?,fexceptionmessage = ?,fctxid = ?  where fid =
        	// ?.
        	if("fexceptionmessage".equals(field.getAlias()) || "fctxid".equals(field.getAlias())) {
        		continue;
        	}
        	sqlBuilder.append(field.getAlias()).append('=').append('?').append(',');
        }
        sqlBuilder.append("fexceptionmessage = ?,").append("fctxid = ?").append("  where").append(' ').append("fid = ?");
        return sqlBuilder.toString();
	}
	
	
	/**
	 * 构建插入SQL
	 * @param unscheduFieldSet 
	 * @return
	 */
	private String buildInsertSql(Set<String> unscheduFieldSet) {

		StringBuilder sqlBuilder = new StringBuilder("insert into t_mps_unscheduledorders(");
		for (Field field : rowMeta.getFields()) {
			sqlBuilder.append(field.getAlias()).append(',');
		}
		int j = 0;
		for (String field : unscheduFieldSet) {
			sqlBuilder.append(field);
			j++;
			if (unscheduFieldSet.size() != j) {
				sqlBuilder.append(',');
			}
		}
		sqlBuilder.append(')').append(" values (");
		// One placeholder per column: with 2 rowMeta fields and 3 fixed fields realFieldCount is
		// 5, giving four "?," and then a closing "?".
		for (int i = 0; i < realFieldCount - 1; i++) {
			sqlBuilder.append('?').append(',');
		}
		sqlBuilder.append("?").append(')');
		return sqlBuilder.toString();
	}

	/**
	 * 构建插入SQL
	 * 
	 * @return
	 */
	private String buildInsertEntitySql() {

		StringBuilder sqlBuilder = new StringBuilder("insert into t_mps_unscheduledentry(");
		for (Field field : entityRowMeta.getFields()) {
			sqlBuilder.append(field.getAlias()).append(',');
		}

		sqlBuilder.append("fid").append(',').append("fseq").append(',').append("fentryid").append(')')
				.append(" values (");
		// The placeholders cover the entry fields plus fid, fseq and fentryid, in the same order
		// that setEntityFixedField fills them.
		for (int i = 0; i < entityRowMeta.getFieldCount(); i++) {
			sqlBuilder.append('?').append(',');
		}
		sqlBuilder.append("?").append(',').append("?").append(',').append("?").append(')');
		return sqlBuilder.toString();
	}
	
	/**
	 * 获取表结构
	 * @param demandDetailFieldMap
	 * @param unscheduFieldSet
	 * @return
	 */
	private RowMeta getRowMeta(Map<String, String> demandDetailFieldMap, Set<String> unscheduFieldSet) {
		
		String[] fieldNames = mappingrowMeta.getFieldNames(); 
		
		List<String> initFiled = new ArrayList<>(Arrays.asList(fieldNames));

    	List<Field> fields = new ArrayList<>(10);
    	
        DataEntityPropertyCollection properties = getEntryProperties(false);
        
        for (IDataEntityProperty property : properties) {
            Class<?> propertyType = property.getPropertyType();
            if (property.isDbIgnore() || propertyType == null) {
                continue;
            }
            String fieldAlias = property.getName();
            // Reference properties end in _id, and split keeps the text before the first _id, so
            // material_id becomes material and matches the demand column name.
            if (fieldAlias.endsWith("_id")) {
            	fieldAlias = fieldAlias.split("_id")[0];
            }
            // Only properties whose name is a demand data column are kept. fexceptionmessage,
            // fctxid and the fixed fields are excluded because the insert and update statements
            // add them separately.
            if(initFiled.contains(fieldAlias) && property.getAlias() != null && !property.getAlias().isEmpty()
            		&&  !"fexceptionmessage".equals(property.getAlias()) && !"fctxid".equals(property.getAlias()) && !unscheduFieldSet.contains(property.getAlias())) {
            	fields.add(MpsPlanDataSetUtils.getField(property));
            	// This alias-to-name entry lets getRowMetaData fetch the column's value from the
            	// matched row.
            	demandDetailFieldMap.put(property.getAlias(), fieldAlias);
            }
        }
		return new RowMeta(fields.toArray(new Field[0]));
	}
	
	/**
	 * 获取分录表结构
	 * @return
	 */
	private RowMeta getEntityRowMeta() {
		
		String[] fieldNames = mappingrowMeta.getFieldNames();
		
		List<String> initFiled = new ArrayList<>(Arrays.asList(fieldNames));
		
		// The two quantity columns are always accepted, even when the demand data has no such
		// field.
		if(!initFiled.contains("entryentity.unscheduledqty")) {initFiled.add("entryentity.unscheduledqty");}
		
		if(!initFiled.contains("entryentity.assaginedqty")) {initFiled.add("entryentity.assaginedqty");}
				
		List<Field> fields = new ArrayList<Field>(10);
		
		DataEntityPropertyCollection properties = getEntryProperties(true);
		
		for (IDataEntityProperty property : properties) {
			if (property.isDbIgnore()) {continue;}
			String fieldAlias = property.getName();
			if (fieldAlias.endsWith("_id")) {fieldAlias = fieldAlias.split("_id")[0];}
		    // Entry fields appear in the demand data under the entryentity. prefix.
		    fieldAlias = "entryentity." + fieldAlias;
		    if(initFiled.contains(fieldAlias) && property.getAlias() != null && !property.getAlias().isEmpty()) {
		    	fields.add(MpsPlanDataSetUtils.getField(property));
		    }
		}
		return new RowMeta(fields.toArray(new Field[0]));
	}
	

	/**
	 * 获取实体或分录属性集合
	 * @param isEntity
	 * @return
	 */
	private DataEntityPropertyCollection getEntryProperties(Boolean isEntity) {
		DataEntityPropertyCollection properties;
		// true reads the item properties of the entryentity collection; false reads the header
		// properties.
		if(isEntity) {
			EntryProp entryProp = (EntryProp) getMainEntityType().getProperty("entryentity");
			properties = entryProp.getDynamicCollectionItemPropertyType().getProperties();
        }else {properties=getMainEntityType().getProperties();}
		return properties;
	}
	
    /**
     * 获取主实体类型
     *
     * @return MainEntityType
     */
    private MainEntityType getMainEntityType() {
        return MetadataServiceHelper.getDataEntityType("mps_unscheduledorders");
    }
    
    /**
     * Both this method and getDataCount return the count estimated in the constructor, not the
     * number of rows actually inserted.
     */
    public int getDataSize() {
    	return dataCount;
    }

	public int getDataCount() {
		return dataCount;
	}

	public void setDataCount(int dataCount) {
		this.dataCount = dataCount;
	}

	public int getUpdataCount() {
		return updataCount;
	}

	public void setUpdataCount(int updataCount) {
		this.updataCount = updataCount;
	}
    
}
