/*
 * The working calendar of one production line on one day: whether the line works that day, its
 * shifts with their capacity, and the material the line holds at the start of the day (0: none).
 * It is built from a stored daily-capacity record (mps_prodctcalandcapacity: line, day, day type,
 * initial material, shift rows with begin/end seconds and capacity hours) or from the shift system
 * of the line's rule and the day type of its working calendar. Day types: "1" work day, "2" rest
 * day, "3" holiday, "4" line without a working calendar (works every day); a day the calendar does
 * not cover (null) is no work day. Shifts are kept on work days only. The list helpers read the
 * models of one line inside a window of days, both ends included.
 */
package kd.mmc.mps.calcnode.model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mps.calcnode.newcalc.MpsPlanSchemeModel;

public class MpsWorkingCalendarModel {
    private static final BigDecimal HOUR = BigDecimal.valueOf(3600);

    private long proLineid;
    private long date;
    private Boolean workDay = Boolean.FALSE;
    private long initMat;
    private final List<MpsShiftModel> shiftModels = new ArrayList<>(4);

    public MpsWorkingCalendarModel() {
    }

    /** From a daily-capacity record; a shift row without capacity offers its whole length. */
    public MpsWorkingCalendarModel(DynamicObject workingCalendar, MpsPlanSchemeModel scheme) {
        this.proLineid = workingCalendar.getLong("prolinenum_id");
        this.date = dayStart(workingCalendar.getDate("caldate"));
        this.workDay = isWorkDay(workingCalendar.getString("daytype"));
        this.initMat = workingCalendar.getLong("initmaterial_id");
        for (DynamicObject row : workingCalendar.getDynamicObjectCollection("entryentity")) {
            addShift(row.getLong("id"), row.getLong("begintime"), row.getLong("endtime"),
                    row.get("capacity") == null ? null : row.getBigDecimal("capacity"));
        }
    }

    /** From the shift system of a line for one day of the given day type. */
    public MpsWorkingCalendarModel(DynamicObject classSystem, Date day, String workDayInfo, Long lineId) {
        this.proLineid = lineId;
        this.date = dayStart(day);
        this.workDay = isWorkDay(workDayInfo);
        for (DynamicObject row : classSystem.getDynamicObjectCollection("entryentity")) {
            addShift(row.getLong("id"), row.getLong("begintime"), row.getLong("endtime"), null);
        }
    }

    private static boolean isWorkDay(String dayType) {
        return "1".equals(dayType) || "4".equals(dayType);
    }

    private void addShift(long shiftId, long begin, long end, BigDecimal hours) {
        if (!workDay) {
            return;
        }
        if (hours == null) {
            long seconds = end < begin ? end + 86400 - begin : end - begin;
            hours = BigDecimal.valueOf(seconds).divide(HOUR, 6, RoundingMode.HALF_UP);
        }
        MpsShiftModel shift = new MpsShiftModel();
        shift.setShiftId(shiftId);
        shift.setBeginTime(begin);
        shift.setEndTime(end);
        shift.setWorkTime(hours);
        shift.setRemainingCapacity(hours);
        shiftModels.add(shift);
    }

    private static long dayStart(Date day) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(day);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private static boolean inWindow(MpsWorkingCalendarModel m, Date begin, Date end) {
        return m.date >= dayStart(begin) && m.date <= dayStart(end);
    }

    /** Work time of the line's work days in the window, in seconds. */
    public BigDecimal getLineDateTime(List<MpsWorkingCalendarModel> calendars, long lineId, Date begin, Date end) {
        BigDecimal seconds = BigDecimal.ZERO;
        for (MpsWorkingCalendarModel m : calendars) {
            if (m.proLineid == lineId && m.workDay && inWindow(m, begin, end)) {
                for (MpsShiftModel shift : m.shiftModels) {
                    seconds = seconds.add(shift.getWorkTime().multiply(HOUR));
                }
            }
        }
        return seconds;
    }

    /** Number of the line's work days in the window. */
    public Integer getWorkDayNum(List<MpsWorkingCalendarModel> calendars, long lineId, Date begin, Date end) {
        int days = 0;
        for (MpsWorkingCalendarModel m : calendars) {
            if (m.proLineid == lineId && m.workDay && inWindow(m, begin, end)) {
                days++;
            }
        }
        return days;
    }

    /** Line id -> the material the line holds on its first day in the window that names one. */
    public Map<Long, Long> getInitMat(List<MpsWorkingCalendarModel> calendars, Date begin, Date end) {
        Map<Long, Long> lineToMat = new HashMap<>(16);
        Map<Long, Long> lineToDate = new HashMap<>(16);
        for (MpsWorkingCalendarModel m : calendars) {
            Long first = lineToDate.get(m.proLineid);
            if (m.initMat != 0L && inWindow(m, begin, end) && (first == null || m.date < first)) {
                lineToMat.put(m.proLineid, m.initMat);
                lineToDate.put(m.proLineid, m.date);
            }
        }
        return lineToMat;
    }

    public long getInitMat() {
        return initMat;
    }

    public void setInitMat(Long materialId) {
        this.initMat = materialId == null ? 0L : materialId;
    }

    public Boolean getWorkDay() {
        return workDay;
    }

    public List<MpsShiftModel> getShiftModels() {
        return shiftModels;
    }

    public long getProLineid() {
        return proLineid;
    }

    /** Midnight of the day, epoch milliseconds. */
    public long getDate() {
        return date;
    }
}
