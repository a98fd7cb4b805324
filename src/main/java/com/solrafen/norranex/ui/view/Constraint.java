/*
 * Layout constraint read from JSON: it ties one edge, size or centre of a control to a property of
 * another control, or to the PARENT or CONTENT names, with an integer constant and a multiplier.
 * Jackson ignores the type entirely, and custom Gson adapters turn the two enum fields from their
 * strings. Both enums map case-insensitive names to integer codes.
 */
package com.solrafen.norranex.ui.view;

import com.fasterxml.jackson.annotation.JsonIgnoreType;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.JsonAdapter;
import com.solrafen.norranex.json.adapters.constraints.BindedPropertyAdapter;
import com.solrafen.norranex.json.adapters.constraints.ConstraintTypeAdapter;

@JsonIgnoreType
public final class Constraint {

	/**
	 * Excluded from Gson in both directions; as static fields, Gson skips them anyway.
	 */
	@Expose(serialize = false, deserialize = false)
	public final static String PARENT = "parent";
	@Expose(serialize = false, deserialize = false)
	public final static String CONTENT = "content";

	@Expose(serialize = false)
	private String bindedToControl;

	@Expose(serialize = false)
	@JsonAdapter(BindedPropertyAdapter.class)
	private BindedProperty bindedToProperty;

	@Expose(serialize = false)
	@JsonAdapter(ConstraintTypeAdapter.class)
	private ConstraintType constraintType;

	@Expose(serialize = false)
	private int constant;

	@Expose(serialize = false)
	private double multiplier;

	public Constraint() {
	}

	public Constraint(ConstraintType constraintType, String bindedToControl,
	        BindedProperty bindedToProperty, int constant, double multiplier) {
		super();
		this.constraintType = constraintType;
		this.bindedToControl = bindedToControl;
		this.bindedToProperty = bindedToProperty;
		this.constant = constant;
		this.multiplier = multiplier;
	}

	/**
	 * Edges carry distinct integer codes and width, height and the centres carry -1. The codes
	 * match those of the same-named ConstraintType.
	 */
	public enum BindedProperty {
		TOP(3, "top"), LEFT(
				6, "left"), WIDTH(-1, "width"), HEIGHT(
				-1, "height"), RIGHT(7, "right"), BOTTOM(
				4, "bottom"), CENTER_X(-1,
				"centerX"), CENTER_Y(-1, "centerY");

		private int value;
		private String stringValue;

		private BindedProperty(int value, String stringValue) {
			this.value = value;
			this.stringValue = stringValue;
		}

		public int getValue() {
			return value;
		}

		public String getStringValue() {
			return stringValue;
		}

		@Override
		public String toString() {
			return getStringValue();
		}

		/**
		 * Case-insensitive match on the string name, so "CENTERX" gives CENTER_X. An unknown or
		 * null name throws IllegalArgumentException, since equalsIgnoreCase(null) is false.
		 */
		public static BindedProperty getEnum(String value) {
			for (BindedProperty v : values())
				if (v.getStringValue().equalsIgnoreCase(value))
					return v;
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Same names and integer codes as BindedProperty, with the constructor arguments in the
	 * opposite order (string first).
	 */
	public enum ConstraintType {
		TOP("top", 3), BOTTOM("bottom",
				4), LEFT("left",
				6), RIGHT("right",
				7), WIDTH("width", -1), HEIGHT(
				"height", -1), CENTER_X("centerX", -1), CENTER_Y("centerY", -1);

		private String value;
		private int intValue;

		private ConstraintType(String value, int intValue) {
			this.value = value;
			this.intValue = intValue;
		}

		public String getValue() {
			return value;
		}

		public int getIntValue() {
			return intValue;
		}

		@Override
		public String toString() {
			return getValue();
		}

		/**
		 * The same lookup as BindedProperty.getEnum: case-insensitive, and it throws
		 * IllegalArgumentException for an unknown or null name.
		 */
		public static ConstraintType getEnum(String value) {
			for (ConstraintType v : values())
				if (v.getValue().equalsIgnoreCase(value))
					return v;
			throw new IllegalArgumentException();
		}
	}

}
