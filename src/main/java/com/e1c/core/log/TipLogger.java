package com.e1c.core.log;

import com.e1c.base.BytesSegment;
import com.e1c.base.collection.CloseableEnumeration;
import com.e1c.base.concurrent.IReadWriteLock;
import com.e1c.base.exception.FileNotFoundException;
import com.e1c.base.exception.IllegalFormatException;
import com.e1c.base.log.PeriodOfDay;
import com.e1c.base.text.IStrEncoder;
import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.core.MayClose;
import com.e1c.core.collection.En;
import com.e1c.core.collection.LineList;
import com.e1c.core.concurrent.ReadWriteLocker;
import com.e1c.core.exception.ErrorTools;
import com.e1c.core.io.ByteArrayOutputStreamEx;
import com.e1c.core.io.Fn;
import com.e1c.core.io.Fs;
import com.e1c.core.io.Io;
import com.e1c.core.io.ThrottlingCalls;
import com.e1c.core.text.Str;
import com.e1c.core.text.StrEncoderUtf8;
import com.e1c.core.time.DateFormatters;
import com.e1c.core.time.DateTime;
import com.e1c.meta.Dto;
import com.e1c.meta.IsFactory;
import com.e1c.meta.ReturnNull;
import com.e1c.meta.Threadsafe;
import com.e1c.meta.UnixMillis;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

/**
 * Thread-safe logger with periodical log rotation.<br>
 * <br>
 * Modification operations are sequential and guarded by the write lock.<br>
 * <br>
 * Every period has two files:<br>
 * '.log' file - records text.<br>
 * '.idx' file - index of '.log' file.<br>
 * <br>
 * Index file structure (one entry per record):<br>
 * [first 4 bytes] time relative to begin of period.<br>
 * [next 8 bytes] position of record in log file.<br>
 * [next 4 bytes] record size.<br>
 * [last 1 byte] state - [0: disabled record], [1: enabled record].<br>
 * <br>
 * Log file structure:<br>
 * [first N bytes] record.<br>
 * [next 1 byte] '\r'.<br>
 * [next 1 byte] '\n'.<br>
 * <br>
 * Reading searches the first record by binary search in the index file
 * and then reads index and log files sequentially with buffers,
 * continuing with the files of the next periods.<br>
 */
@Threadsafe
public class TipLogger implements ITipLogger, Closeable {
    // cannot be changed, because index file structure is 4 + 8 + 4 + 1
    private static final int RECORD_INFO_SIZE = 17;
    
    protected final String logFolderPath;

    /**
     * inner lock of requests
     */
    protected final IReadWriteLock rwLocker = new ReadWriteLocker();

    /**
     * write log utility
     */
    protected final LogWriteBuffers recordBuffers;
    protected final LogWriter writer;
    protected final LogWriter reader;
    
    /**
     * Fast paths read this without the lock, hence volatile.
     */
    protected volatile IDateTime lastDateTime = null;
    protected volatile IDateTime beginOfPeriod = null;
    /**
     * The index byte position up to which both files were last synced. It is changed under the
     * write lock and read under the read lock.
     */
    protected long lastCommittedPos = 0;

    /**
     * For modification operations is guarded by write lock.
     */
    protected volatile LogFiles openedLogFiles = null;
    
    protected final IStrEncoder encoder;
    protected final IDateTimeProvider timeProvider;
    protected final IFileRotationPolicy fileRotation;
    protected final int recordsPerSecond = 80000;
    /**
     * size (in chars) of a group of records written at once
     */
    protected final int maxSolidGroup = 8192;

    /**
     * Create new instance of TipLogger.
     * 
     * @param logFolderPath
     *            path to log folder
     */
    public TipLogger(String logFolderPath) {
        this(logFolderPath, new DateTimeProvider());
    }

    /**
     * Create new instance of TipLogger.
     * 
     * @param logFolderPath
     *            path to log folder
     * @param timeProvider
     *            user's provider of current time
     */
    public TipLogger(String logFolderPath, IDateTimeProvider timeProvider) {
        this(logFolderPath, timeProvider, new DayFileRotationPolicy(PeriodOfDay.H24, "eventLog_", ""),
                new StrEncoderUtf8());
    }
    
    public TipLogger(String logFolderPath, IDateTimeProvider timeProvider, IFileRotationPolicy fileRotation, IStrEncoder encoder) {
        this.logFolderPath = Objects.requireNonNull(logFolderPath);
        this.fileRotation = Objects.requireNonNull(fileRotation);
        this.encoder = Objects.requireNonNull(encoder);
        this.timeProvider = Objects.requireNonNull(timeProvider);
        this.recordBuffers = new LogWriteBuffers();
        this.writer = new LogWriter();
        // One LogWriter object serves as both writer and reader; it keeps no per-file state.
        this.reader = writer;
    }
    
    /**
     * Get full path to log file of current period from now
     */
    public String currentLogFilePath() {
        rwLocker.readLock().lock();
        try {
            if (openedLogFiles != null)
                return openedLogFiles.logFilePath;
            else {
                // Without open files, the path is computed from the current time and may name a
                // file that does not exist yet.
                String tplName = fileRotation.makeFileName(timeProvider.currentTime());
                return makeLogFilePath(tplName);
            }
        } finally {
            rwLocker.readLock().unlock();
        }
    }
    
    /**
     * Write record to log.
     * Write operation is synchronized on write lock variable with
     * all other modification operations.
     * 
     * @param rec
     *            new record text
     * @return DateTime of written record.
     */
    public IDateTime writeRecord(String rec) {
        // build as single
        return writeRecordsGroup(Collections.singletonList(rec));
    }
    
    /**
     * Write number of records to log.
     * 
     * @param recs
     *            source new records text.
     * @throws NPE if recs is null.
     */
    public WriteResult writeRecords(Iterable<String> recs) {
        Iterator<String> it = recs.iterator();
        try {
            // 80k records is default
            return writeRecords(En.fromIter(it), recordsPerSecond);
        } finally {
            // The iterator is closed even when writing throws.
            MayClose.closeOne(it);
        }
    }
    
    public WriteResult writeRecords(Enumeration<String> recs) {
        return writeRecords(recs, recordsPerSecond);
    }
    
