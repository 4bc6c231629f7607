/*
 * Declares callbacks for loaded data, data diffs and loaded accounts; data and diff notifications
 * carry type, id, version and query id.
 */
package com.norvolin.contacts2;

public interface JContactsCallbacksHelper2 {
	public boolean hasRegisteredCallbacks();
	
	public void notifyDataLoaded(int type, long id, int version, ChunkOutputStream.IChunkData data, int queryId);
	public void notifyDataChanged(int type, long id, int version, ChunkOutputStream.IChunkData diff, int queryId);
	
	public void notifyAccountsLoaded(byte[] data);
}
