package com.quanetro.stargate;

/**
 * Told by StargateSDCardMonitor when the card becomes usable or stops being usable; action is
 * the media broadcast's action.
 */
public interface StargateSDCardListener
{
	public void CardMounted(String action);

	public void CardUnmounted(String action);
}
