package com.dortevia.TimerTask.impl;

import com.peldatec.common.tables.fbschedule.FBScheduleRecord;
import com.peldatec.common.tables.fbschedulehistory.FBScheduleHistoryManager;
import com.peldatec.common.tables.fbschedulehistory.FBScheduleHistoryRecord;
import com.peldatec.eve.event.InvalidTypeException;
import com.peldatec.eve.modules.EVEModule;
import com.peldatec.eve.modules.ScheduleModule;
import com.peldatec.fb.util.FBException;
import com.dortevia.TimerTask.BaseTimerTask;
import com.dortevia.sdk.constants.ScheduleTypeConst;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Base for scheduled tasks: copies the schedule record into ScheduleDetails, records each run in
 * the history table and computes the next run time.
 */
public class BaseTimerTaskImpl extends TimerTask implements BaseTimerTask {

	protected int intervalType = 0;
	protected boolean interval = false;
	protected ScheduleDetails details;
	protected FBScheduleRecord record;
	protected EVEModule eve = null;
	protected HashMap args;
	protected String result = "";
	private Log logger = LogFactory.getLog(BaseTimerTaskImpl.class);

	public BaseTimerTaskImpl() {
	}

	/**
	 * Method to init the timer task element.
	 * 
	 * @param interval
	 *            whether the task has and interval set.
	 * @param intervalType
	 *            the type of interval.
	 * @param record
	 *            the FBScheduleRecord record.
	 * @param initToken
	 *            the server module.
	 * @param args
	 *            the mapped set of arguments.
	 */
	public void init(boolean interval, int intervalType,
			FBScheduleRecord record, Object initToken, HashMap args) {
		this.eve = (EVEModule) initToken;
		this.args = args;
		this.record = record;
		this.interval = interval;
		this.intervalType = intervalType;
		details = new ScheduleDetails();
		details.setSunday(record.getSunday());
		details.setMonday(record.getMonday());
		details.setTuesday(record.getTuesday());
		details.setWednesday(record.getWednesday());
		details.setThursday(record.getThursday());
		details.setFriday(record.getFriday());
		details.setSaturday(record.getSaturday());
		details.setInterval(record.getInterval());
		details.setOccurance(record.getOccurance());
		details.setWeek(record.getWeek());
		// Weekday is filled from getInterval, the same value as the interval, not from a separate
		// weekday field.
		details.setWeekday(record.getInterval());
		// Hours come out in ascending order, 0 to 23, one entry per marked hour; an empty list is
		// possible.
		ArrayList<Integer> hourList = new ArrayList<Integer>();
		if (record.getHour0())
			hourList.add(0);
		if (record.getHour1())
			hourList.add(1);
		if (record.getHour2())
			hourList.add(2);
		if (record.getHour3())
			hourList.add(3);
		if (record.getHour4())
			hourList.add(4);
		if (record.getHour5())
			hourList.add(5);
		if (record.getHour6())
			hourList.add(6);
		if (record.getHour7())
			hourList.add(7);
		if (record.getHour8())
			hourList.add(8);
		if (record.getHour9())
			hourList.add(9);
		if (record.getHour10())
			hourList.add(10);
		if (record.getHour11())
			hourList.add(11);
		if (record.getHour12())
			hourList.add(12);
		if (record.getHour13())
			hourList.add(13);
		if (record.getHour14())
			hourList.add(14);
		if (record.getHour15())
			hourList.add(15);
		if (record.getHour16())
			hourList.add(16);
		if (record.getHour17())
			hourList.add(17);
		if (record.getHour18())
			hourList.add(18);
		if (record.getHour19())
			hourList.add(19);
		if (record.getHour20())
			hourList.add(20);
		if (record.getHour21())
			hourList.add(21);
		if (record.getHour22())
			hourList.add(22);
		if (record.getHour23())
			hourList.add(23);
		details.setHours(hourList);
	}

	/**
	 * Method to perform this task.
	 */
	public synchronized void run() {
		doAction();
	}

	/**
	 * Method to do the work specified by this task.
	 */
	public synchronized void doAction() {
	}

	/**
	 * Method used to get the results of this task.
	 * 
	 * @return String - success or error message.
	 */
	public String getResult() {
		return result;
	}

