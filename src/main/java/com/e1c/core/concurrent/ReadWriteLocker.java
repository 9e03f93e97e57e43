package com.e1c.core.concurrent;

import com.e1c.base.concurrent.IReadWriteLock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Reentrant read-write lock: a thread holding the write lock may take it again.
 */
public class ReadWriteLocker extends ReentrantReadWriteLock implements IReadWriteLock {
}
