/*
 * Texts of the exception messages written to unscheduled orders: what changed in a demand since
 * its order was saved, and why an order could not go to a production line.
 */
package kd.mmc.mps.common.consts;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each method loads its text through ResManager when called, by its key in the PROJECT resource
 * project, with the Chinese text as the default.
 */
public class MpsPlanExcepetion {

	/**
	 * The resource project the keys are looked up in; the keys MpsPlanExcepetion_0 to
	 * MpsPlanExcepetion_11 must stay distinct within it.
	 */
	private static final String PROJECT = "mmc-mps-common";

	public static String maChange() {
		return ResManager.loadKDString("需求物料发生变化。", "MpsPlanExcepetion_0", PROJECT);
	}

	public static String orderQtyChange() {
		return ResManager.loadKDString("需求数量增加。", "MpsPlanExcepetion_1", PROJECT);
	}

	public static String orderQtyChangeMore() {
		return ResManager.loadKDString("需求数量减少。", "MpsPlanExcepetion_2", PROJECT);
	}

	public static String dateChange() {
		return ResManager.loadKDString("需求日期发生变化。", "MpsPlanExcepetion_3", PROJECT);
	}

	public static String unitChange() {
		return ResManager.loadKDString("需求单位发生变化。", "MpsPlanExcepetion_4", PROJECT);
	}

	public static String tracknumberChange() {
		return ResManager.loadKDString("跟踪号发生变化。", "MpsPlanExcepetion_5", PROJECT);
	}

	public static String configureChange() {
		return ResManager.loadKDString("配置号发生变化。", "MpsPlanExcepetion_6", PROJECT);
	}

	public static String exsitProLine() {
		return ResManager.loadKDString("订单已有生产线。", "MpsPlanExcepetion_7", PROJECT);
	}

	/**
	 * The {0} placeholder in the text is filled with lineId.
	 */
	public static String productionNotExist(String lineId) {
		return ResManager.loadKDString("生产线{0}不存在。", "MpsPlanExcepetion_8", PROJECT, lineId);
	}

	public static String noOtherLineSchedu() {
		return ResManager.loadKDString("生产线产能不足，不考虑其他生产线。", "MpsPlanExcepetion_9", PROJECT);
	}

	/**
	 * lines fills {0} as one string, so several lines must already be joined into it.
	 */
	public static String noLineSchedu(String lines) {
		return ResManager.loadKDString("生产线{0}产能不足，未排产。", "MpsPlanExcepetion_10", PROJECT, lines);
	}

	/**
	 * The line split stores this as the entry message of an order that gets no line, as the test's
	 * spoke order with line "-" shows.
	 */
	public static String noMatToProduction() {
		return ResManager.loadKDString("物料没有可生产的生产线。", "MpsPlanExcepetion_11", PROJECT);
	}
}