	/**
	 * Log the error.
	 * 
	 * @param message
	 *            the error message
	 */
	public synchronized void logError(String message) {
		// Errors are stored as the run result, so a failure produces a history row just like a
		// success.
		saveLastRun(message);
	}

	/**
	 * Method to save the result of this task.
	 * 
	 * @param message
	 *            the success or error method.
	 */
	public synchronized void saveLastRun(String message) {
		result = message;
		ScheduleModule sModule = (ScheduleModule) eve
				.getInstance(ScheduleModule.class);
		FBScheduleHistoryManager fbMan = FBScheduleHistoryManager
				.getInstance(eve.getDBManager());
		try {
			Collection hist = fbMan.findBySchedule(record.getID());
			// At most one row is trimmed per run, the one with the lowest ID, so a history above
			// 100 rows shrinks by one each time while a new row is added.
			if (hist.size() > 100) {
				// The cast assumes findBySchedule returns a List; sorting by ID puts the oldest
				// row first.
				Collections.sort((List) hist,
						new Comparator<FBScheduleHistoryRecord>() {
							@Override
							public int compare(FBScheduleHistoryRecord o1,
									FBScheduleHistoryRecord o2) {
								return Integer.valueOf(o1.getID()).compareTo(
										Integer.valueOf(o2.getID()));
							}
						});
				sModule.delete((FBScheduleHistoryRecord) hist.toArray()[0]);
			}
			FBScheduleHistoryRecord histRec = fbMan.getNewRecord();
			histRec.setScheduleID(record.getID());
			histRec.setLastRunTime(new java.util.Date());
			histRec.setError(message);
			sModule.save(histRec);
			sModule.commit();
		} catch (SQLException e) {
			e.printStackTrace();
			sModule.rollback();
		} catch (InvalidTypeException e) {
			e.printStackTrace();
			sModule.rollback();
		}
	}

	/**
	 * Method to get the next hour to run the task.
	 * 
	 * @param now
	 *            the current date and time calendar.
	 * @return NextTime object holding next time to run.
	 */
	protected NextTime getNextTime(Calendar now) {
		int nowHour = now.get(Calendar.HOUR_OF_DAY);
		int next = getNextHour();
		@SuppressWarnings("SuspiciousNameCombination")
		NextTime nt = new NextTime(next, nowHour < next);
		switch (ScheduleTypeConst.getConstant(intervalType)) {
		case HOUR:
		case DAY:
		case MONTH:
		case WEEK:
			// Find next hour
			int hour = now.get(Calendar.HOUR_OF_DAY);
			ArrayList<Integer> hours = details.getHours();
			// A value of -1 means not found yet; both stay -1 when no hour is marked, and -1 then
			// becomes the time slot.
			int lowHour = -1, nextHour = -1;
			for (int listHour : hours) {
				// Picks the smallest marked hour after now; otherwise wraps to the smallest marked
				// hour overall. With hours {2, 14} at 15:00 the result is 2, not today.
				if (listHour > hour) {
					if (listHour < nextHour || nextHour == -1) {
						nextHour = listHour;
					} else if (listHour < lowHour || lowHour == -1) {
						lowHour = listHour;
					}
				} else {
					if (listHour < lowHour || lowHour == -1) {
						lowHour = listHour;
					}
				}
			}
			if (nextHour != -1) {
				nt = new NextTime(nextHour, true);
			} else {
				nt = new NextTime(lowHour, false);
			}
			break;
		case YEAR:
		default:
			break;
		}
		return nt;
	}

