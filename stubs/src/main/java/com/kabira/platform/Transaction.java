/*
 * Stand-in for the node runtime's transactions (the host program is not here): one node-wide
 * reentrant lock, held while run() executes.
 */
package com.kabira.platform;

import java.util.concurrent.locks.ReentrantLock;

public abstract class Transaction {
    private static final ReentrantLock LOCK = new ReentrantLock();

    public Transaction(String name) {
    }

    protected abstract void run();

    public final void execute() {
        LOCK.lock();
        try {
            run();
        } finally {
            LOCK.unlock();
        }
    }

    public static boolean isActive() {
        return LOCK.isHeldByCurrentThread();
    }

    public static boolean hasWriteLock(Object object) {
        return isActive();
    }

    public static void writeLockObject(Object object) {
        if (ManagedObject.isEmpty(object)) {
            throw new NullPointerException("object has been deleted");
        }
    }
}
