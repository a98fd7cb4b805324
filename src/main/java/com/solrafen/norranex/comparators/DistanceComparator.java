/*
 * Sorts businesses by their stored distance, smallest first, so that search results can be listed
 * nearest first.
 */
package com.solrafen.norranex.comparators;

import com.solrafen.norranex.config.controls.Business;

import java.util.Comparator;

/**
 * Orders businesses nearest first.
 */
public class DistanceComparator implements Comparator<Business> {

    @Override
    public int compare(Business lhs, Business rhs) {
        // Double.compare gives a total order: comparing 0.8 with 2.5 returns a negative number, so
        // 0.8 comes first, and NaN sorts after every number.
        return Double.compare(lhs.getDistance(), rhs.getDistance());
    }
}
