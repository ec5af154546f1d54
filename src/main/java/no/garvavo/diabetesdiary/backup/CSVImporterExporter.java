/*
 * Exports every database record except steps records to a semicolon-separated text file with a
 * localized header row, and reads such a file back into the database. On export, exportDatabase
 * checks the destination, validates the source database, and then doExportFiles writes the header
 * and one row per record from a SyncDBSession. On import, importDatabase first runs
 * validateExportedCopy, which parses the whole file once, and then doImportFiles parses it again
 * and adds the records. All parsing goes through readRecords, which takes the glucose unit from
 * the header text and hands each row to getRecordFromRow through an inner entry parser. The type
 * column is mapped to a record class in both directions through classToTypeString.
 */
package no.garvavo.diabetesdiary.backup;

import android.content.Context;
import android.content.res.Resources;

import com.googlecode.jcsv.reader.CSVEntryParser;
import com.googlecode.jcsv.reader.CSVReader;
import com.googlecode.jcsv.reader.internal.CSVReaderBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import no.garvavo.diabetesdiary.R;
import no.garvavo.diabetesdiary.UnitTools;
import no.garvavo.diabetesdiary.Utils;
import no.garvavo.diabetesdiary.database.DBException;
import no.garvavo.diabetesdiary.database.DBManager;
import no.garvavo.diabetesdiary.database.SyncDBSession;
import no.garvavo.diabetesdiary.record.ActivityRecord;
import no.garvavo.diabetesdiary.record.CaloriesRecord;
import no.garvavo.diabetesdiary.record.CarbRecord;
import no.garvavo.diabetesdiary.record.ContinuousActivityRecord;
import no.garvavo.diabetesdiary.record.GlucoseRecord;
import no.garvavo.diabetesdiary.record.InsulinRecord;
import no.garvavo.diabetesdiary.record.MedicationRecord;
import no.garvavo.diabetesdiary.record.Record;
import no.garvavo.diabetesdiary.record.RecordDateComparator;
import no.garvavo.diabetesdiary.record.StepsRecord;
import no.garvavo.diabetesdiary.record.WeightRecord;
import no.garvavo.diabetesdiary.server.ServerUtils;

public class CSVImporterExporter implements DatabaseImporter, DatabaseExporter {
  private final DBManager mOrigDbInstance;
  private final DestinationProvider mDestinationProvider;
  private final Context mContext;

  private static final String EXPORTED_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

  /**
   * Two-way lookup between record classes and the text in the type column. getTypeString looks up
   * the exact runtime class, and getClassFromTypeString searches the values linearly. StepsRecord
   * has no entry, which matches writeRecord skipping it.
   */
  Map<Class<?>,String> classToTypeString = new HashMap<Class<?>,String>() {
    private static final long serialVersionUID = 2891226157648556931L; {
    put(GlucoseRecord.class, "blood");
    put(InsulinRecord.class, "insulin");
    put(ActivityRecord.class, "activity");
    put(ContinuousActivityRecord.class, "continuous_activity");
    put(CarbRecord.class, "carb");
    put(CaloriesRecord.class, "calories");
    put(WeightRecord.class, "weight");
    put(MedicationRecord.class, "medication");
  }};
  
  public static final String NAME = "CSV";

  public CSVImporterExporter(Context context, DBManager origDbInstance, DestinationProvider destinationProvider) {
    if (context == null)
      throw new NullPointerException();
    if (origDbInstance == null)
      throw new NullPointerException();
    if (destinationProvider == null)
      throw new NullPointerException();

    mContext = context;
    mOrigDbInstance = origDbInstance;
    mDestinationProvider = destinationProvider;
  }
  
  /**
   * Every row ends with CRLF whatever the platform line separator is.
   */
  private void writeLine(FileWriter w, String line) throws IOException {
    w.write(line);
    w.write("\r\n");
  }

