package com.quanetro.calendar;

/**
 * Thrown by DateUtils when a date or date-time text cannot be read.
 */
public class DateException extends Exception {

	private static final long serialVersionUID = 1L;

	public DateException(String message) {
		super(message);
	}
}
