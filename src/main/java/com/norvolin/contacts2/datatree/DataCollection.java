/*
 * Holds the loaded data tree for one collection and the most recent change against the tree before
 * it. All replacements of that state happen under the write lock of modifLock. reload() builds a
 * new tree through the subclass's loadData() and diffs the current tree against it. It stores both
 * results only when loading and diffing both succeed. initWithSnapshot() instead restores the tree
 * from a stream, which must begin with the matching magic and version. getCurrentData() and
 * getLatestDelta() serialize under the read lock, writing the same magic and version header before
 * the tree.
 */
package com.norvolin.contacts2.datatree;

import android.content.ContentResolver;

import com.torbedor.util.log.Logger;
import com.torbedor.util.log.Loggers;
import com.norvolin.contacts2.ChunkOutputStream;
import com.norvolin.contacts2.ChunkOutputStream.ChunkData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DataCollection<DataTreeType extends AbstractDataTree> {
    public static final int TYPE_CONTACTS = 1;
    public static final int TYPE_GROUPS = 2;

    protected final ContentResolver contentResolver;
    protected int type;
    protected long id;
    protected int version;
    protected int magic;
    private int generation = 0; // 0 - not loaded, 1 - did load, but no diff, 2+ - diffs to update
    private boolean firstLoaded = false;
    private DataTreeType currentData;
    private DataTreeType lastDelta;
    private int queryNumber;
    /**
     * Taken from the shared counter in the constructor, so every instance gets a distinct number,
     * starting at 1; the log helpers put it in front of each line.
     */
    private final int instanceNum;
    private static final AtomicInteger instanceCount = new AtomicInteger(0);
    /**
     * Public so outside code can take the same locks; reload() and init() take the write lock, and
     * the two byte getters take the read lock.
     */
    public final ReentrantReadWriteLock modifLock = new ReentrantReadWriteLock();
    protected Logger logger = Loggers.getLogger(getClass());

    protected DataCollection(ContentResolver contentResolver, int type, long id, int magic, int version) {
        instanceNum = instanceCount.incrementAndGet();
        this.contentResolver = contentResolver;
        this.type = type;
        this.id = id;
        this.version = version;
        this.magic = magic;
    }

    public void setQueryNumber(int number) {
        queryNumber = number;
    }

    public int getQueryNumber() {
        return queryNumber;
    }

    /**
     * Returns false and leaves the current state untouched if the magic or version differs, if
     * parseData returns null, or if anything throws, since every exception is caught and logged.
     * Only a parsed tree reaches init().
     */
    public synchronized boolean initWithSnapshot(DataInputStream in) {
        boolean initialized = false;
        try {
            int readMagic = in.readInt();
            if (readMagic != magic)
                throw new IllegalArgumentException("This is not correct snapshot format.");
            int readVersion = in.readInt();
            if (readVersion != version)
                throw new IllegalArgumentException("Unsupported version number: " + readVersion
                        + ", current version: " + version);
            DataTreeType newData = parseData(in);
            if (newData == null) {
                logw("initWithSnapshot: failed to parse data");
            } else {
                init(newData);
                initialized = true;
            }
        }
        catch (Exception e) {
            loge("initWithSnapshot <<< failed: " + e, e);
        }
        return initialized;
    }

    /**
     * Drops any old delta and resets generation to 1, so a restored snapshot counts as loaded with
     * no pending diff; firstLoaded is left as it was.
     */
    private void init(DataTreeType data) {
        final Lock writeLock = modifLock.writeLock();
        writeLock.lock();
        try {
            currentData = data;
            lastDelta = null;
            generation = 1;
        }
        finally {
            writeLock.unlock();
        }
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    /**
     * Generation trace: from 0, the first successful reload sets 1 and firstLoaded true. A later
     * reload whose diff is non-null raises it to 2, 3, and so on. A reload with a null diff keeps
     * the number but still clears firstLoaded and sets lastDelta to null.
     */
    public void reload() {
        final Lock writeLock = modifLock.writeLock();
        writeLock.lock();
        try {
            long t = System.nanoTime();
            logd("reload >>>");
            boolean error = false;
            DataTreeType data = null;
            DataTreeType diff = null;
            try {
                data = loadData();
                // Checked first so the elapsed-time text and the tree dumps are only built when
                // logging is on; dividing nanoseconds by 1000 gives microseconds.
                if (Loggers.isLoggingEnabled()) {
                    logd("reload: loaded data tree in " + ((System.nanoTime() - t) / 1000) + " mks");
                    logd("--------------- Snapshot ----------------");
                    logd(data);
                }
                t = System.nanoTime();
                // On the first load there is no tree to compare against, so diff stays null and no
                // delta is recorded.
                if (currentData != null) {
                    diff = (DataTreeType) currentData.diff(data);
                    if (Loggers.isLoggingEnabled()) {
                        logd("reload: calculated diff in " + ((System.nanoTime() - t) / 1000) + " mks");
                        if (diff != null) {
                            logd("reload: diff is not null");
                            logd("--------------- Diff ----------------");
                            logd(diff);
                        } else {
                            logd("reload: diff=null");
                        }
                    }
                }
            } catch (Throwable e) {
                loge("reload: " + e, e);
                error = true;
            } finally {
                // The finally block runs after a caught failure too; the error flag keeps the
                // previous tree and delta in place when loadData or diff threw.
                if (!error) {
                    currentData = data;
                    lastDelta = diff;
                    if (generation == 0) {
                        generation = 1;
                        firstLoaded = true;
                    } else {
                        if (lastDelta != null)
                            ++generation;
                        firstLoaded = false;
                    }
                }
                logd("reload <<<");
            }
        }
        finally {
            writeLock.unlock();
        }
    }

    public int getGeneration() {
        return generation;
    }

    public boolean isFirstLoaded() {
        return firstLoaded;
    }

    /**
     * Returns null before any load; otherwise it serializes a fresh copy each call under the read
     * lock, so concurrent readers are allowed while reload() is blocked.
     */
    public ChunkData getCurrentData() {
        final Lock readLock = modifLock.readLock();
        readLock.lock();
        try {
            if (currentData == null)
                return null;
            return getSnapshotBytes(currentData);
        }
        finally {
            readLock.unlock();
        }
    }

    public ChunkData getLatestDelta() {
        final Lock readLock = modifLock.readLock();
        readLock.lock();
        try {
            if (lastDelta == null)
                return null;
            return getSnapshotBytes(lastDelta);
        }
        finally {
            readLock.unlock();
        }
    }

    /**
     * The layout is magic int, version int, then the tree, the same order initWithSnapshot reads
     * back.
     */
    private void writeSnapshot(DataOutputStream out, AbstractDataTree data) throws IOException {
        out.writeInt(magic);
        out.writeInt(version);
        data.writeData(out);
    }

    /**
     * Returns null when writing throws IOException. Both streams are closed before getData() so
     * the DataOutputStream has flushed its bytes into the chunk stream.
     */
    private ChunkData getSnapshotBytes(AbstractDataTree data) {
        ChunkData result = null;
        final ChunkOutputStream cos = new ChunkOutputStream();
        final DataOutputStream out = new DataOutputStream(cos);
        try {
            writeSnapshot(out, data);
        } catch (IOException e) {
            // shouldn't occur
            return result;
        } finally {
            try {
                out.close();
                cos.close();
            } catch (IOException e) {
                // ignore
            }
        }
        result = cos.getData();
        return result;
    }

    @SuppressWarnings({"ThrowFromFinallyBlock"})
    protected abstract DataTreeType loadData() throws Exception;

    /**
     * Returning null signals a parse failure, which makes initWithSnapshot return false.
     */
    protected abstract DataTreeType parseData(DataInputStream in);

    protected void logd(AbstractDataTree data) {
        logd(data, "| ");
    }

    @SuppressWarnings({"StringConcatenationMissingWhitespace"})
    public void logd(AbstractDataTree data, String prefix) {
        StringBuilder out = new StringBuilder();
        out.append(prefix);
        switch (data.operation) {
            case 1:
                out.append("ADD ");
                break;
            case 2:
                out.append("UPDATE ");
                break;
            case 0:
                out.append("END ");
                break;
            case -1:
                out.append("DELETE ");
                break;
            default:
                out.append("UNKNOWN(").append(data.operation).append(") ");
                break;
        }
        out.append(data.id).append(" ");
        if (data instanceof PrimitiveDataTree) {
            out.append(data);
        } else
            out.append(data.getClass().getSimpleName());
        logd(out.toString());
        if (data instanceof ConstructedDataTree) {
            String subprefix = prefix + "    ";
            List<? extends AbstractDataTree> children = ((ConstructedDataTree) data).getChildren();
            for (AbstractDataTree sub : children) {
                logd(sub, subprefix);
            }
        }
    }

    protected void logd(String msg) {
        // Splits on newlines so a multi-line message still gets the "[n] " instance prefix on
        // every line.
        for (String s : msg.split("\\n")){
            logger.d("[" + instanceNum + "] " + s );
        }
    }

    protected void logw(String msg) {
        for (String s : msg.split("\\n")){
            logger.w("[" + instanceNum + "] " + s );
        }
    }

    protected void loge(String msg, Throwable t) {

        // Unlike logd and logw this does not split the message, so only its first line carries the
        // prefix.
        logger.e("[" + instanceNum + "] " + msg, t);
    }

    public abstract String getFilename();

}