  /**
   * The column order must match the fields array in writeRecord and the fixed indexes 0–11 in
   * getRecordFromRow. The glucose column embeds the unit text, and readRecords relies on that to
   * detect mmol or mg/dL on import.
   */
  private List<String> getHeaderAsList(String bgUnit) {
    Resources resources = mContext.getResources();
    List<String> h = new ArrayList<String>();
    h.add(resources.getString(R.string.csv_export_header_type));
    h.add(resources.getString(R.string.csv_export_header_timestamp));
    h.add(resources.getString(R.string.csv_export_header_bloodglucose, bgUnit));
    h.add(resources.getString(R.string.csv_export_header_insulin));
    h.add(resources.getString(R.string.csv_export_header_activity));
    h.add(resources.getString(R.string.csv_export_header_carbohydrates));
    h.add(resources.getString(R.string.csv_export_header_comments));
    h.add(resources.getString(R.string.csv_export_header_readonly));
    h.add(resources.getString(R.string.csv_export_header_deleted));    
    h.add(resources.getString(R.string.csv_export_header_calories));
    h.add(resources.getString(R.string.csv_export_header_weight));
    h.add(resources.getString(R.string.csv_export_header_medication));
    return h;
  }
  
  /**
   * Joining with ";" gives the same string that readRecords rebuilds from a parsed header, so the
   * two can be compared directly.
   */
  private String getHeader(String bgUnit) {
    return Utils.join(getHeaderAsList(bgUnit), ";");
  }
  
  private String getHeader() {
    return getHeader(UnitTools.getBgUnit(mContext));
  }
  
  private void writeHeader(FileWriter w) throws IOException {
    writeLine(w, getHeader());
  }
  
  /**
   * Embedded quotes are doubled first, and the value is wrapped in quotes only if it holds a
   * separator, comma, quote or newline; for example a"b;c becomes "a""b;c".
   */
  private String quoteContent(String text) {
    String quoted = text.replace("\"", "\"\"");
    if (quoted.contains(";") || quoted.contains(",") || quoted.contains("\"") || quoted.contains("\n") || quoted.contains("\r\n")) {
      return "\"" + quoted + "\"";
    }
    return quoted;
  }
  
  /**
   * Steps records produce no row, so they are not restored by an import of this file.
   */
  private void writeRecord(FileWriter w, Record r) throws IOException {
    if (r instanceof StepsRecord) {
      // Don't write steps records
      return;
    }

    // Each row has 12 columns. The value columns that do not belong to the record's type are left
    // empty, so only one of columns 2–5 and 9–11 is filled.
    String fields[] = {
          getTypeString(r),
          getTimeString(r),
          getBGValue(r),
          getInsulinValue(r),
          getActivityValue(r),
          getCarbValue(r),
          r.comments,
          Boolean.toString(r.getValueReadOnly()),
          Boolean.toString(r.getMarkedAsDeleted()),
          getCaloriesValue(r),
          getWeightValue(r),
          getMedicationValue(r)
    };
    // Every field is quoted as needed, including the boolean flags and the timestamp.
    for (int i = 0 ; i < fields.length ; i++)
      fields[i] = quoteContent(fields[i]);
    writeLine(w, Utils.join(Arrays.asList(fields), ";"));    
  }
  
  private String getCaloriesValue(Record r) {
    if (r instanceof CaloriesRecord)
      return UnitTools.formatValueShort((CaloriesRecord)r);
    else
      return "";
  }

  private String getBGValue(Record r) {
    if (r instanceof GlucoseRecord)
      return UnitTools.formatValueShort(mContext, (GlucoseRecord)r);
    else
      return "";
  }
  
  private String getInsulinValue(Record r) {
    if (r instanceof InsulinRecord)
      return UnitTools.formatValueShort((InsulinRecord)r);
    else
      return "";
  }
  
  /**
   * The continuous check comes first so that such a record gets its own formatter and is not
   * handled by the ActivityRecord branch.
   */
  private String getActivityValue(Record r) {
    if (r instanceof ContinuousActivityRecord)
      return UnitTools.formatValueShort((ContinuousActivityRecord)r);
    else if (r instanceof ActivityRecord)
      return UnitTools.formatValueShort((ActivityRecord)r);
    else
      return "";
  }
  
  private String getCarbValue(Record r) {
    if (r instanceof CarbRecord)
      return UnitTools.formatValueShort((CarbRecord)r);
    else
      return "";
  }
  
  /**
   * Weight is written in grams, which matches the integer gram parse of column 10 on import.
   */
  private String getWeightValue(Record r) {
    if (r instanceof WeightRecord)
      return UnitTools.formatValueShortGram((WeightRecord)r);
    else
      return "";
  }

