package com.norvolin.contacts2;

/**
 * Loaded and changed notifications share one signature and differ only by event.
 */
public interface JContactsCallbacksHelper2 {
	public boolean hasRegisteredCallbacks();
	
	public void notifyDataLoaded(int numslots, long queryNumber, int size, ChunkOutputStream.IChunkData data, int dataFlags);
	public void notifyDataChanged(int numslots, long queryNumber, int size, ChunkOutputStream.IChunkData data, int dataFlags);
	
	public void notifyAccountsLoaded(byte[] data);
}
