package com.quanetro.stargate;

/**
 * This interface is for listening to sync state call backs.
 * Each class needs to implement all of the methods here.
 */
public interface StargateSyncListener {
	/**
	 * Callers get all five callbacks; the int and String arguments carry whatever the sync engine
	 * passes, with no range checked here.
	 */
	public void MessageSendFinished(int nSentMessageCount);
	public void HasChangesFromServer(String sServerCmd);
	public void HasChangesFromUser();
	public void SyncStarted();
	public void SyncStopped(int nReason);
}