  private String getMedicationValue(Record r) {
    if (r instanceof MedicationRecord)
      return UnitTools.formatValueShort((MedicationRecord)r);
    else
      return "";
  }

  /**
   * The lookup uses the exact class. Any class without an entry is written as "ukjent", which
   * getClassFromTypeString cannot map back, so such a row is rejected on import.
   */
  private String getTypeString(Record r) {
    return classToTypeString.containsKey(r.getClass()) ?
      classToTypeString.get(r.getClass()) : ("ukjent");
  }
  
  /**
   * Returns null for unknown text, and getRecordFromRow turns that null into an
   * import_src_file_invalid error.
   */
  private Class<?> getClassFromTypeString(String s) {
    for (Map.Entry<Class<?>,String> entry : classToTypeString.entrySet()) {
      if (entry.getValue().equals(s))
        return entry.getKey();
    }
    return null;
  }
  
  /**
   * On import, getRecordFromRow accepts this pattern (parsed as UTC) or a plain integer count of
   * seconds.
   */
  private String getTimeString(Record r) {
    return r.formatDateTime(EXPORTED_DATE_FORMAT);
  }
  
  @SuppressWarnings("resource")
  private void doExportFiles() {
    FileWriter recordsFileWriter = null;

    // The outer try covers opening the writer, and the inner try covers the session. The finally
    // block flushes and closes the writer even when writing fails.
    try {
      recordsFileWriter = new FileWriter(getExportedFile());

      SyncDBSession dbSession = null;
      try {
        dbSession = new SyncDBSession(getDBManager());
        List<Record> allRecords = dbSession.queryAllRecords();
        writeHeader(recordsFileWriter);
        for (Record rec: allRecords) {
          writeRecord(recordsFileWriter, rec);
        }
        
      } catch (IOException e) {
        // I/O failures are rethrown as RuntimeExceptions whose message is a key.
        // CheckImportDialogFragment passes such messages to
        // ImportExportUI.getImportExportErrorMsg.
        throw new RuntimeException("cannot_copy_dbfile");
        
      } finally {
        if (dbSession != null)
          dbSession.close();
      }
      
    } catch (IOException e) {
      throw new RuntimeException("cannot_copy_dbfile");

    } finally {
      if (recordsFileWriter != null) {
        try {
          recordsFileWriter.flush();
          recordsFileWriter.close();

        } catch (IOException e) {
          throw new RuntimeException("cannot_copy_dbfile");

        }
      }
    }
    
  }
  
  @Override
  public File getExportedFile() {
    File dstDir = mDestinationProvider.getDestDirectory();
    String filename = mDestinationProvider.getFilename();
    File dstPath = null;
    if (dstDir != null) {
      if (filename != null)
        dstPath = new File(dstDir, filename);
      else
        dstPath = new File(dstDir, getDBManager().getDatabaseName() + ".csv");
    }
    return dstPath;
  }

  @Override
  public void importDatabase() {
    // The file is parsed twice, once here during validation and again in doImportFiles. A file
    // that fails the first pass is never imported.
    validateExportedCopy();
    File srcFile = getExportedFile();
    
    doImportFiles(srcFile);
  }

  @Override
  public void validateExportedCopy() {
    
    // The parsed records are thrown away here; the parse only serves to raise an error if a row or
    // the header is bad. Because existence is checked first, the case where readRecords silently
    // returns an empty list for a missing file does not arise here.
    mDestinationProvider.checkDestDirectory();

    // Verify destination file
    if (getExportedFile() == null || !getExportedFile().exists())
      throw new RuntimeException("no_destination_file");

    try {
      readRecords(getExportedFile());
    } catch (DBException e) {
      // Database file wasn't valid!
      throw new RuntimeException("db_file_invalid");
    }
  }

  /**
   * Returns a int array that consist of following elements:
   *   0:Nr of records 
   *   1:Latest date in DB
   */
  @Override
  public int[] getRecordsInfo() {
    // An empty or missing file gives {0, 0}. The count skips deleted records, but the latest time
    // is taken from all records, deleted ones included, because the sort puts the newest first.
    int[] infoArr = {0, 0};
    List<Record> recs = readRecords(getExportedFile());
    Collections.sort(recs, RecordDateComparator.NEWEST_FIRST);
    infoArr[0] = 0;
    for (Record r : recs) {
      if (!r.getMarkedAsDeleted())
        infoArr[0]++;
    }
    if (recs.size() > 0)
      infoArr[1] = recs.get(0).secs;

    return infoArr;
  }
  
