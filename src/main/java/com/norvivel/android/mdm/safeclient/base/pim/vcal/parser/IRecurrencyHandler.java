/*
 * Declares callbacks for a parsed recurrence rule: start and end around it, a setter with an
 * interval for each of the daily, weekly, monthly and yearly kinds, adders for days, weekdays and
 * months, and an end date or a count.
 */
package com.norvivel.android.mdm.safeclient.base.pim.vcal.parser;

public interface IRecurrencyHandler
{
    public void start();

    public void end();

    public void setEndDate(String date);

    public void setDuration(int count);

    public void setDailyRule(int interval);

    public void setWeeklyRule(int interval);

    public void addWeekDay(int weekDay);

    public void setMonthlyRule(int interval);

    public void addWeekDayOfMonth(int weekDay, int num);

    public void addDayOfMonth(int day);

    public void addLastDayOfMonth();

    public void setYearlyRule(int interval);

    public void addDayOfYear(int day);

    public void addMonthOfYear(int month);
}
