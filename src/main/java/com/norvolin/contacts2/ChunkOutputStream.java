/*
 * Collects written bytes in a list of fixed-size byte arrays instead of one growing array, so they
 * can be handed out in pieces. Writes fill the top chunk and add a fresh one as soon as it is
 * full. close trims or drops the last chunk so that the chunk lengths add up to the bytes written,
 * which is why getData is meant to follow close. IChunkData gives the same chunk view either from
 * this stream or, through ChunkDataFromBytes, from one existing array split at the same size.
 */
package com.norvolin.contacts2;

import android.os.Build;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public class ChunkOutputStream extends OutputStream {
    
    private static final Logger logger = Loggers.getLogger(ChunkOutputStream.class);

    /**
     * Chunk size, set once per process by Android version: 256 KB from Ice Cream Sandwich on, 32
     * KB before.
     */
    static int MAX_CHUNK_SIZE_BYTES;
    
    static {
        // determine maximum chunk size using Android version
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MAX_CHUNK_SIZE_BYTES = 256 * 1024;
        } else {
            MAX_CHUNK_SIZE_BYTES = 32 * 1024;
        }
    }
    
    private final ArrayList<byte[]> chunks = new ArrayList<byte[]>();
    /**
     * Next free index in the top chunk. It stays below MAX_CHUNK_SIZE_BYTES because a full chunk
     * is replaced at once.
     */
    private int pointer;
    private boolean closed;
    
    public ChunkOutputStream() {
        super();
        // Starts with one chunk so that getTopChunk always has an array to write to.
        addChunk();
    }
    
    @Override
    public void write(int i) throws IOException {
        getTopChunk()[pointer++] = (byte) i;
        if(pointer >= MAX_CHUNK_SIZE_BYTES) {
            addChunk();
        }
    }
    
    @Override
    public void write(byte buf[]) throws IOException {
        // Copies in pieces that fit the top chunk, with savedRemember as the read offset in buf.
        // With 32 KB chunks, pointer at 32000 and a 1000-byte buffer, 768 bytes fill the chunk, a
        // new chunk is added, and the remaining 232 bytes go to its start.
        int toSave = buf.length;
        int saved = 0;
        int savedRemember = saved;
        while(toSave > 0) {
            int canSave = MAX_CHUNK_SIZE_BYTES - pointer;
            saved = Math.min(toSave, canSave);
            System.arraycopy(buf, savedRemember, getTopChunk(), pointer, saved);
            savedRemember += saved;
            toSave -= saved;
            pointer += saved;
            if(pointer >= MAX_CHUNK_SIZE_BYTES) {
                addChunk();
            }
        }
    }
    
    @Override
    public void close() {
        // A second close would take the trimmed last chunk for the top chunk again.
        if (closed) {
            return;
        }
        closed = true;
        // Nothing has been written since the last chunk was added, so that empty chunk is dropped;
        // a stream with no bytes ends with no chunks.
        if(pointer == 0) {
            chunks.remove(chunks.size() - 1);
        } else {
            // Shrinks the last chunk to its used bytes so that ChunkData.length equals the bytes
            // written.
            byte [] tc = new byte[pointer];
            System.arraycopy(getTopChunk(), 0, tc, 0, pointer);
            chunks.set(chunks.size() - 1, tc);
        }
    }
    
    /**
     * Get the resulting data
     */
    public ChunkData getData() {
        // Shares the chunk list itself. Before close, the last chunk still has its full size,
        // including trailing unused bytes.
        return new ChunkData(chunks);
    }

    private void addChunk() {
        pointer = 0;
        chunks.add(new byte[MAX_CHUNK_SIZE_BYTES]);
    }
    
    private byte[] getTopChunk() {
        return chunks.get(chunks.size() - 1);
    }
    
    public static interface IChunkData {
        int length();
        int count();
        byte[] get(int index);
    }

    public static class ChunkData implements IChunkData {
        private final ArrayList<byte[]> chunks;
        
        public ChunkData(final ArrayList<byte[]> chunks) {
            this.chunks = chunks;
            logger.d("ChunkData >>>");
            logger.d("ChunkData length = " + this.length() +" count = "+ this.count());
            logger.d("ChunkData <<<");
        }

        public int length() {
            int result = 0;
            if(chunks.size() != 0) {
                for (byte[] chunk : chunks) {
                    result += chunk.length;
                }
            }
            return result;
        }

        public int count() {
            return chunks.size();
        }
        
        public byte[] get(int i) {
            return chunks.get(i);
        }
    }

    public static class ChunkDataFromBytes implements IChunkData {
        private final byte [] data;
        
        public ChunkDataFromBytes(byte[] data) {
            this.data = data;
        }

        public int length() {
            return this.data.length;
        }

        public int count() {
            // Rounds up: 70000 bytes with 32 KB chunks give two full chunks plus one of 4464
            // bytes, so the count is 3.
            int result = data.length / MAX_CHUNK_SIZE_BYTES; 
            if(data.length % MAX_CHUNK_SIZE_BYTES != 0) {
                result++;
            }
            return result; 
        }
        
        /**
         * Copies chunk i out of the array on each call. The last chunk is sized to the remainder
         * unless the length divides evenly.
         */
        public byte[] get(int i) {
            
            byte[] result;
            
            int lastSize = data.length % MAX_CHUNK_SIZE_BYTES;
            if(i == count() - 1 && lastSize != 0) {
                result = new byte[lastSize];
            } else {
                result = new byte[MAX_CHUNK_SIZE_BYTES];
            }
            
            System.arraycopy(this.data, i * MAX_CHUNK_SIZE_BYTES, result, 0, result.length);
            
            return result;
        }
        
    }
    
}
