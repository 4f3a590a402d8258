/*
 * Keeps one persisted 30-day sprint, made of a goal, a sprint number, a start time and a score per
 * day, saved through app preferences with Gson-named fields. getInstance loads it, or creates
 * sprint 1 with goal 80. recordScore writes today's TripStatistics average into the slot for the
 * current day; once more than 30 days have passed, it first starts a new sprint with an adjusted
 * goal. toShortData hands a copy of the scores to the display model.
 */
package com.velsavan.bestdriver.v4.b;

import java.util.Calendar;

import com.velsavan.bestdriver.app.SharedComponents;
import com.velsavan.bestdriver.v3.model.TripStatistics;
import com.google.gson.annotations.SerializedName;

public class SprintTracker
{
	public static final transient String TAG = SprintTracker.class.getCanonicalName();

	private static SprintTracker instance;
	private static final transient Object LOCK = new Object();

	@SerializedName("sprintNum") private int sprintNum;
	@SerializedName("startDate") private long startDate;
	@SerializedName("goal") private int goal;
	@SerializedName("scores") private int scores[];

	public static synchronized SprintTracker getInstance()
	{
		if (instance == null)
		{
			instance = SharedComponents.getAppPreferences().getSprInfo();

			if (instance == null)
			{
				create(0, 1);
			}
		}
		return instance;
	}

	private static synchronized void create(final int goal, final int sprintNum)
	{
		instance = new SprintTracker(goal, sprintNum);
		instance.save();
	}

	private SprintTracker(final int goal, final int sprintNum)
	{
		// A goal of 0 means none was given, so 80 is used.
		this.goal = goal == 0 ? 80 : goal;
		this.sprintNum = sprintNum;
		this.scores = new int[30];
		this.startDate = System.currentTimeMillis();
	}

	public static void recordScore()
	{
		final SprintTracker tracker = SprintTracker.getInstance();
		// On day 31 or later the sprint is over and is replaced before the score is recorded.
		if (tracker.daysElapsed() > tracker.scores.length)
		{
			int newGoal = tracker.goal;
			if (tracker.averageScore() >= tracker.goal)
			{
				newGoal += 5;
				TripStatistics.getInstance().incrementSessionCount();
			}
			else
			{
				newGoal -= 5;
			}
			// The goal is clamped to 80–100: goal 80 with average 78 drops to 75 and is raised
			// back to 80, and a met goal of 100 rises to 105 and is capped at 100.
			final int tmp = Math.max(80, newGoal);
			newGoal = Math.min(100, tmp);
			create(newGoal, instance.sprintNum + 1);
		}
		// Uses the static instance because create may have replaced the tracker fetched above; a
		// new sprint is on day 1, so it writes index 0.
		final int days = instance.daysElapsed();
		final TripStatistics stats = TripStatistics.getInstance();
		instance.scores[days - 1] = stats.getAverage();
		instance.save();
	}

	public SprintShortData toShortData()
	{
		final int copy[] = new int[scores.length];
		System.arraycopy(scores, 0, copy, 0, scores.length);
		return new SprintShortData(copy, daysElapsed(), goal);
	}

	private int averageScore()
	{
		int total = 0;
		int count = 0;
		for (final int score : scores)
		{
			if (score > 0)
			{
				++count;
				total += score;
			}
		}
		return count == 0 ? 0 : total / count;
	}

	// Calendar days since the sprint started, counting the start day as day 1.
	private int daysElapsed()
	{
		final Calendar calendar = Calendar.getInstance();
		final int today = calendar.get(Calendar.DAY_OF_YEAR);
		calendar.setTimeInMillis(startDate);
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		int days = 1;
		while (today != day)
		{
			calendar.add(Calendar.DAY_OF_YEAR, 1);
			day = calendar.get(Calendar.DAY_OF_YEAR);
			days++;
		}
		return days;
	}

	private void save()
	{
		synchronized (LOCK)
		{
			SharedComponents.getAppPreferences().saveSprInfo(this);
		}
	}
}
