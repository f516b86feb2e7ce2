/*
 * Provides one ascending Comparator over MetricsPageview for each metric, and looks one up by
 * matching its string name against a MetricsTypes value's name. Each constant compares a single
 * getter of the two page views with compareTo, except DIRECTION_CHANGES, which subtracts the int
 * values; in every case a negative result puts o1 first.
 */
package com.dorvatix.services.stats;

import com.dorvatix.dao.filtering.entities.MetricsPageview;
import com.dorvatix.enums.MetricsTypes;

import java.util.Comparator;

public enum MetricsPageViewComparators implements
		Comparator<MetricsPageview> {
	
	MOUSE_DISTANCE("mouseDistance") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getMousedistance().compareTo(o2.getMousedistance());
		}
	},
	SCROLL_DISTANCE("scrollDistance") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getScrolldistance().compareTo(o2.getScrolldistance());
		}
	},
	CLICK_NUMBER("clickNumber") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getClicknumber().compareTo(o2.getClicknumber());
		}
	},
	AVG_MOUSE_SPEED("avgMouseSpeed") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getAvgmousespeed().compareTo(o2.getAvgmousespeed());
		}
	},
	AVG_SCROLL_SPEED("avgScrollSpeed") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getAvgscrollspeed().compareTo(o2.getAvgscrollspeed());
		}
	},
	FIRST_CLICK_TIME("firstClickTime") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getFirstclicktime().compareTo(o2.getFirstclicktime());
		}
	},
	FIRST_MOVE_TIME("firstMoveTime") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getFirstmovetime().compareTo(o2.getFirstmovetime());
		}
	},
	FIRST_SCROLL_TIME("firstScrollTime") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getFirstscrolltime().compareTo(o2.getFirstscrolltime());
		}
	},
	SPEED_CHANGE("speedChange") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			return o1.getSpeedchange().compareTo(o2.getSpeedchange());
		}
	},
	DIRECTION_CHANGES("directionChanges") {
		@Override
		public int compare(MetricsPageview o1, MetricsPageview o2) {
			// Difference of the int values: 3 versus 5 gives -2, placing o1 before o2.
			return o1.getDirectionchanges().intValue() - o2.getDirectionchanges().intValue();
		}
	};
	
	/**
	 * The key getComparator matches against MetricsTypes.getName(); it is compared with equals, so
	 * case and spelling must be identical.
	 */
	String name;

	private MetricsPageViewComparators(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Linear scan over all constants that returns the first whose name equals the type's name, or
	 * null when none matches, so callers must check the result before sorting with it.
	 */
	public static MetricsPageViewComparators getComparator(
			MetricsTypes type) {
		for (MetricsPageViewComparators comparator : MetricsPageViewComparators
				.values()) {
			if (comparator.getName().equals(type.getName())) {
				return comparator;
			}
		}
		return null;
	}
}