  @Override
  public void exportDatabase() {

    // The destination is checked and created, and the source database is validated, before any
    // file is opened for writing.
    mDestinationProvider.checkDestDirectory();
    mDestinationProvider.createDestDirectory();
    
    // Validate source db
    try {
      getDBManager().validateDatabase();
    } catch (DBException e) {
      throw new RuntimeException("db_file_invalid");
    }

    doExportFiles();
  }

  private enum Unit {
    MGDL,
    MMOL
  }
  
  private Record getRecordFromRow(String[] rowContent, Unit unit) {
    // A row needs exactly 12 columns, which is the header width. The parser hands in each row as
    // already split fields.
    if (rowContent.length != 12)
      throw new RuntimeException("import_src_file_invalid");

    String typeString = rowContent[0];
    Class<?> typeClass = getClassFromTypeString(typeString);
    
    if (typeClass == null)
      throw new RuntimeException("import_src_file_invalid");

    // Now let's parse out the more-or-less common fields (time and comments).
    // Not ideal for such a class as this is, but this will do for now.

    int secs;

    // The time column accepts either integer seconds or the export pattern read as UTC. For
    // example, "1970-01-01 00:01:00" gives 60.
    try {
      secs = Integer.parseInt(rowContent[1]);
    } catch (NumberFormatException e) {
      // Ok, it wasn't an integer, let's instead try to parse the
      // string as a date+time.
      DateFormat dateFormat = new SimpleDateFormat(EXPORTED_DATE_FORMAT, Locale.US);
      dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      try {
        secs = (int)(dateFormat.parse(rowContent[1]).getTime() / 1000L);

      } catch (ParseException e1) {
        throw new RuntimeException("import_src_file_invalid");
      }
    }
    
    String comments = rowContent[6];
    // Only the exact lowercase text "true" sets a flag; any other text, including "TRUE", reads as
    // false.
    boolean readonly = rowContent[7].equals("true");
    boolean deleted = rowContent[8].equals("true");
    
    Record record;

    if (typeClass.equals(GlucoseRecord.class)) {
      int bgValue;
      String bgValueStr = "";
      // The HI and LO markers are stored as two fixed sentinel ints, and the original text is kept
      // in bgValueStr. Numeric values leave that string empty.
      if (ABNORMAL_HIGH_TEXT.equals(rowContent[2])) {
        bgValue = Integer.MIN_VALUE + 1;
        bgValueStr = rowContent[2];
      } else if (ABNORMAL_LOW_TEXT.equals(rowContent[2])) {
        bgValue = Integer.MIN_VALUE;
        bgValueStr = rowContent[2];
      } else {
        // A decimal comma is accepted. The value is stored in mg/dL: mmol values are converted and
        // rounded, and mg/dL values are rounded directly, so "120,4" gives 120.
        float bgValueFloat = Float.parseFloat(rowContent[2].replace(",", "."));
        if (unit == Unit.MMOL)
          bgValue = (int)Math.round(UnitTools.MmolToMgdl(bgValueFloat));
        else
          bgValue = (int)Math.round(bgValueFloat);
      }
      record = new GlucoseRecord(secs, bgValue, comments, bgValueStr);
      
    } else if (typeClass.equals(InsulinRecord.class)) {
      // Insulin is the only type whose constructor takes no comment. The shared assignment after
      // the branches sets comments for every type.
      float insValue = Float.parseFloat(rowContent[3].replace(",", "."));
      record = new InsulinRecord(secs, insValue);

    } else if (typeClass.equals(ContinuousActivityRecord.class)) {
      int activityValue = Integer.parseInt(rowContent[4]);
      record = new ContinuousActivityRecord(secs, activityValue, comments);

    } else if (typeClass.equals(ActivityRecord.class)) {
      int activityValue = Integer.parseInt(rowContent[4]);
      record = new ActivityRecord(secs, activityValue, comments);
      
    } else if (typeClass.equals(CarbRecord.class)) {
      int carbValue = Integer.parseInt(rowContent[5]);
      record = new CarbRecord(secs, carbValue, comments);

    } else if (typeClass.equals(CaloriesRecord.class)) {
      int cal = Integer.parseInt(rowContent[9]);
      record = new CaloriesRecord(secs, cal, comments);

    } else if (typeClass.equals(WeightRecord.class)) {
      int gram = Integer.parseInt(rowContent[10]);
      record = new WeightRecord(secs, gram, comments);

    } else if (typeClass.equals(MedicationRecord.class)) {
      int medId = Integer.parseInt(rowContent[11]);
      record = new MedicationRecord(secs, medId, comments);

    } else {
      throw new RuntimeException("import_src_file_invalid");
    }

    // The common fields are applied to every type after construction. The server key is generated
    // last, from the finished record.
    record.comments = comments;
    record.setMarkedAsDeleted(deleted);
    record.setValueReadOnly(readonly);
    record.setServerKey(ServerUtils.generateServerKey(record, true));
    
    return record;
    
  }