    public WriteResult writeRecords(Enumeration<String> recs, int recsPerSecond) {
        List<String> block = new ArrayList<>(32);
        int blockSize = 0;
        IDateTime dtStart = null, dtEnd = null;
        IntSupplier throttle = () -> 0;

        if (recsPerSecond > 0) {
            ThrottlingCalls throttling = new ThrottlingCalls(recsPerSecond);
            throttle = throttling::throttleNextCall;
        }

        long totalWaitMillis = 0;
        long totalRecords = 0;
        
        while (recs.hasMoreElements()) {
            String next = recs.nextElement();
            // The throttle returns the millis it waited to keep to recsPerSecond. A value of 0 or
            // less disables it.
            totalWaitMillis += throttle.getAsInt();
            totalRecords++;
            
            block.add(next);
            blockSize += next.length();
            // A block is written once it exceeds 8192 chars. The count uses string length, not
            // encoded bytes. All records of one block share one timestamp.
            if (blockSize > maxSolidGroup) {
                dtEnd = writeRecordsGroup(block);
                if (dtStart == null) {
                    dtStart = dtEnd;
                }
                block.clear();
                blockSize = 0;
            }
        }
        
        if (!block.isEmpty()) {
            dtEnd = writeRecordsGroup(block);
            if (dtStart == null) {
                dtStart = dtEnd;
            }
        }
        
        // startTime and endTime are null when no group was written.
        WriteResult result = new WriteResult();
        result.startTime = dtStart;
        result.endTime = dtEnd;
        result.countRecords = totalRecords;
        result.throttleWaitTime = Duration.ofMillis(totalWaitMillis);
        return result;
    }
    
    public long elapsedMillisFromLastWrite() {
        IDateTime last = lastDateTime;
        if (last == null) {
            return 0;
        } else {
            return timeProvider.currentTime().toEpochMilli() - last.toEpochMilli();
        }
    }
    
    /**
     * Count of records added to {@link #openedLogFiles}, but not synced to disk.
     * Files must be opened before the call.
     */
    public int countUncommittedRecords() {
        rwLocker.readLock().lock();
        try {
            return countUncommittedRecords_noSync();
        } finally {
            rwLocker.readLock().unlock();
        }
    }
    
    /**
     * write buffered records to file and sync currently opened files
     * if no records after last commit and records is flushed, then return false
     * 
     * @return true if log file is written.
     */
    public boolean flushToDisk() {
        rwLocker.writeLock().lock();
        try {
            return flushToDisk_noSync();
        } finally {
            rwLocker.writeLock().unlock();
        }
    }
    
    /**
     * Read records between dates.
     * Records are lazy read while method next is called.
     * Next block of records is read from disk when all before records is read.
     * 
     * @param fromInclusive
     *            start date-time inclusive
     * @param toExclusive
     *            end date-time exclusive
     * @return {@link CloseableEnumeration} instance of the {@link ITipLogger.Record}
     */
    public CloseableEnumeration<Record> readLazy(IDateTime fromInclusive, IDateTime toExclusive) {
        return new RecordsEnumeration(this, fromInclusive, toExclusive);
    }
    
    /**
     * List of files for read.
     * <p>
     * files are log and idx files of every file in the period [from, to]
     */
    public Enumeration<LogFilesAtPoint> listRequiredFiles(IDateTime fromInclusive, IDateTime toInclusive) {
        Enumeration<String> names = fileRotation.fileNamesInRange(fromInclusive, toInclusive);
        
        return En.map(names, fileName -> {
            LogFilesAtPoint files = new LogFilesAtPoint();
            files.filePaths = new String[] { 
                makeLogFilePath(fileName),
                makeIdxFilePath(fileName)
            };
            files.timePoint = null;
            return files;
        });
    }
    
    /**
     * Read records between dates.
     * 
     * @param fromInclusive
     *            start date-time inclusive
     * @param toExclusive
     *            end date-time exclusive
     * @return List of logData DTOs: {time, string message}.
     */
    public LineList<Record> readToList(IDateTime fromInclusive, IDateTime toExclusive) {
        return readToList(fromInclusive, toExclusive, Integer.MAX_VALUE);
    }
    
    /**
     * After maxCount records, records with the same time as the last one are still passed on. The
     * first record with a different time ends the loop. Example: maxCount 2 and times 5, 7, 7, 9
     * pass 5, 7, 7. A negative maxCount throws, and zero reads nothing.
     */
    public void forEach(IDateTime fromInclusive, IDateTime toExclusive, int maxCount, Consumer<ITipLogger.Record> next) {
        if (maxCount < 0) {
            throw new IllegalArgumentException();
        }
        
        if (maxCount == 0) {
            return;
        }
        
        // This value is only compared after at least one record has set prevPoint.
        long prevPoint = Long.MIN_VALUE;
        
        try (RecordsEnumeration en = new RecordsEnumeration(this, fromInclusive, toExclusive)) {
            while (en.hasMoreElements()) {
                Record rec = en.nextElement();
                long curPoint = rec.time.toEpochMilli();
                
                // out all records
                if (maxCount > 0) {
                    next.accept(rec);
                } 
                // out records when curPoint == prevPoint
                else if (curPoint == prevPoint) {
                    next.accept(rec);
                } 
                // exit cycle in time gap
                else {
                    break;
                }

                prevPoint = curPoint;
                // maxCount keeps counting down past zero. Any non-positive value means only
                // records with an equal time continue.
                maxCount--;
            }
        }
    }
    
    /**
     * Read records between dates.
     * 
     * @param fromInclusive
     *            start date-time inclusive
     * @param toExclusive
     *            end date-time exclusive
     * @param maxCount
     *            max count of records in the list. if max_count == 0, then nothing is read.
     *            records with the same time as the last fitting record are also added
     * @return List of logData DTOs: {time, string message}.
     */
    public LineList<Record> readToList(IDateTime fromInclusive, IDateTime toExclusive, int maxCount) {
        LineList<Record> list = new LineList<>(256);
        forEach(fromInclusive, toExclusive, maxCount, list::add);
        return list;
    }
    
    /**
     * may be slow, opens the log file of current period
     */
    @ReturnNull
    public IDateTime lastRecordDateTime() {
        // fast, early return
        IDateTime time = lastDateTime;
        if (time != null) {
            return time;
        }
        
        // The write lock is needed because opening sets shared fields and file pointers.
        rwLocker.writeLock().lock();
        try {
            openFileIfNot_noSync(timeProvider.currentTime());
        } finally {
            rwLocker.writeLock().unlock();
        }
        
        return lastDateTime;
    }

    public long countRecordsSince(IDateTime point) {
        long totalCount = 0;
        IDateTime now = timeProvider.currentTime();
        IDateTime next = point;
        
        while (next.compareTo(now) < 0) {
            SearchResults results = searchInternal(next);
            if (results != null && results.foundRecord != null) {
                long startPos = results.foundRecordPos;
                // lastRecordPos is the start of the last entry, so one entry size is added to get
                // the end. Example: found at 34 and last at 170 give (187 - 34) / 17 = 9 records.
                long endPos = results.lastRecordPos + writer.recordInfoSize();
                long countInFile = (endPos - startPos) / writer.recordInfoSize();
                
                totalCount += countInFile;
            }

            // Later periods are searched from their begin, which is relative time 0, so every
            // record of those files is counted. The loop ends once a period starts at or after
            // now.
            next = fileRotation.nextRotatedFileTime(next);
        }
        
        return totalCount;
    }
    