	/**
	 * Method to work out the next day to run.
	 * 
	 * @param now
	 *            the current date and time.
	 * @param laterToday
	 *            boolean as to if the schedule occurs later on the current day.
	 * @param details
	 *            the schedule details.
	 * @return calendar of the time the task will next run.
	 */
	private Calendar getNextDay(Calendar now, boolean laterToday,
			ScheduleDetails details) {
		// Starts from the current moment and changes only the date fields; the hour is set later
		// by calculateNextRunTime.
		Calendar next = Calendar.getInstance();
		switch (ScheduleTypeConst.getConstant(intervalType)) {
		case HOUR:
			if (!laterToday) {
				next.set(Calendar.DAY_OF_YEAR, next
						.get(Calendar.DAY_OF_YEAR) + 1);
			}
			break;
		case DAY:
			if (!laterToday) {
				// A daily schedule that is done for today moves ahead by the interval in days; an
				// interval of 3 on day 100 gives day 103.
				next.set(Calendar.DAY_OF_YEAR, next
						.get(Calendar.DAY_OF_YEAR)
						+ details.getInterval());
			}
			break;
		case MONTH:
			if (record.getOpt() == 0) {
				// Day of month
				int day = details.getOccurance();
				// Calendar is lenient, so a month past December rolls into the next year and a day
				// beyond the month's length spills into the following month.
				next.set(Calendar.DATE, day);
				next.set(Calendar.MONTH, now.get(Calendar.MONTH)
						+ details.getInterval());
			} else {
				if (now.get(Calendar.WEEK_OF_MONTH) == 1
						&& details.getWeek() == 1) {
					if (now.get(Calendar.DAY_OF_WEEK) <= details.getWeekday()) {
						next.set(Calendar.MONTH, now.get(Calendar.MONTH));
						next.set(Calendar.WEEK_OF_MONTH, now
								.get(Calendar.WEEK_OF_MONTH));
						next.set(Calendar.DAY_OF_WEEK, details.getWeekday());
					} else {
						next.set(Calendar.MONTH, now.get(Calendar.MONTH));
						next.set(Calendar.WEEK_OF_MONTH, now
								.get(Calendar.WEEK_OF_MONTH));
						next.set(Calendar.DAY_OF_WEEK, details.getWeekday() + 1);
					}
					// Dates after the 27th are pushed back a week, to keep a first-week weekday
					// from landing at the end of the month.
					if (next.get(Calendar.DATE) > 27)
						next.set(Calendar.WEEK_OF_MONTH, next
								.get(Calendar.WEEK_OF_MONTH) + 1);
				} else {
					next.set(Calendar.MONTH, now.get(Calendar.MONTH)
							+ details.getOccurance());
					next.set(Calendar.YEAR, now.get(Calendar.YEAR));
					// The clone keeps getWeekOffset's changes to the calendar from touching next.
					int offset = getWeekOffset((Calendar) next.clone(), details
							.getInterval());
					next.set(Calendar.DAY_OF_WEEK, details.getWeekday());
					next.set(Calendar.WEEK_OF_MONTH, details.getWeek() + offset);
				}
			}
			break;
		case WEEK:
			int dayOfWeek = now.get(Calendar.DAY_OF_WEEK);
			ArrayList<Integer> dayList = details.getDays();
			int lowDay = -1, nextDay = -1;
			for (int markedDay : dayList) {
				// Values come from getDays, 1 = Sunday to 7 = Saturday, which matches
				// Calendar.DAY_OF_WEEK.
				if (markedDay != dayOfWeek) {
					if (markedDay > dayOfWeek) {
						if (markedDay < nextDay || nextDay == -1) {
							nextDay = markedDay;
						}
					} else {
						if (markedDay < lowDay || lowDay == -1)
							lowDay = markedDay;
					}
				} else {
					// Today counts as the next day only if a marked hour is still ahead today;
					// otherwise it wraps round like an earlier day.
					if (laterToday) {
						nextDay = markedDay;
						break;
					}
					lowDay = markedDay;
				}
			}
			if (nextDay != -1) {
				next.set(Calendar.DAY_OF_WEEK, nextDay);
			} else {
				int weekOfYear = now.get(Calendar.WEEK_OF_YEAR);
				// The week interval is added to the current week; in week 1 a day of year of 300
				// or more means week 1 belongs to the next year, so the year moves up.
				if (weekOfYear == 1 && now.get(Calendar.DAY_OF_YEAR) >= 300) {
					next.set(Calendar.YEAR, next.get(Calendar.YEAR) + 1);
				}
				weekOfYear += record.getInterval();
				next.set(Calendar.WEEK_OF_YEAR, weekOfYear);
				next.set(Calendar.DAY_OF_WEEK, lowDay);
			}
			// Guard: a date that lands in the past, or exactly now with no later day this week,
			// moves one week ahead.
			if (next.before(now) || (next.equals(now) && nextDay == -1)) {
				next.add(Calendar.WEEK_OF_YEAR, 1);
			}
			break;
		case YEAR:
			// Day of Year
			int offset = 0;
			if (record.getOpt() == 0) {
				next.set(Calendar.DATE, record.getOccurance());
				next.set(Calendar.MONTH, record.getMnth());
				// A date already past this year, or today with no marked hour left, pushes the
				// run into next year.
				if ((now.get(Calendar.MONTH) > next.get(Calendar.MONTH)
						|| (now.get(Calendar.MONTH) == next.get(Calendar.MONTH)
						&& (now.get(Calendar.DATE) > next.get(Calendar.DATE)
						|| (now.get(Calendar.DATE) == next.get(Calendar.DATE) && !laterToday))))
						&& now.get(Calendar.YEAR) <= next.get(Calendar.YEAR))
					offset++;
				next.set(Calendar.YEAR, now.get(Calendar.YEAR) + offset);
			} else {
				next.set(Calendar.DAY_OF_WEEK, record.getOccurance());
				next.set(Calendar.MONTH, record.getMnth());
				// The weekday option always moves to next year, with the record's week plus one as
				// the week of the month.
				next.set(Calendar.YEAR, now.get(Calendar.YEAR) + 1);
				next.set(Calendar.WEEK_OF_MONTH, record.getWeek() + 1);
			}
			break;
		default:
			break;
		}
		StringBuilder msg = new StringBuilder(
				"*******************************************************NEXT SCHEDULE TIME");
		msg.append("\nThe next scheduled run time is: ").append(next.getTime());
		msg.append("\n*******************************************************NEXT SCHEDULE TIME");
		logger.trace(msg.toString());
		return next;
	}

