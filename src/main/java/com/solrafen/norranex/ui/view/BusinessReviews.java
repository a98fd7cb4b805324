/*
 * Holds a page of reviews along with the totals the server sends for it, filled through setters.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.network.transferobjects.Review;

import java.util.List;

/**
 * A page of a business's reviews with the total count and the average rating the server reports.
 */
public class BusinessReviews {
    /**
     * Set apart from the list, so it can be larger than reviews.size() when only part of the
     * reviews is held.
     */
    private int totalReviews;
    private double averageRating;
    /**
     * Null until setReviews is called.
     */
    private List<Review> reviews;

    public int getTotalReviews() {
        return totalReviews;
    }

    public void setTotalReviews(int totalReviews) {
        this.totalReviews = totalReviews;
    }

    public double getAverageRating() {
        return averageRating;
    }

    public void setAverageRating(double averageRating) {
        this.averageRating = averageRating;
    }

    public List<Review> getReviews() {
        return reviews;
    }

    public void setReviews(List<Review> reviews) {
        this.reviews = reviews;
    }
}
