/*
 * Holds one driver's entry for display: name, title, icon, badge, rank and a movement direction
 * taken from the change in position since last month. Whether the entry is the current user is
 * first inferred from the name and can be overridden with setCurrentUser. Driver indices are
 * attached separately and stay null until setDriversIndices is called.
 */
package com.velsavan.bestdriver.v4.b;

import android.graphics.drawable.BitmapDrawable;

import com.velsavan.bestdriver.v3.model.VirtualDriversManager;
import com.velsavan.bestdriver.v3.model.drivers.VirtualDriver;

public class DriverEntry
{
	private String name;
	private String title;
	private BitmapDrawable icon;
	private VirtualDriver.PositionDirection direction;
	private boolean currentUser;
	private BitmapDrawable badge;
	private int rank;
	private VirtualDriversManager.DriversIndices driversIndices;

	public DriverEntry(final String name, final String title, final BitmapDrawable icon, final int positionDiffFromLastMonth, final BitmapDrawable badge, final int rank)
	{
		// A null name becomes empty, so the comparison below cannot throw.
		this.name = name == null ? "" : name;
		this.title = title;
		this.icon = icon;
		this.badge = badge;
		this.rank = rank;
		// The match ignores case, so "You" also marks the current user.
		this.currentUser = this.name.equalsIgnoreCase("you");
		// Only the sign matters: +3 gives up, -1 gives down and 0 gives neutral.
		if (positionDiffFromLastMonth > 0)
		{
			direction = VirtualDriver.PositionDirection.up;
		}
		else if (positionDiffFromLastMonth < 0)
		{
			direction = VirtualDriver.PositionDirection.down;
		}
		else
		{
			direction = VirtualDriver.PositionDirection.neutral;
		}
	}

	public VirtualDriversManager.DriversIndices getDriversIndices()
	{
		return driversIndices;
	}

	public void setDriversIndices(VirtualDriversManager.DriversIndices driversIndices)
	{
		this.driversIndices = driversIndices;
	}

	public void setCurrentUser(final boolean currentUser)
	{
		this.currentUser = currentUser;
	}

	public int getRank()
	{
		return rank;
	}

	public BitmapDrawable getBadge()
	{
		return badge;
	}

	public String getName()
	{
		return name;
	}

	public String getTitle()
	{
		return title;
	}

	public boolean isCurrentUser()
	{
		return currentUser;
	}

	public BitmapDrawable getIcon()
	{
		return icon;
	}

	public VirtualDriver.PositionDirection getDirection()
	{
		return direction;
	}
}
