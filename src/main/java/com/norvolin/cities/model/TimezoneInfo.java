/*
 * Plain data for a timezone: names, the standard offset and DST bias in minutes, and two switch
 * rules. Each rule is either a month/week/weekday rule or a day-of-year rule, and toString prints
 * all of it for logging.
 */
package com.norvolin.cities.model;

/**
 * A timezone with its standard and daylight saving time rules. Without rules only the name is
 * known.
 */
public class TimezoneInfo {

	/**
	 * The moment a rule switches the time.
	 */
	public static abstract class Rule {
		/**
		 * Time of day of the switch; the reader sets it for both kinds of rule.
		 */
		public int hour;
		public int minutes;
	}

	/**
	 * The given week (1..5, 5 is the last) and day of week of the month.
	 */
	public static class MonthWeekDayRule extends Rule {
		public int month;
		public int week;
		public int weekDay;

		@Override
		public String toString() {
			return "MonthWeekDayRule[month=" + month + " week=" + week + " weekDay=" + weekDay + " " + hour + ":" + minutes + "]";
		}
	}

	/**
	 * The given day of the year.
	 */
	public static class DayOfYearRule extends Rule {
		public int dayOfYear;
		public boolean feb29isNeverCounted;

		@Override
		public String toString() {
			return "DayOfYearRule[dayOfYear=" + dayOfYear + " feb29isNeverCounted=" + feb29isNeverCounted + " " + hour + ":" + minutes + "]";
		}
	}

	public String timezoneName;
	/**
	 * False when the provider has only the name. The offsets, the bias and the rules then carry no
	 * meaning.
	 */
	public boolean hasTimezoneRules;
	public String standardName;
	public int standardOffsetMin;
	public String dstName;
	public int dstBiasMin;
	/**
	 * Null when the provider's month column for that rule is null.
	 */
	public Rule standardRule;
	public Rule dstRule;

	@Override
	public String toString() {
		return "TimezoneInfo[name=" + timezoneName + " hasRules=" + hasTimezoneRules + " standard=" + standardName
				+ " " + standardOffsetMin + " " + standardRule + " dst=" + dstName + " " + dstBiasMin + " " + dstRule + "]";
	}
}