    public boolean hasRecordsSince(IDateTime point) {
        // fast path: time of the last written record is known
        IDateTime last = lastRecordDateTime();
        if (last != null) {
            // This fast path may open the current period's files. Any record at or after point
            // makes the answer true.
            return point.compareTo(last) <= 0;
        }
        
        IDateTime now = timeProvider.currentTime();
        IDateTime next = point;
        
        while (next.compareTo(now) < 0) {
            IdxLogFileInfo info = getFileInfo(next);
            if (info != null && info.lastRecord != null) {
                // Index times are relative to the begin of their own period.
                IDateTime lastTime = toRestoredTime(fileRotation.beginOfPeriod(next), info.lastRecord.time);
                if (point.compareTo(lastTime) <= 0) {
                    return true;
                }
            }
            next = fileRotation.nextRotatedFileTime(next);
        }
        
        return false;
    }
    
    /**
     * On Close call flushToDisk, close currently opened files resources,
     * clear all buffers and reset certain fields.
     */
    @Override
    public void close() {
        // Errors are collected, so the files are closed and the state is reset even when the flush
        // fails. All errors are thrown together after the lock is released.
        List<Exception> errors = new ArrayList<>();
        
        rwLocker.writeLock().lock();
        try {
            if (openedLogFiles != null) {
                try {
                    flushToDisk_noSync();
                } catch(Exception ex) {
                    errors.add(ex);
                }
                
                openedLogFiles.close();
                openedLogFiles = null;
            }
         
            // The next write reopens the files and reads lastDateTime back from the index.
            lastDateTime = null;
            beginOfPeriod = null;
            recordBuffers.clear();
        } catch(Exception ex) {
            errors.add(ex);
        } finally {
            rwLocker.writeLock().unlock();
        }
        
        if (errors.size() > 0) {
            ErrorTools.throwGroup(errors);
        }
    }
    
    /**
     * write group writes to a single file with the same time.
     * On error the logger is closed.
     * 
     * @param group
     *            group of strings is written to a single file
     */
    protected IDateTime writeRecordsGroup(List<String> group) {
        rwLocker.writeLock().lock();
        try {
            // time is written in millis relative to file start time; it is read under the lock,
            // so the times in the index grow in the order of writes
            IDateTime dateTime = timeProvider.currentTime();

            // write to file if (buffer is full)
            if (recordBuffers.size() > maxSolidGroup) {
                flushToDisk_noSync();
            }
            
            // switch to the file of the current period
            rotateFile_noSync(dateTime);
            openFileIfNot_noSync(dateTime);
            
            // sync to disk if there are too many uncommitted records
            long logStartPos = openedLogFiles.logPosition();
            long idxCurrentPos = openedLogFiles.idxPosition();
            if (lastCommittedPos < idxCurrentPos) {
                int countUncommitted = countUncommittedRecords_noSync(idxCurrentPos);
                // Once more than 1000 entries have been written since the last fsync, a sync is
                // forced before appending. This keeps the count of unsynced entries near 1000 plus
                // one group.
                if (countUncommitted > 1000) {
                    flushToDisk_noSync();
                }
            }
            
            try {
                // toIntExact throws ArithmeticException when the distance from the period begin
                // exceeds int millis, about 24.8 days. A 24-hour period needs at most 86,400,000.
                // It is computed after rotation and opening, so beginOfPeriod belongs to the files
                // being written.
                int curTime = toRelativeTime(dateTime);
                for (String log : group) {
                    BytesSegment record = encoder.strEncode(log);
                    writer.writeRecordToBuffers(recordBuffers, logStartPos, record, curTime);
                }
                writer.writeBuffersToFiles(recordBuffers, openedLogFiles);
                recordBuffers.clear();
                
                lastDateTime = dateTime;
                return dateTime;
            } catch (Throwable t0) {
                // The failed group is not flushed by close(), so a retry does not duplicate it.
                recordBuffers.clear();
                try {
                    close();
                } catch (Throwable t) {
                    t0.addSuppressed(t);
                }
                throw t0;
            }
        } finally {
            rwLocker.writeLock().unlock();
        }
    }
    
    /**
     * Time in millis relative to the begin of period of the file.
     * If it doesn't fit in int, then Exception
     */
    protected final int toRelativeTime(IDateTime currentTime) {
        return toRelativeTime(this.beginOfPeriod, currentTime);
    }
    
    protected int toRelativeTime(IDateTime beginOfPeriod, IDateTime currentTime) {
        // ArithmeticException is thrown when the difference does not fit in int.
        return Math.toIntExact(currentTime.toEpochMilli() - beginOfPeriod.toEpochMilli());
    }
    
    /**
     * Time is added to a begin point of the Time. 
     */
    protected IDateTime toRestoredTime(IDateTime beginOfPeriod, int relativeTime) {
        return DateTime.of(beginOfPeriod.toEpochMilli() + relativeTime);
    }
    
    protected final IDateTime toRestoredTime(int relativeTime) {
        return toRestoredTime(this.beginOfPeriod, relativeTime);
    }
    
    protected IdxLogFileInfo getFileInfo(IDateTime point) {
        LogFiles log;
        try {
            log = openForRead(point);
        } catch (FileNotFoundException e) {
            // if files is not found then is null
            return null;
        }
        
        if (log == null) {
            return null;
        }
        
        try {
            // Relative time 0 selects the first entry. Here only the first and last entries and
            // the count are used.
            return searchInternal(log, 0);
        } catch (Throwable t) {
            MayClose.closeOne(t, log);
            throw t;
        } finally {
            log.close();
        }
    }
    
    /**
     * Search log file by time point.
     * File is closed after search.
     *
     * @return null if file doesn't exist
     */
    protected SearchResults searchInternal(IDateTime point) {
        LogFiles log;
        try {
            log = openForRead(point);
        } catch (FileNotFoundException e) {
            // if files is not found then is null
            return null;
        }
        
        if (log == null) {
            return null;
        }
        
        try {
            IDateTime begin = fileRotation.beginOfPeriod(point);
            return searchInternal(log, toRelativeTime(begin, point));
        } catch (Throwable t) {
            MayClose.closeOne(t, log);
            throw t;
        } finally {
            log.close();
        }
    }
    
