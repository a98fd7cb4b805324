/*
 * Implementations differ in where the URL comes from, such as a string resource.
 */
package com.solrafen.norranex.application;

/**
 * Gives the URL that every app-server command is posted to.
 */
public interface ProcessorUrlProvider {

    String getProcessorUrl();
}
