/*
 * Same method name as HasDefaultValue, so one class can implement both with a single method.
 */
package com.solrafen.norranex.interfaces;

/**
 * A control whose default value is a formula, calculated when the form opens.
 */
public interface HasDefaultValueByFormula {

    String getDefaultValue();
}