    protected SearchResults searchInternal(LogFiles openedLog, int timePoint) {
        // search a record
        SearchResults results = new SearchResults();
        // binary search for index of record
              
        // if empty -  no records
        int secSize = writer.recordInfoSize();
        long fileSize = openedLog.idxLength();
        // A partial entry at the end is flagged and left out of the search.
        results.countRecords = fileSize / secSize; // integer division
        if (fileSize % secSize != 0) {
            results.wrongFileSize = true;
            // truncate to actual records size
            fileSize = results.countRecords * secSize;
        }
        if (fileSize == 0)
            return results;
        // if consists one record then it is result
        else if (fileSize == secSize) {
            RecordInfo leftSec = reader.readRecordInfo(openedLog, 0);
            results.firstRecord = leftSec;
            results.lastRecord = leftSec;
            results.lastRecordPos = 0;

            // if last record is before the time point then nothing found
            if (timePoint > leftSec.time)
                return results;
            // only one rec
            results.foundRecordPos = 0;
            results.foundRecord = leftSec;
            return results;
        } else {
            long lPos = 0;
            long rPos = fileSize - secSize;
            RecordInfo leftSec = reader.readRecordInfo(openedLog, lPos);
            RecordInfo rightSec = reader.readRecordInfo(openedLog, rPos);
            results.countSeeks = 3;
            results.firstRecord = leftSec.clone();
            results.lastRecord = rightSec.clone();
            results.lastRecordPos = rPos;

            // if last record is before the time point then nothing found
            if (rightSec.time < timePoint)
                return results;
            // A time point at or before the first entry selects the first entry.
            if (timePoint <= leftSec.time) {
                results.foundRecordPos = lPos;
                results.foundRecord = leftSec;
                return results;
            }

            // invariant of cycle - time point is between left and right times
            while (lPos < rPos) {
                // The midpoint is rounded down to a whole entry, so every seek lands on an entry
                // boundary. With 17-byte entries, lPos 0 and rPos 170 give (170 / 2 / 17) * 17 =
                // 85, the sixth entry. lPos 0 and rPos 17 give 0.
                long mPos = lPos + ((rPos - lPos) / 2 / secSize) * secSize;
                // if one record then floor of middle will be equal 0 and infinite loop
                if (lPos == mPos)
                    break;
                results.countSeeks++;
                RecordInfo medSec = reader.readRecordInfo(openedLog, mPos);
                // continue binary search
                if (timePoint <= medSec.time) {
                    rPos = mPos;
                    rightSec = medSec;
                } else {// time is between mediana and right
                    lPos = mPos;
                    leftSec = medSec;
                }
            }

            // rPos holds the earliest candidate. If its time is still before timePoint, nothing is
            // found, and foundRecord stays null.
            if (timePoint > rightSec.time) {
                return results;
            } else {
                results.foundRecordPos = rPos;
                results.foundRecord = rightSec;
                return results;
            }
        }
    }
    
    /**
     * @return true if rotate is successful
     */
    protected boolean rotateFile_noSync(IDateTime currentTime) {
        // nothing to rotate if file hasn't been opened
        if (openedLogFiles == null) { 
            return false;
        }
        
        // beginOfPeriod still holds the period of the opened files here.
        if (!fileRotation.shouldToChangeFile(beginOfPeriod, currentTime)) {
            return false;
        }
        
        // The old period's records are synced before its files are closed.
        flushToDisk_noSync();
        openedLogFiles.close();
        openedLogFiles = null;
        return true;        
    }
        
    protected int countUncommittedRecords_noSync() {
        return countUncommittedRecords_noSync(openedLogFiles.idxPosition());
    }
    
