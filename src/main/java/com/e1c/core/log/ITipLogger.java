/*
 * Groups the types a log writer works with: a policy that maps times to rotation periods and file
 * names, a clock abstraction, and plain data holders for a record, the log files at a time point
 * and the summary of a write.
 */
package com.e1c.core.log;

import com.e1c.base.time.Duration;
import com.e1c.base.time.IDateTime;
import com.e1c.meta.Dto;

import java.util.Enumeration;

public interface ITipLogger {

  public interface IFileRotationPolicy {
    public IDateTime beginOfPeriod(IDateTime time);

    public IDateTime nextRotatedFileTime(IDateTime beginOfPeriod);

    public String filePrefix();

    public String fileSuffix();

    String makeFileName(IDateTime beginOfPeriod);

    public boolean shouldToChangeFile(IDateTime prevFileBeginOfPeriod, IDateTime writeTime);

    public Enumeration<String> fileNamesInRange(IDateTime start, IDateTime end);

  }

  @Dto
  public class Record {
    public IDateTime time;
    public String text;
    @Override
    public String toString() {
      // Only the text is rendered; the time is left out.
      return text;
    }
  }


  public interface IDateTimeProvider {
    IDateTime currentTime();
  }

  @Dto
  public class LogFilesAtPoint {
    String[] filePaths;
    IDateTime timePoint;
  }

  @Dto
  public class WriteResult {
    /** Меньший или равный IDateTime */
    public IDateTime startTime;
    /** Больший или равный IDateTime*/
    public IDateTime endTime;
    /** Количество записей */
    public long countRecords;

    public Duration throttleWaitTime;
  }

}