	/**
	 * Method to get the first hour marked on the record.
	 * 
	 * @return int - the first marked hour, or 23 if none earlier is set.
	 */
	private int getNextHour() {
		if (record.getHour0())
			return 0;
		else if (record.getHour1())
			return 1;
		else if (record.getHour2())
			return 2;
		else if (record.getHour3())
			return 3;
		else if (record.getHour4())
			return 4;
		else if (record.getHour5())
			return 5;
		else if (record.getHour6())
			return 6;
		else if (record.getHour7())
			return 7;
		else if (record.getHour8())
			return 8;
		else if (record.getHour9())
			return 9;
		else if (record.getHour10())
			return 10;
		else if (record.getHour11())
			return 11;
		else if (record.getHour12())
			return 12;
		else if (record.getHour13())
			return 13;
		else if (record.getHour14())
			return 14;
		else if (record.getHour15())
			return 15;
		else if (record.getHour16())
			return 16;
		else if (record.getHour17())
			return 17;
		else if (record.getHour18())
			return 18;
		else if (record.getHour19())
			return 19;
		else if (record.getHour20())
			return 20;
		else if (record.getHour21())
			return 21;
		else if (record.getHour22())
			return 22;
		else
			return 23;
	}

	/**
	 * Method to get the week offset for the week of the month interval.
	 * 
	 * @param calendar
	 *            calendar of date / time.
	 * @param weekday
	 *            the day of the week.
	 * @return the int value of the week offset.
	 */
	private int getWeekOffset(Calendar calendar, int weekday) {
		// Works on a copy: if the given weekday in the first calendar week falls after the 7th,
		// that week is in the previous month, so one more week is needed.
		int offset = 0;
		calendar.set(Calendar.WEEK_OF_MONTH, 1);
		calendar.set(Calendar.DAY_OF_WEEK, weekday);
		int day = calendar.get(Calendar.DATE);
		if (day > 7)
			offset++;
		return offset;
	}

	/**
	 * Method to work out the next date for the scheduled task.
	 * 
	 * @return Date on which the task should run next.
	 */
	public java.util.Date calculateNextRunTime() {
		Calendar now = Calendar.getInstance();
		NextTime nt = getNextTime(now);
		Calendar next = getNextDay(now, nt.isLaterToday(), details);
		// The hour from getNextTime with minutes and seconds zeroed; 14 gives 14:00:00 on the
		// chosen day.
		next.set(Calendar.HOUR_OF_DAY, nt.getTimeSlot());
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		return next.getTime();
	}

