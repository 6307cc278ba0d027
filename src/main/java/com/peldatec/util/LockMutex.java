/*
 * Wraps a java.nio FileLock to give one holder exclusive ownership of a file. lock opens the file
 * read-write and tries the lock without blocking, keeping the open file and the lock until unlock
 * releases both. A static set keeps every held instance reachable, so only unlock ends the hold.
 * Both methods are synchronized on the instance, and each object holds at most one lock.
 */
package com.peldatec.util;

import com.dortevia.util.logging.FBLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A lock on a file that only one process (and one holder in this process) can hold at a time,
 * e.g. eve.lck, which stops a second server from starting in the same directory. The operating
 * system releases the lock when the process ends, so a lock left behind by a crashed process does
 * not block.
 */
public class LockMutex {

    /**
     * Locks held in this process. A held lock stays referenced here until it is unlocked, so the
     * file stays open (and locked) even when the caller keeps no reference to its LockMutex.
     */
    private static final Set<LockMutex> HELD = Collections.synchronizedSet(new HashSet<>());

    private final File file;
    /**
     * lockFile and lock are both null when unlocked and both set when locked; lock() and unlock()
     * test lock alone to tell the state.
     */
    private RandomAccessFile lockFile;
    private FileLock lock;

    /**
     * @param fileName the lock file, created when missing
     */
    public LockMutex(String fileName) {
        this.file = new File(fileName);
    }

    /**
     * Takes the lock without waiting.
     *
     * @return true when the lock is now held by this object; false when another holder has it or
     *         the file cannot be locked
     */
    public synchronized boolean lock() {
        // A second lock() on a holder returns true without reopening the file, so calls do not
        // nest: one unlock releases the lock.
        if (lock != null) {
            return true;
        }
        RandomAccessFile opened = null;
        try {
            opened = new RandomAccessFile(file, "rw");
            FileChannel channel = opened.getChannel();
            // tryLock gives null when another process holds the file, and throws
            // OverlappingFileLockException when this JVM already holds a lock on it through
            // another channel.
            FileLock taken = channel.tryLock();
            if (taken == null) {
                opened.close();
                return false;
            }
            lockFile = opened;
            lock = taken;
            // Added only after both fields are set, so the set holds only fully locked instances.
            HELD.add(this);
            return true;
        }
        catch (OverlappingFileLockException e) {
            // another LockMutex of this process holds the file
            closeQuietly(opened);
            return false;
        }
        catch (IOException e) {
            FBLogger.error("Unable to lock " + file.getAbsolutePath() + ": " + e.getMessage(), e);
            closeQuietly(opened);
            return false;
        }
    }

    /**
     * Releases the lock. Unlocking a lock that is not held does nothing.
     */
    public synchronized void unlock() {
        if (lock == null) {
            return;
        }
        try {
            lock.release();
        }
        catch (IOException e) {
            FBLogger.error("Unable to release the lock on " + file.getAbsolutePath() + ": " + e.getMessage(), e);
        }
        finally {
            // In finally, so the file is closed and the state cleared even when release fails; the
            // object can then lock again.
            closeQuietly(lockFile);
            lock = null;
            lockFile = null;
            HELD.remove(this);
        }
    }

    private static void closeQuietly(RandomAccessFile opened) {
        if (opened != null) {
            try {
                opened.close();
            }
            catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
