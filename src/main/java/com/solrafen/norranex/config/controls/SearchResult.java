package com.solrafen.norranex.config.controls;

/**
 * One result of a search button's search.
 */
public class SearchResult {
}