	/**
	 * Method used to set the next time for this task.
	 * 
	 * @param task
	 *            the next task to schedule.
	 * @throws FBException
	 *             occurs if the next run time is already in the past.
	 */
	protected void setupNextTimer(TimerTask task) throws FBException {
		Date scheduledDate = calculateNextRunTime();
		Date rightNow = new Date();
		// A past date is rejected instead of scheduled, since Timer would fire it at once; the
		// message lists the schedule settings to help diagnosis.
		if (scheduledDate.before(rightNow)) {
			StringBuilder sb = new StringBuilder(
					"Could not schedule the next run time.");
			sb.append(" Current date : ").append(rightNow.toString());
			sb.append(" scheduled date: ").append(scheduledDate);
			if (details.getSunday())
				sb.append(" Sunday ");
			if (details.getMonday())
				sb.append(" Monday ");
			if (details.getTuesday())
				sb.append(" Tuesday ");
			if (details.getWednesday())
				sb.append(" Wednesday ");
			if (details.getThursday())
				sb.append(" Thursday ");
			if (details.getFriday())
				sb.append(" Friday ");
			if (details.getSaturday())
				sb.append(" Saturday ");
			if (details.getInterval() > 0)
				sb.append(" Interval ");
			if (details.getMonth() > 0)
				sb.append(" Month ");
			if (details.getWeek() > 0)
				sb.append(" Week ");
			if (details.getWeekday() > 0)
				sb.append(" Weekday ");
			if (details.getOccurance() > 0)
				sb.append(" Occurance = ").append(details.getOccurance());
			if (details.getDays().size() > 0) {
				sb.append(" Days : ");
				for (Integer day : details.getDays())
					sb.append(day).append(", ");
			}
			if (details.getHours().size() > 0) {
				sb.append(" Hours : ");
				for (Integer day : details.getHours())
					sb.append(day).append(", ");
			}
			throw new FBException(sb.toString());
		}
		// A daemon thread per run, so pending schedules do not keep the JVM running.
		Timer timer = new Timer("setupNextTimer", true);
		timer.schedule(task, scheduledDate);
	}

	/**
	 * The Class NextTime.
	 */
	protected class NextTime {

		/** The time slot. */
		private int timeSlot = 0;	
		
		/** The later today. */
		private boolean laterToday = false;

		/**
		 * Instantiates a new next time.
		 * 
		 * @param timeSlot
		 *            the time slot
		 * @param laterToday
		 *            the later today
		 */
		public NextTime(int timeSlot, boolean laterToday) {
			this.timeSlot = timeSlot;
			this.laterToday = laterToday;
		}

		/**
		 * Gets the time slot.
		 * 
		 * @return the time slot
		 */
		public int getTimeSlot() {
			return timeSlot;
		}

		/**
		 * Checks if is later today.
		 * 
		 * @return true, if is later today
		 */
		public boolean isLaterToday() {
			return laterToday;
		}

	}

	/**
	 * The Class ScheduleDetails.
	 */
	protected class ScheduleDetails {

		/** The interval. */
		private int interval = -1;
		
		/** The occurance. */
		private int occurance = -1;
		
		/** The week. */
		private int week = -1;
		
		/** The weekday. */
		private int weekday = -1;
		
		/** The option. */
		private int option = -1;
		
		/** The month. */
		private int month = -1;
		
		/** The days. */
		private int[] days = { 0, 0, 0, 0, 0, 0, 0 };
		
		/** The hour list. */
		private ArrayList<Integer> hourList = new ArrayList<Integer>();

		/**
		 * Gets the option.
		 * 
		 * @return the option
		 */
		public int getOption() {
			return option;
		}

		/**
		 * Sets the option.
		 * 
		 * @param opt the new option
		 */
		public void setOption(int opt) {
			this.option = opt;
		}

		/**
		 * Gets the month.
		 * 
		 * @return the month
		 */
		public int getMonth() {
			return month;
		}

		/**
		 * Sets the month.
		 * 
		 * @param mnth the new month
		 */
		public void setMonth(int mnth) {
			this.month = mnth;
		}

		/**
		 * Gets the interval.
		 * 
		 * @return the interval
		 */
		public int getInterval() {
			return interval;
		}

		/**
		 * Sets the interval.
		 * 
		 * @param interval the new interval
		 */
		public void setInterval(int interval) {
			this.interval = interval;
		}

