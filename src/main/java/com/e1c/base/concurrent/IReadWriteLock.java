package com.e1c.base.concurrent;

import java.util.concurrent.locks.ReadWriteLock;

/**
 * A pair of locks: a shared one for reading and an exclusive one for writing.
 */
public interface IReadWriteLock extends ReadWriteLock {
}
