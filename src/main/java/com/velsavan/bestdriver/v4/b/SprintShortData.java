/*
 * Carries a sprint's daily scores, goal and current day for display, and at construction computes
 * the average of the positive scores and whether there are none. The default form has 30 zero
 * scores, goal 70 and day 0, so it is empty with average 0.
 */
package com.velsavan.bestdriver.v4.b;

import java.util.Arrays;

public class SprintShortData
{
	private int dailyScores[]
			= new int[30];
	private int goalScore;
	private int currentDay;
	private int avgScore;
	private boolean isEmpty;

	public SprintShortData()
	{
		currentDay = 0;
		goalScore = 70;
		computeAverage();
	}

	public SprintShortData(final int[] scores, final int currentDay, final int goalScore)
	{
		this.dailyScores = scores;
		this.currentDay = currentDay;
		this.goalScore = goalScore;
		computeAverage();
	}

	/**
	 * Zeros are skipped as days without a score: {80, 0, 71} gives 151 / 2 = 75 by integer
	 * division.
	 */
	private void computeAverage()
	{
		int count = 0;
		for (final int score : dailyScores)
		{
			if (score > 0)
			{
				count += 1;
				this.avgScore += score;
			}
		}
		this.isEmpty = count == 0;
		if (!isEmpty)
		{
			this.avgScore /= count;
		}
	}

	public int[] getDailyScores()
	{
		return dailyScores;
	}

	public int getGoalScore()
	{
		return goalScore;
	}

	public int getAvgScore()
	{
		return avgScore;
	}

	public int getCurrentDay()
	{
		return currentDay;
	}

	public boolean isEmpty()
	{
		return isEmpty;
	}

	@Override
	public String toString()
	{
		return "SprintShortData{" +
				"dailyScores=" + Arrays.toString(dailyScores) +
				", goalScore=" + goalScore +
				", currentDay=" + currentDay +
				", avgScore=" + avgScore +
				", isEmpty=" + isEmpty +
				'}';
	}
}