		/**
		 * Gets the occurance.
		 * 
		 * @return the occurance
		 */
		public int getOccurance() {
			return occurance;
		}

		/**
		 * Sets the occurance.
		 * 
		 * @param occur the new occurance
		 */
		public void setOccurance(int occur) {
			this.occurance = occur;
		}

		/**
		 * Gets the week.
		 * 
		 * @return the week
		 */
		public int getWeek() {
			return week;
		}

		/**
		 * Sets the week.
		 * 
		 * @param week the new week
		 */
		public void setWeek(int week) {
			this.week = week;
		}

		/**
		 * Gets the weekday.
		 * 
		 * @return the weekday
		 */
		public int getWeekday() {
			return weekday;
		}

		/**
		 * Sets the weekday.
		 * 
		 * @param week the new weekday
		 */
		public void setWeekday(int week) {
			this.weekday = week;
		}

		/**
		 * Gets the hours.
		 * 
		 * @return the hours
		 */
		public ArrayList<Integer> getHours() {
			return hourList;
		}

		/**
		 * Sets the hours.
		 * 
		 * @param hours the new hours
		 */
		public void setHours(ArrayList<Integer> hours) {
			this.hourList = hours;
		}

		/**
		 * Gets the sunday.
		 * 
		 * @return the sunday
		 */
		public boolean getSunday() {
			// days holds 1 for set and 0 for clear, indexed 0 = Sunday to 6 = Saturday.
			return (days[0] == 1);
		}

		/**
		 * Sets the sunday.
		 * 
		 * @param set the new sunday
		 */
		public void setSunday(boolean set) {
			int value = 0;
			if (set)
				value = 1;
			days[0] = value;
		}

		/**
		 * Gets the monday.
		 * 
		 * @return the monday
		 */
		public boolean getMonday() {
			return (days[1] == 1);
		}

		/**
		 * Sets the monday.
		 * 
		 * @param set the new monday
		 */
		public void setMonday(boolean set) {
			int value = 0;
			if (set)
				value = 1;
			days[1] = value;
		}

		/**
		 * Gets the tuesday.
		 * 
		 * @return the tuesday
		 */
		public boolean getTuesday() {
			return (days[2] == 1);
		}

		/**
		 * Sets the tuesday.
		 * 
		 * @param set the new tuesday
		 */
		public void setTuesday(boolean set) {
			int value = 0;
			if (set)
				value = 1;
			days[2] = value;
		}

		/**
		 * Gets the wednesday.
		 * 
		 * @return the wednesday
		 */
		public boolean getWednesday() {
			return (days[3] == 1);
		}

		/**
		 * Sets the wednesday.
		 * 
		 * @param set the new wednesday
		 */
		public void setWednesday(boolean set) {
			int value = 0;
			if (set)
				value = 1;
			days[3] = value;
		}

		/**
		 * Gets the thursday.
		 * 
		 * @return the thursday
		 */
		public boolean getThursday() {
			return (days[4] == 1);
		}

		/**
		 * Sets the thursday.
		 * 
		 * @param set the new thursday
		 */
		public void setThursday(boolean set) {
			int value = 0;
			if (set)
				value = 1;
			days[4] = value;
		}

		/**
		 * Gets the friday.
		 * 
		 * @return the friday
		 */
		public boolean getFriday() {
			return (days[5] == 1);
		}

		/**
		 * Sets the friday.
		 * 
		 * @param set the new friday
		 */
		public void setFriday(boolean set) {
			int value = 0;
			if (set)
				value = 1;
			days[5] = value;
		}

		/**
		 * Gets the saturday.
		 * 
		 * @return the saturday
		 */
		public boolean getSaturday() {
			return (days[6] == 1);
		}

		/**
		 * Sets the saturday.
		 * 
		 * @param set the new saturday
		 */
		public void setSaturday(boolean set) {
			int value = 0;
			if (set)
				value = 1;
			days[6] = value;
		}

		/**
		 * Gets the days.
		 * 
		 * @return the days
		 */
		public ArrayList<Integer> getDays() {
			ArrayList<Integer> tmpList = new ArrayList<Integer>();
			for (int i = 0; i < days.length; i++) {
				int day = days[i];
				if (day == 1)
					tmpList.add(i + 1);
			}
			return tmpList;
		}

	}

}