  /**
   * The comparison rebuilds the header from the current localized resources and ignores case. A
   * file whose header was written in another language therefore matches neither unit and is
   * rejected.
   */
  private boolean isMmolHeader(String str) {
    return getHeader(mContext.getResources().getString(R.string.mmol)).compareToIgnoreCase(str) == 0;
  }
  
  private boolean isMgdlHeader(String str) {
    return getHeader(mContext.getResources().getString(R.string.mgdl)).compareToIgnoreCase(str) == 0;
  }
  
  /**
   * setUnit must be called before readAll. Each parsed row is sent to getRecordFromRow with that
   * unit.
   */
  private class RecordsCSVEntryParser implements CSVEntryParser<Record> {
    private Unit mUnit;

    public void setUnit(Unit u) {
      mUnit = u;
    }
    
    @Override
    public Record parseEntry(String... data) {
      return getRecordFromRow(data, mUnit);
    }
  }

  /**
   * A missing file yields an empty list rather than an error. Row errors thrown by
   * getRecordFromRow, including number format errors, are not caught here and reach the caller.
   */
  private List<Record> readRecords(File srcFile) {
    List<Record> records = new ArrayList<Record>();

    Reader srcFileReader = null;
    
    try {
      try {
        RecordsCSVEntryParser ep = new RecordsCSVEntryParser();
        srcFileReader = new FileReader(srcFile);
        CSVReader<Record> recReader = new CSVReaderBuilder<Record>(srcFileReader).entryParser(ep).build();
        
        Unit unit;
        List<String> header = recReader.readHeader();
        // The parsed header cells are rejoined with ";" so they can be compared with the string
        // getHeader builds, whatever quoting the file used.
        String headerStr = Utils.join(header, ";");
        if (isMmolHeader(headerStr))
          unit = Unit.MMOL;
        else if (isMgdlHeader(headerStr))
          unit = Unit.MGDL;
        else
          throw new RuntimeException("cannot_copy_dbfile");
        
        ep.setUnit(unit);
        records = recReader.readAll();
        
      } catch (FileNotFoundException e) {
        // Do nothing
      } catch (IOException e) {
        throw new RuntimeException("cannot_copy_dbfile");
      } catch (IllegalStateException e) {
        throw new RuntimeException("cannot_copy_dbfile");
      }
    } finally {
      if (srcFileReader != null)
        try {
          srcFileReader.close();
        } catch (IOException e) {
          // Do nothing
        }
    }

    return records;
  }
  
  private void doImportFiles(File srcFile) {

    // If the file yields no records, no database session is opened. Otherwise all records go to
    // the session in a single addRecords call.
    List<Record> records = readRecords(srcFile);
    
    // ..that worked! Now import the new records.

    if (records.size() > 0) {
      SyncDBSession newDb = null;
      try {
        newDb = new SyncDBSession(getDBManager());
        newDb.addRecords(records);

      } finally {
        if (newDb != null) {
          newDb.close();
        }
      }
    }
    
  }
  
  private DBManager getDBManager() {
    return mOrigDbInstance;
  }

  private static final String ABNORMAL_LOW_TEXT = "LO";
  private static final String ABNORMAL_HIGH_TEXT = "HI";

  @Override
  public String getName() {
    return NAME;
  }

}