    protected int countUncommittedRecords_noSync(long idxCurrentPos) {
        // Uncommitted entries are the index bytes past the last sync divided by the entry size,
        // clamped to int.
        long v = (idxCurrentPos - lastCommittedPos) / writer.recordInfoSize();
        if (v > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else {
            return (int)v;
        }
    }
    
    protected boolean flushToDisk_noSync() {
        if (openedLogFiles == null) {
            return false;
        }
        
        // if some wasn't written
        if (recordBuffers.size() > 0) {
            writer.writeBuffersToFiles(recordBuffers, openedLogFiles);
            recordBuffers.clear();
        } 
        // if all is written and committed
        else if (countUncommittedRecords_noSync() == 0) {
            return false;
        }
        
        openedLogFiles.sync();
        // The committed position moves only after both files are synced.
        lastCommittedPos = openedLogFiles.idxPosition();
        return true;
    }
    
    /**
     * If no file is opened, opens the files of the period of currentTime and sets
     * {@link #openedLogFiles}, beginOfPeriod, lastDateTime and lastCommittedPos fields accordingly.
     */
    protected void openFileIfNot_noSync(IDateTime currentTime) {
        // if file is already opened
        if (openedLogFiles != null) {
            return;
        }

        if (!Fs.folderExists(logFolderPath)) {
            Fs.createPath(logFolderPath);
        }

        // load open period
        LogFiles log = openOrCreateForAppend(currentTime);
        RecordInfo lastPos = null;
        try {
            lastPos = writer.seekToAppend(log);
        } catch (RuntimeException e) {
            MayClose.closeOne(e, log);
            throw ErrorTools.smartWrap(e);
        }
        
        this.beginOfPeriod = fileRotation.beginOfPeriod(currentTime);
        if (lastPos != null) {
            this.lastDateTime = toRestoredTime(this.beginOfPeriod, lastPos.time);
        }
        
        // Data already in the files counts as committed. Only entries written after opening count
        // as uncommitted.
        this.lastCommittedPos = log.idxPosition();
        this.openedLogFiles = log;
    }
    
    /**
     * Make path to index file for period
     */
    protected String makeIdxFilePath(String fileNameWithoutExt) {
        return Fn.buildPath(logFolderPath, fileNameWithoutExt + ".idx");
    }
    
    /**
     * Make path to log file for period
     */
    protected String makeLogFilePath(String fileNameWithoutExt) {
        return Fn.buildPath(logFolderPath, fileNameWithoutExt + ".log");
    }
    
    /**
     * Open or create log files of the period for append
     *
     * @return {@link LogFiles}
     * @throws NullPointerException date.
     */
    @IsFactory
    protected LogFiles openOrCreateForAppend(IDateTime date) {
        // create log and index file, else read current values
        String tplName = fileRotation.makeFileName(date);
        String logPath = makeLogFilePath(tplName);
        String idxPath = makeIdxFilePath(tplName);
    
        return openOrCreateForAppend(logPath, idxPath);
    }
    
    /**
     * Open, create and set position in logFiles for append to end of files
     *
     * @return {@link LogFiles}
     * @throws RuntimeException
     *             events file not found or can't create index file
     */
    @IsFactory
    protected LogFiles openOrCreateForAppend(String logPath, String idxPath) {
        RandomAccessFile log, idx;
        
        try {
            // Mode "rw" creates the file when it is absent.
            log = new RandomAccessFile(logPath, "rw");
        } catch (java.io.FileNotFoundException e) {
            throw ErrorTools.smartWrap(e);
        }
        
        try {
            idx = new RandomAccessFile(idxPath, "rw");
        } catch (java.io.FileNotFoundException e) {
            MayClose.closeOne(e, log);
            throw ErrorTools.smartWrap(e);
        }
        
        LogFiles file = new LogFiles(log, idx, logPath, idxPath);
        
        try {
            // Both pointers start at the end of their files. seekToAppend later moves them back to
            // the last valid record.
            log.seek(log.length());
            idx.seek(idx.length());
            return file;
        } catch (IOException e) {
            MayClose.closeOne(e, file);
            throw ErrorTools.smartWrap(e);
        }
    }
    
    /**
     * Open log and index file for read
     * 
     * @throws FileNotFoundException
     */
    @IsFactory
    protected LogFiles openForRead(IDateTime date) {
        String tplName = fileRotation.makeFileName(date);
        String logPath = makeLogFilePath(tplName);
        String idxPath = makeIdxFilePath(tplName);
        
        return openForRead(logPath, idxPath);
    }
    
    /**
     * Open log and index file for read
     * 
     * @throws FileNotFoundException
     */
    @IsFactory
    protected LogFiles openForRead(String logPath, String idxPath) {
        RandomAccessFile log, idx;
        try {
            log = new RandomAccessFile(logPath, "r");
        } catch (java.io.FileNotFoundException e) {
            throw ErrorTools.smartWrap(e);
        }
        
        try {
            idx = new RandomAccessFile(idxPath, "r");
        } catch (java.io.FileNotFoundException e) {
            // The log file is closed if the index file cannot be opened.
            MayClose.closeOne(e, log);
            throw ErrorTools.smartWrap(e);
        }

        return new LogFiles(log, idx, logPath, idxPath);
    }
    
    /**
     * Pair of log and index file names.
     */
    protected static final class LogFileNames {
        public final String logFileName;
        public final String idxFileName;
        
        public LogFileNames(String logFileName, String idxFileName) {
            this.logFileName = logFileName;
            this.idxFileName = idxFileName;
        }
    }
    
    /**
     * Index file dto. time millis relative to start of period. 
     */
    protected static final class RecordInfo implements Cloneable {
        // note: changing structure requires changing recordInfoSize
        public int time;
        public long recordPos;
        public int recordSize; // in bytes
        public byte state;
        
        @Override
        public RecordInfo clone() {
            RecordInfo c = new RecordInfo();
            c.time = this.time;
            c.recordPos = this.recordPos;
            c.recordSize = this.recordSize;
            c.state = this.state;
            return c;
        }
    }
    
    protected static class EncodedRecord {
        @UnixMillis
        public int time;
        public BytesSegment data;
    }

    /**
     * Buffered read of EncodedRecords. 
     * <p>
     * Files are opened and closed outside.
     */
    protected static class BufferedReader {
        protected static final int LOG_BUFFER_CAPACITY = 4096;
        protected static final int IDX_BUFFER_CAPACITY = 2048;
        
        protected final IdxReadBuffer idxBuffer;
        protected final List<RecordInfo> group;
        protected int indexInGroup = 0;
        // first fill this buffer, then next byte array
        protected final ByteArrayOutputStreamEx logWriteBuffer;
        protected LogReadBuffer logReadBuffer;
        protected LogFiles log;
        protected final LogReader reader;
        
        public BufferedReader(LogReader reader) {
            this.reader = reader;
            this.idxBuffer = new IdxReadBuffer(reader.recordInfoSize(), IDX_BUFFER_CAPACITY);
            this.logWriteBuffer = new ByteArrayOutputStreamEx(LOG_BUFFER_CAPACITY);
            logReadBuffer = new LogReadBuffer(new byte[0], 0, 0);
            group = new ArrayList<RecordInfo>();
        }
        
        /**
         * Sets new files as source of input.
         * Pointer of log file and idx file pointed to first record.
         */
        public void setNewFile(LogFiles log, long idxPosFrom, long idxPosTo) {
            this.log = log;
            // set idx channel as lower bound for idx buffer
            idxBuffer.reset(log, idxPosFrom, idxPosTo);
            group.clear();
            indexInGroup = 0;
            
            // first fill of index buffer
            if (idxBuffer.fill(log) > 0) {
                idxBuffer.readGroup(reader, group, LOG_BUFFER_CAPACITY);
            }
            // log channel lower bound to first record
            if (group.size() > 0) {
                // readRecords reads from the current log pointer, so the pointer is moved to the
                // first record of the group.
                log.logPosition(group.get(0).recordPos);
                readRecordsOfGroup();
            }
        }
        
        protected void readRecordsOfGroup() {
            logWriteBuffer.reset();
            reader.readRecords(log, group, logWriteBuffer);
            logReadBuffer = new LogReadBuffer(logWriteBuffer.getBuffer(), 0, logWriteBuffer.size());
        }
        
        protected boolean fillBuffers() {
            group.clear();
            indexInGroup = 0;
            
            // if buffer hasn't new records, then read more from index file
            if (0 == idxBuffer.readGroup(reader, group, LOG_BUFFER_CAPACITY)) {
                // no more index data
                if (0 == idxBuffer.fill(log)) {
                    return false;
                }
                // always get records if fill available
                if (0 == idxBuffer.readGroup(reader, group, LOG_BUFFER_CAPACITY)) {
                    return false;
                }
            }
            
            // fill records string buffer
            readRecordsOfGroup();
            return true;
        }
        
        public EncodedRecord readNext() {
            if (indexInGroup >= group.size()) {
                // when group is read, then need to continue read from next group
                if (!fillBuffers()) {
                    return null;
                }
            }
            
            // there are in one segment of index read data
            RecordInfo info = group.get(indexInGroup);
            // seg shares the read buffer, and the next group overwrites that buffer. It must be
            // decoded before the following readNext call.
            BytesSegment seg = reader.readRecord(logReadBuffer, info);
            
            indexInGroup++;
            EncodedRecord record = new EncodedRecord();
            record.data = seg;
            record.time = info.time;
            return record;
        }
    }
    
    /**
     * utility class for auto close.
     * <p>
     * Contain pair of random access file: log record file and index record fast access file
     */
    protected static class LogFiles implements Closeable {
        protected final RandomAccessFile log, idx;
        protected final String logFilePath, idxFilePath;
        
        protected LogFiles(RandomAccessFile log, RandomAccessFile idx, String logPath, String idxPath) {
            this.log = log;
            this.idx = idx;
            this.logFilePath = logPath;
            this.idxFilePath = idxPath;
        }
        
        /**
         * flushes both files to disk.
         */
        public void sync() {
            try {
                // Log data is synced before the index that refers to it.
                log.getFD().sync();
                idx.getFD().sync();
            } catch (IOException e) {
                throw ErrorTools.smartWrap(e);
            }
        }
        
        public long logPosition() {
            try {
                return log.getFilePointer();
            } catch (IOException e) {
                throw ErrorTools.smartWrap(e);
            }
        }
        
        public long idxPosition() {
            try {
                return idx.getFilePointer();
            } catch (IOException e) {
                throw ErrorTools.smartWrap(e);
            }
        }
        
        public void idxPosition(long newPosition) {
            try {
                idx.seek(newPosition);
            } catch (IOException e) {
                throw ErrorTools.smartWrap(e);
            }
        }
        
        public void logPosition(long newPosition) {
            try {
                log.seek(newPosition);
            } catch (IOException e) {
                throw ErrorTools.smartWrap(e);
            }
        }
        
        public long idxLength() {
            try {
                return idx.length();
            } catch (IOException e) {
                throw ErrorTools.smartWrap(e);
            }
        }

        public long logLength() {
            try {
                return log.length();
            } catch (IOException e) {
                throw ErrorTools.smartWrap(e);
            }
        }
        
        @Override
        public void close() {
            MayClose.closeItems(log, idx);
        }
    }
    
    /**
     * Class for encapsulate work with byte array buffers of log file.
     */
    protected static class LogWriteBuffers {
        public final ByteArrayOutputStreamEx logBuf;
        public final ByteArrayOutputStreamEx idxBuf;
        
        public LogWriteBuffers() {
            logBuf = new ByteArrayOutputStreamEx();
            idxBuf = new ByteArrayOutputStreamEx();
        }
        
        public void clear() {
            logBuf.reset();
            idxBuf.reset();
        }
        
        /**
         * Only log bytes are counted; index bytes are not included.
         */
        public int size() {
            return logBuf.size();
        }
    }
    
    /**
     * main invariant of fill method: read bytes % recordInfoSize == 0
     */
    protected static class IdxReadBuffer {
        protected byte[] buffer;
        protected DataInputStream data;
        protected final int recordInfoSize;
        protected long available;
        
        public IdxReadBuffer(int recordInfoSize, int bufferSize) {
            this.recordInfoSize = recordInfoSize;
            // The buffer holds a whole number of entries, one more than bufferSize holds when
            // rounded down: (2048 + 17) / 17 = 121 entries, or 2057 bytes. Whole entries let every
            // fill end on an entry boundary.
            int countRecords = (bufferSize + recordInfoSize) / recordInfoSize;
            
            buffer = new byte[recordInfoSize * countRecords];
            data = new DataInputStream(Io.emptyStream());
            // With nothing available, fill returns 0 before touching any file. A reader whose
            // setNewFile was never called therefore reports no records instead of reading through
            // a null file.
            available = 0;
        }
        
        /**
         * Set positions of buffer to read from log file
         * @param log file
         * @param idxPosFrom startPos of buffer range inclusive
         * @param idxPosTo last pos available to read inclusive
         */
        public void reset(LogFiles log, long idxPosFrom, long idxPosTo) {
            // idxPosTo is the start of the last entry to read, so one entry size is added.
            // Example: from 34 to 85 gives 85 + 17 - 34 = 68 bytes, which is four entries.
            this.available = idxPosTo + recordInfoSize - idxPosFrom;
            log.idxPosition(idxPosFrom);
        }
        
        /**
         * Fill records from index file.
         * if the only part of records is filled, then file position is undefined
         * @return count of read bytes.
         */
        public int fill(LogFiles files) {
            int nRead = this.buffer.length;
            if (nRead > available) {
                nRead = (int)available;
                // when all readed, then need to be stopped
                if (nRead == 0) {
                    return 0;
                }
            }
            
            try {
                nRead = files.idx.read(buffer, 0, nRead);
            } catch(IOException ex) {
                throw ErrorTools.smartWrap(ex);
            }
            
            // invariant of buffer is always keeps full records
            if (nRead % recordInfoSize != 0) {
                throw new IllegalFormatException("The index file size of log must be greater. File: " + files.idxFilePath);
            }
            
            // wrap new buffer segment
            this.data = new DataInputStream(new ByteArrayInputStream(buffer, 0, nRead));
            this.available -= nRead;
            
            return nRead;
        }
        
        protected boolean hasNext() {
            try {
                // when less then recordInfoSize, then fill is need to read data again
                return this.data.available() >= recordInfoSize;
            } catch (IOException ex) {
                throw ErrorTools.smartWrap(ex);
            }
        }
        
        /**
         * @param out receives read records
         * @return count of records
         */
        public int readGroup(LogReader reader, List<RecordInfo> out, int logBufferCapacity) {
            int count = 0;
            int countBytes = 0;
            for(RecordInfo pos = readNext(reader); pos != null; pos = readNext(reader)) {
                count++;
                countBytes += pos.recordSize;
                out.add(pos);
                // The loop stops once the summed record sizes reach the capacity, so a group can
                // pass 4096 by its last record. Separator bytes are not counted. A group holds at
                // least one record whenever any is available.
                if (countBytes >= logBufferCapacity) {
                    break;
                }
            }
            
            return count;
        }
        
        public RecordInfo readNext(LogReader reader) {
            if (!hasNext()) {
                return null;
            }
            
            return reader.readRecordInfo(this.data);
        }
    }
    
    /**
     * Byte array buffer with read records of log file.
     */
    protected static class LogReadBuffer {
        public final byte[] buffer;
        public final int end;
        public int start;
        
        /**
         * @param buffer
         * @param start inclusive
         * @param end exclusive
         */
        public LogReadBuffer(byte[] buffer, int start, int end) {
            this.buffer = buffer;
            this.start = start;
            this.end = end;
        }
    }
    
    protected static class LogWriter extends LogReader {
        public void writeRecordToBuffers(LogWriteBuffers buffers, long logStartPos, BytesSegment record, int relativeTime) {
            DataOutputStream idxData = new DataOutputStream(buffers.idxBuf);
            DataOutputStream logData = new DataOutputStream(buffers.logBuf);
            
            int sizeBefore = buffers.logBuf.size();
            writeRecord(logData, record);
            
            RecordInfo pos = new RecordInfo();
            // relativeTime is the time in millis relative to the period begin.
            pos.time = relativeTime;
            // Example: logStartPos 1000 with 12 bytes already buffered gives recordPos 1012.
            // recordSize excludes the \r\n.
            pos.recordPos = logStartPos + sizeBefore;
            pos.recordSize = record.length;
            pos.state = ENABLE_STATUS;
            writeRecordPos(idxData, pos);
        }
        

        public void writeBuffersToFiles(LogWriteBuffers buffers, LogFiles files) {
            // Each buffer is written at its file's current pointer, which then moves to the end of
            // the new data.
            buffers.logBuf.rewriteTo(files.log);
            buffers.idxBuf.rewriteTo(files.idx);
        }
        
        public void writeRecordPos(DataOutput out, RecordInfo pos) {
            try {
                out.writeInt(pos.time);
                out.writeLong(pos.recordPos);
                out.writeInt(pos.recordSize);
                out.writeByte(pos.state);
            } catch (IOException ex) {
                throw ErrorTools.smartWrap(ex);
            }
        }
        
        /**
         * Method write record followed by \r\n
         */
        public void writeRecord(DataOutput out, BytesSegment record) {
            try {
                out.write(record.array, record.offset, record.length);
                out.writeByte(13);
                out.writeByte(10);
            } catch (IOException ex) {
                throw ErrorTools.smartWrap(ex);
            }
        }
    }
    
    protected static class LogReader {
        protected static final byte DISABLE_STATUS = 0;
        protected static final byte ENABLE_STATUS = 1;

        /**
         * Entries of negative size, negative times or positions, and unknown states fail
         * validation. An empty record has size zero.
         */
        public boolean isRecordInfoValid(RecordInfo rec) {
            return rec.time >= 0 &&
                rec.recordPos >= 0 &&
                rec.recordSize >= 0 &&
                (rec.state == DISABLE_STATUS || rec.state == ENABLE_STATUS);
        }
        
        public RecordInfo readRecordInfo(LogFiles from, long fromIdxPos) {
            from.idxPosition(fromIdxPos);
            return readRecordInfo(from.idx);
        }
        
        public RecordInfo readRecordInfo(DataInput in) {
            try {
                RecordInfo out = new RecordInfo();
                out.time = in.readInt();
                out.recordPos = in.readLong();
                out.recordSize = in.readInt();
                out.state = in.readByte();
                return out;
            } catch (IOException ex) {
                throw ErrorTools.smartWrap(ex);
            }
        }
        
        /**
         * Method read record to buffer.
         * File should be positioned to begin of the record before call this method.
         * 
         * @param to - must contains value that is not overwritten
         */
        public void readRecord(DataInput from, RecordInfo info, ByteArrayOutputStreamEx to) {
            try {
                to.write(from, info.recordSize);
                
                boolean r = from.readByte() != 13;
                boolean n = from.readByte() != 10;
                if (r || n) {
                    throw new IllegalFormatException("New line symbols (\\r\\n) is not found after record.");
                }
            } catch (IOException ex) {
                throw ErrorTools.smartWrap(ex);
            }
        }
        
        public BytesSegment readRecord(LogReadBuffer from, RecordInfo info) {
            BytesSegment result = new BytesSegment(from.buffer, from.start, info.recordSize);
            // skip record and the \r\n after it
            int skip = info.recordSize + 2;
            from.start += skip;
            return result;
        }
        
        /**
         * Method read and write bytes to buffer.
         * Log file should be positioned before call method
         */
        public void readRecords(LogFiles from, List<RecordInfo> group, ByteArrayOutputStreamEx to) {
            int countBytes = 0;
            long offset = group.get(0).recordPos;
            
            for(RecordInfo r : group) {
                // check invariant
                if (r.recordPos - offset != countBytes) {
                    throw new IllegalFormatException("Invalid sequence of records in the index file. File: " + from.idxFilePath);
                }
                
                // check format of the RecordInfo
                if (!isRecordInfoValid(r)) {
                    throw new IllegalFormatException("Invalid format of the RecordInfo in the index file. File: " + from.idxFilePath);
                }
                
                countBytes += r.recordSize;
                countBytes += 2;//size of line separator symbols
            }
            
            // The whole group is read in one call from the current log pointer. That pointer must
            // already be at group.get(0).recordPos.
            to.write(from.log, countBytes);
        }
        
        public void seekAfterRecord(LogFiles files, RecordInfo pos) {
            files.logPosition(pos.recordPos + pos.recordSize + 2); // +2 - new line separator chars
        }
        
        /**
         * note: 4 + 8 + 4 + 1
         */
        public int recordInfoSize() {
            return RECORD_INFO_SIZE;
        }
        
        /**
         * Check idx and log files for consistency.<br>
         * Find position to append data in idx and log files.
         *
         * @return {@link RecordInfo} of last record with state = 1
         * @throws RuntimeException
         *             IOException
         */
        @ReturnNull
        public RecordInfo seekToAppend(LogFiles files) {
            long idxSize = files.idxLength();
            long lastPos = idxSize;
            
            // cut possible incompletely writed page of data
            if (idxSize % recordInfoSize() > 0) {
                lastPos = idxSize / recordInfoSize() * recordInfoSize();
                idxSize = lastPos;
            }
            
            // start position for new file
            if (idxSize == 0) {
                files.idxPosition(0);
                files.logPosition(0);
                return null;
            }
            
            // read backward record with state 1
            while (lastPos >= recordInfoSize()) {
                lastPos -= recordInfoSize();
                files.idxPosition(lastPos);
                RecordInfo pos = readRecordInfo(files.idx);
                // skip disabled or invalid records
                if ((pos.state == ENABLE_STATUS) && isRecordInfoValid(pos)) {
                    seekAfterRecord(files, pos);
                    return pos;
                }
            }
            
            // all records in file is invalid, then append to start but return null
            files.idxPosition(0);
            files.logPosition(0);
            return null;
        }
    }
    
    protected static final class DateTimeProvider implements IDateTimeProvider {
        @Override
        public IDateTime currentTime() {
            return DateTime.now();
        }
    }

    protected static final class DayFileRotationPolicy implements IFileRotationPolicy {
        protected static final Supplier<DateFormat> dateFormatter = DateFormatters.get("yyyy_MM_dd");
        
        protected final PeriodOfDay periodOfDay;
        protected final String filePrefix;
        protected final String fileSuffix;
        
        public DayFileRotationPolicy(PeriodOfDay periodOfDay, String filePrefix, String fileSuffix) {
            this.periodOfDay = Objects.requireNonNull(periodOfDay);
            this.filePrefix = Objects.requireNonNull(filePrefix);
            this.fileSuffix = Objects.requireNonNull(fileSuffix);
        }
        
        @Override
        public Enumeration<String> fileNamesInRange(final IDateTime fromInclusive, final IDateTime toInclusive) {
            return new Enumeration<String>() {
                IDateTime current = fromInclusive;
                
                @Override
                public boolean hasMoreElements() {
                    // The end of the range is inclusive.
                    return current.compareTo(toInclusive) <= 0;
                }
                
                @Override
                public String nextElement() {
                    if (!hasMoreElements()) {
                        throw new NoSuchElementException();
                    }
                    
                    String name = makeFileName(current);
                    current = nextRotatedFileTime(current);
                    return name;
                }
            };
        }
        
        @Override
        public String filePrefix() {
            return filePrefix;
        }
        
        @Override
        public String fileSuffix() {
            return fileSuffix;
        }
        
        @Override
        public IDateTime beginOfPeriod(IDateTime dateTime) {
            return dateTime.getBeginOfDay();
        }
        
        @Override
        public String makeFileName(IDateTime date) {
            String dt = dateFormatter.get().format(new Date(date.toEpochMilli()));
            return Str.concat(filePrefix(), dt, fileSuffix());
        }
        
        /**
         * @return true if writeTime belongs to new rotated period, else false
         */
        @Override
        public boolean shouldToChangeFile(IDateTime prevFileBeginOfPeriod, IDateTime writeTime) {
            // Only a strictly later period triggers rotation. Times within the same period never
            // do, and neither does an earlier time.
            return beginOfPeriod(prevFileBeginOfPeriod).compareTo(beginOfPeriod(writeTime)) < 0;
        }
        
        @Override
        public IDateTime nextRotatedFileTime(IDateTime current) {
            // This returns the begin of the following period, not the current time plus the period
            // length. Loops that start mid-period therefore land on period boundaries.
            return beginOfPeriod(current).plusHours(periodOfDay.hours());
        }
    }

    /**
     * Summary of index file: first and last records.
     */
    @Dto
    protected static class IdxLogFileInfo {
        public RecordInfo firstRecord = null;
        public RecordInfo lastRecord = null;
        public long lastRecordPos = -1;
        long countRecords;
        boolean wrongFileSize = false;
    }
    
    @Dto
    protected static class SearchResults extends IdxLogFileInfo {
        public RecordInfo foundRecord = null;
        public long foundRecordPos = -1;
        public int countSeeks = 1;
    }

    /**
     * Enumeration of records from logger.
     * <p>
     * This class don't read log and index file fully to memory,
     * but read chunks of data and keep state of records between get next method calls.
     */
    protected static class RecordsEnumeration implements CloseableEnumeration<Record> {
        protected final IDateTime from;
        protected final IDateTime to;
        protected IDateTime next;
        protected IDateTime beginOfPeriod;
        protected final BufferedReader bufferedReader;
        protected LogFiles currentLog;
        
        protected Record nextRecord;
        protected boolean nextFound;
        
        protected TipLogger logger;
        
        public RecordsEnumeration(TipLogger logger, IDateTime from, IDateTime to) {
            this.logger = logger;
            this.from = from;
            this.to = to;
            this.next = from;
            this.bufferedReader = new BufferedReader(logger.reader);
            
            nextFound = false;
            nextRecord = null;
            currentLog = null;
        }
        
        @Override
        public synchronized boolean hasMoreElements() {
            try {
                return hasMoreElementsInternal();
            } catch (Throwable t) {
                // Any failure closes the enumeration before rethrowing.
                MayClose.closeOne(t, this);
                throw t;
            }
        }
        
        @Override
        public synchronized Record nextElement() {
            if (!hasMoreElements()) {
                // The enumeration is closed before NoSuchElementException is thrown.
                throw MayClose.closeOne(new NoSuchElementException(), this);
            }
            
            nextFound = false;
            return nextRecord;
        }
        
        @Override
        public synchronized void close() {
            if (currentLog == null) {
                return; // repeated close is ignored
            }
            
            currentLog.close();
            currentLog = null;
        }
        
        protected final boolean hasMoreElementsInternal() {
            if (nextFound)
                return true;

            // Reading continues in the currently opened file. Before any file is opened, the
            // reader yields null.
            EncodedRecord rec = bufferedReader.readNext();
            
            // if need to decode value
            if (rec != null) {
                nextRecord = decodeRecord(rec);
                // A record at or after `to` is not returned. The file is closed and the next
                // period tried; with ordered times that period starts after `to`, which ends the
                // enumeration.
                if (nextRecord.time.compareTo(to) < 0) {
                    nextFound = true;
                    return true;
                }
            }

            // if end of file
            if (currentLog != null) {
                // close log and index file and rotate the files
                currentLog.close();
                currentLog = null;
                next = logger.fileRotation.nextRotatedFileTime(next);
            }

            while (true) {
                // create new file
                if (currentLog == null) {
                    // if next file is outside from period
                    if (next.compareTo(to) >= 0)
                        return false;

                    beginOfPeriod = logger.fileRotation.beginOfPeriod(next);
                    try {
                        // open new file
                        currentLog = logger.openForRead(beginOfPeriod);
                    } catch (FileNotFoundException e) {
                        // if file is not found then forward to next file
                        next = logger.fileRotation.nextRotatedFileTime(next);
                        continue;
                    }
                    
                    SearchResults results;
                    try {
                        // search time point over this file
                        results = logger.searchInternal(currentLog, logger.toRelativeTime(beginOfPeriod, next));
                    } catch (Throwable t) {
                        MayClose.closeOne(t, currentLog);
                        throw t;
                    }
                    
                    // This file has no record at or after next.
                    if (results.foundRecord == null) {
                        currentLog.close();
                        currentLog = null;
                        // if no records since time point then forward to next file
                        next = logger.fileRotation.nextRotatedFileTime(next);
                        continue;
                    }

                    // Reading runs from the found entry through the last entry of the index.
                    bufferedReader.setNewFile(currentLog, results.foundRecordPos, results.lastRecordPos);
                }

                rec = bufferedReader.readNext();
                if (rec != null) {
                    nextRecord = decodeRecord(rec);
                    if (nextRecord.time.compareTo(to) < 0) {
                        nextFound = true;
                        return true;
                    }
                }

                // A file that yields no record before `to` right after opening ends the
                // enumeration.
                currentLog.close();
                currentLog = null;
                return false;
            }
        } 
        
        protected Record decodeRecord(EncodedRecord rec) {
            Record result = new Record();
            result.text = logger.encoder.strDecode(rec.data);
            // Times are restored from the begin of the period whose file is being read.
            result.time = logger.toRestoredTime(beginOfPeriod, rec.time);
            return result;
        }
    }

}
