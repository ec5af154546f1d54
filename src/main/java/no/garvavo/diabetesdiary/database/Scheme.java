/*
 * Describes the SQLite schema as data: column-name constants, sync column definitions, and one
 * Table object per table holding its columns, the extFields column subset, its index columns and
 * any rows to seed. Each table is an anonymous subclass of Table whose instance initializer hands
 * its arrays to the protected setters. After that, getCreateSQL and getCreateIndexes turn those
 * arrays into create table and create index statements. Column definitions everywhere are {name,
 * SQL type} string pairs, the same shape SYNC_FIELDS and INSULIN_SYNC_FIELDS use. Several key
 * constants share one column-name string and are told apart only by the table they are used with.
 */
package no.garvavo.diabetesdiary.database;

class Scheme
{
    public static final int         PERIOD_DAY = 0;
    public static final int         PERIOD_WEEK = 1;
    public static final int         PERIOD_MONTH = 2;
    public static final int         DATABASE_VERSION = 12;
    /**
     * Sentinels at the very bottom of the int range, MIN_VALUE and MIN_VALUE + 1, so they differ
     * from each other and lie far below any plausible reading. Stepping one further down would
     * wrap around to Integer.MAX_VALUE.
     */
    public static final int         GLUCOSE_LOW_VALUE = Integer.MIN_VALUE;
    public static final int         GLUCOSE_HIGH_VALUE = Integer.MIN_VALUE + 1;

    /**
     * Primary-key column name for every table that has an id column; only the time-label link
     * table lacks one.
     */
    public static final String      KEY_ROWID                       = "_id";
    /**
     * The first, second and third of these keys name the columns of external_data_mappings, which
     * links a data source's own record id (text) to the local record id (integer).
     */
    public static final String      KEY_DATASOURCE_ID               = "datasourceId";
    public static final String      KEY_DATASOURCE_EXT_RECORD_ID    = "externalRecordId";
    public static final String      KEY_DATASOURCE_INT_RECORD_ID    = "internalRecordId";
    public static final String      KEY_DATASOURCE_INT_RECORD_TYPE  = "internalRecordType";
    /**
     * A text column present in every record table and in the trends, period_sets and periods
     * tables.
     */
    public static final String      KEY_SERVERKEY                   = "serverkey";
    public static final String      KEY_DATE                        = "date";
    /**
     * The stored column name is mgdl, not glucose, so raw SQL must use this string to reach the
     * glucose value.
     */
    public static final String      KEY_GLUCOSE                     = "mgdl";
    public static final String      KEY_UNITS                       = "units";
    public static final String      KEY_GRAM                        = "gram";
    public static final String      KEY_KCAL                        = "kcal";
    public static final String      KEY_COMMENTS                    = "comments";
    /**
     * Deletion flag column; it is the first column of every record table's index, so filters on it
     * can use that index.
     */
    public static final String      KEY_MARKED_DELETED              = "markedDeleted";
    public static final String      KEY_VALUE_READONLY              = "valueReadOnly";
    public static final String      KEY_SPECIALVALUETEXT            = "specialValueText";
    public static final String      KEY_LASTMODIFIED                = "lastModified";
    /**
     * The three calculated_date keys, the two valid keys and the three serverkey keys resolve to
     * identical strings. Changing one constant's value renames the column only in the tables that
     * use that particular constant.
     */
    public static final String      KEY_PERIODSET_CALCULATED_DATE   = "calculated_date";
    public static final String      KEY_PERIODSET_VALID             = "valid";
    public static final String      KEY_TRENDSET_VALID              = "valid";
    public static final String      KEY_MINUTES                     = "minutes";
    public static final String      KEY_WEIGHT                      = "weightvalue";
    public static final String      KEY_TREND_TRENDSET_ID           = "trendset_id";
    public static final String      KEY_TREND_CALCULATED_DATE       = "calculated_date";
    /**
     * This string is the trends table's actual column name, so any change alters the created
     * column and must be matched by every query that names it.
     */
    public static final String      KEY_TREND_LENGTH                = "ength";      // sic
    public static final String      KEY_TREND_DERIV                 = "deriv";
    public static final String      KEY_TREND_SERVERKEY             = "serverkey";
    public static final String      KEY_TREND_VALUE                 = "value";
    public static final String      KEY_MEDICATION_COUNT            = "medcount";    
    public static final String      KEY_PERIOD_PERIODSET_ID         = "periodset_id";
    public static final String      KEY_PERIOD_SERVERKEY            = "serverkey";
    public static final String      KEY_PERIOD_CALCULATED_DATE      = "calculated_date";
    public static final String      KEY_PERIOD_TYPE                 = "period_type";
    public static final String      KEY_PERIOD_PVALUE               = "pvalue";
    public static final String      KEY_PERIOD_DATA_TIME            = "data_time";
    public static final String      KEY_PERIOD_DATA_VALUE           = "data_value";
    public static final String      KEY_PERIOD_DATA_VARIANCE        = "data_variance";
    /**
     * Per-minute step data kept as a blob, used only by the stepsrecords table.
     */
    public static final String      KEY_MINUTE_STEPS                = "minuteSteps";

    public static final String      KEY_TIME_LABEL = "time_label";

    // Version 12: sync state with the Diani server, in every record table (insulin has two more)
    public static final String      KEY_DIANIID                     = "dianiId";
    public static final String      KEY_LAST_UPLOAD                 = "lastUpload";
    public static final String      KEY_SOURCE_TYPE                 = "sourceType";
    public static final String      KEY_OFFSET_MINUTES              = "offsetMinutes";
    public static final String      KEY_IS_BASAL                    = "isBasal";
    public static final String      KEY_VALUE_SUBTYPE               = "valueSubType";

    /**
     * Each pair is a column name and its SQL type with default, laid out like a Table's fields
     * rows, so a column clause is formed as name + space + type. No table below lists these pairs.
     * sourceType is the only one without a default, so a row that omits it holds null.
     */
    public static final String[][]  SYNC_FIELDS = { { KEY_DIANIID,        "integer default 0" },
                                                    { KEY_LAST_UPLOAD,    "integer default 0" },
                                                    { KEY_SOURCE_TYPE,    "integer"           },
                                                    { KEY_OFFSET_MINUTES, "integer default 0" } };
    /**
     * Insulin-only additions in the same layout: isBasal defaults to 0 and valueSubType to -1 when
     * a row leaves them out.
     */
    public static final String[][]  INSULIN_SYNC_FIELDS = { { KEY_IS_BASAL,      "int default 0"      },
                                                            { KEY_VALUE_SUBTYPE, "integer default -1" } };

    /**
     * Every array starts empty rather than null, so a subclass that sets nothing still yields
     * "create table name ();" and no index. Java runs a subclass's field initializers and
     * initializer blocks in textual order, after this constructor, so each subclass block comes
     * after the arrays it passes on.
     */
    public static abstract class Table
    {
        private final String          mName;
        /**
         * Column definitions, one {name, SQL type} row per column; only positions 0 and 1 of a row
         * are read.
         */
        private       String[][]      mFields         = new String[0][];
        /**
         * Bare column names without types; they leave this class only through getExtFields.
         */
        private       String[]        mExtFields      = new String[0];
        /**
         * Index column expressions, which may carry a direction such as date DESC; all of them go
         * into one index.
         */
        private       String[]        mIndexes        = new String[0];
        /**
         * Seed rows: each row is an array of {column, value} pairs, e.g. {{label,
         * before_breakfast}} for one time label.
         */
        private       String[][][]    mInitialData    = new String[0][][];

        public Table( String name ) { mName = name; }

        public String               getName()           { return mName; }
        /**
         * These getters return the arrays themselves, so a caller writing into one changes this
         * table for every later user. Indexes have no getter and leave only through
         * getCreateIndexes.
         */
        public String[][]           getFields()         { return mFields; }
        public String[]             getExtFields()      { return mExtFields; }
        public String[][][]         getInitialData()    { return mInitialData; }

        protected void setFields(String[][] fields)           { mFields = fields; }
        protected void setExtFields(String[] extFields)       { mExtFields = extFields; }
        protected void setIndexes(String[] indexes)           { mIndexes = indexes; }
        protected void setInitialData(String[][][] initialData) { mInitialData = initialData; }
        
        /**
         * Joins the rows as "name type" with comma separators. For example, the trend sets table
         * gives "create table trend_sets (_id integer primary key, calculated_date integer, valid
         * integer);".
         */
        public String               getCreateSQL()
        {
            String sql = "create table " + mName + " (";
            // Writing the first column outside the loop keeps a comma from leading the list; with
            // no fields the parentheses stay empty.
            if( mFields.length > 0 )
            {
                sql = sql + mFields[0][0] + " " + mFields[0][1];
                for( int i = 1; i < mFields.length; i++ )
                    sql = sql + ", " + mFields[i][0] + " " + mFields[i][1];
            }
            sql += ");";
            return sql;
        }

        /**
         * Builds one composite index named after the table plus _idx, over every index column in
         * array order. For bloodglucose that is "create index bloodglucose_idx on
         * bloodglucose(markedDeleted, date DESC)". Unlike getCreateSQL it adds no semicolon, and
         * it returns null when there is nothing to index, so callers must check before executing
         * it.
         */
        public String getCreateIndexes()
        {
            // Checks for null as well, because setIndexes stores whatever it is given.
            if(mIndexes != null && mIndexes.length > 0) {
                String idxString = "create index " + mName + "_idx on " + mName + "(";
                String sql = idxString;
                sql = sql + mIndexes[0];
                for(int i = 1; i < mIndexes.length; i++) {
                    sql += ", " + mIndexes[i];
                }
                sql += ")";
                return sql;
            }
            return null;
        }
    }

    /**
     * Glucose readings; this is the only table with a specialValueText column. Both text columns
     * are not null with a default, so an insert that leaves them out still succeeds, while other
     * omitted columns without a default become null.
     */
    public static final Table BLOOD_GLUCOSE_TABLE = new Table("bloodglucose")
    {
        // Row order here becomes the column order of the created table.
        public String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                           { KEY_DATE,               "integer"                           },
                                           { KEY_GLUCOSE,            "float"                             },
                                           { KEY_LASTMODIFIED,       "integer"                           },
                                           { KEY_SERVERKEY,          "text"                              },
                                           { KEY_MARKED_DELETED,     "int"                               },
                                           { KEY_VALUE_READONLY,     "int"                               },
                                           { KEY_COMMENTS,           "text not null default \"\""        },
                                           { KEY_SPECIALVALUETEXT,   "text not null default \"\""        } };

        // This subset leaves out the row id, lastModified, serverkey and specialValueText.
        public String[]        extFields = { KEY_DATE,
                                           KEY_GLUCOSE,
                                           KEY_MARKED_DELETED,
                                           KEY_VALUE_READONLY,
                                           KEY_COMMENTS
                                         };

        // Produces the composite index (markedDeleted, date DESC); every record table uses this
        // same pair.
        public String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            // Runs after the three field initializers above, so the setters receive the filled
            // arrays rather than nothing.
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };


    /**
     * Insulin doses; units is a float, unlike the integer value columns of the carbo, activity,
     * calories, weight, medication, continuous activity and steps tables.
     */
    public static final Table INSULIN_TABLE = new Table("insulin")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_UNITS,              "float"                             },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int"                               },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_UNITS,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
                                         };

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    /**
     * Same layout as insulin, with an integer gram value in place of units.
     */
    public static final Table CARBO_TABLE = new Table("carbo")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_GRAM,               "integer"                           },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int"                               },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_GRAM,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
                                         };

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    public static final Table ACTIVITY_TABLE = new Table("activity")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_MINUTES,            "integer"                           },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int"                               },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_MINUTES,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
                                         };

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    public static final Table CALORIES_TABLE = new Table("calories")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_KCAL,               "integer"                           },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int"                               },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_KCAL,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
		};

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    /**
     * Has the same columns, extFields and indexes as the activity table; the two differ only in
     * table name.
     */
    public static final Table CONTINUOUS_ACTIVITY_TABLE = new Table("continuousactivity")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_MINUTES,            "integer"                           },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int"                               },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_MINUTES,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
                                         };

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    /**
     * Weight and medication are the only record tables whose markedDeleted defaults to 0. In the
     * others an insert that omits the flag leaves it null, and a markedDeleted = 0 comparison does
     * not match null.
     */
    public static final Table WEIGHT_TABLE = new Table("weight")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_WEIGHT,             "integer"                           },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int default 0"                     },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_WEIGHT,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
		};

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    public static final Table MEDICATION_TABLE = new Table("medication")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_MEDICATION_COUNT,   "integer"                           },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int default 0"                     },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_MEDICATION_COUNT,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
		};

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    
    /**
     * Keeps a per-minute blob next to the minute count. Unlike the other record tables, that extra
     * column is part of extFields as well.
     */
    public static final Table STEPS_RECORDS_TABLE = new Table("stepsrecords")
    {
        String[][]      fields = {  { KEY_ROWID,             "integer primary key autoincrement" },
                                    { KEY_DATE,               "integer"                           },
                                    { KEY_MINUTES,            "integer"                           },
                                    { KEY_MINUTE_STEPS,       "blob"                              },
                                    { KEY_LASTMODIFIED,       "integer"                           },
                                    { KEY_SERVERKEY,          "text"                              },
                                    { KEY_MARKED_DELETED,     "int"                               },
                                    { KEY_VALUE_READONLY,     "int"                               },
                                    { KEY_COMMENTS,           "text not null default \"\""        } };

        public  String[]        extFields = { KEY_DATE,
                                              KEY_MINUTES,
                                              KEY_MINUTE_STEPS,
                                              KEY_MARKED_DELETED,
                                              KEY_VALUE_READONLY,
                                              KEY_COMMENTS
		};

        public  String[] indexes = { KEY_MARKED_DELETED, KEY_DATE + " DESC" };

        {
            setFields(fields);
            setExtFields(extFields);
            setIndexes(indexes);
        }
    };

    

    /**
     * Uses integer primary key without autoincrement, so SQLite may hand out again an id freed by
     * deleting the highest row. No extFields or indexes are set, so getCreateIndexes returns null
     * for this table.
     */
    public static final Table TRENDSETS_TABLE = new Table("trend_sets")
    {
        String[][]    fields = {  { KEY_ROWID,               "integer primary key"       },
                                  { KEY_TREND_CALCULATED_DATE,    "integer"                   },
                                  { KEY_TRENDSET_VALID,           "integer"                   } };
        { setFields(fields); }
    };

    /**
     * Each trend points to its set through trendset_id, a plain integer with no foreign-key
     * clause, so deleting a set row does not by itself remove its trends.
     */
    public static final Table TRENDS_TABLE = new Table("trends")
    {
        String[][]    fields = {  { KEY_ROWID,             "integer primary key"   },
                                  { KEY_TREND_TRENDSET_ID,    "integer"               },
                                  { KEY_TREND_CALCULATED_DATE,"integer"               },
                                  { KEY_TREND_VALUE,          "real"                  },
                                  { KEY_TREND_DERIV,          "real"                  },
                                  { KEY_TREND_LENGTH,         "real"                  },
                                  { KEY_LASTMODIFIED,         "integer"               },
                                  { KEY_SERVERKEY,            "text"                  } };
        { setFields(fields); }
    };

    /**
     * Unlike trend sets, period sets store a serverkey; neither set table has a lastModified
     * column.
     */
    public static final Table PERIODSETS_TABLE = new Table("period_sets")
    {
        String[][]    fields = {  { KEY_ROWID,                       "integer primary key"   },
                                  { KEY_PERIODSET_CALCULATED_DATE,    "integer"               },
                                  { KEY_PERIOD_SERVERKEY,             "text"                  },
                                  { KEY_PERIODSET_VALID,              "integer"               } };
        { setFields(fields); }
    };

    /**
     * Stores three blobs (time, value and variance) next to the type code and pvalue; periodset_id
     * ties each row to its set without a foreign-key clause.
     */
    public static final Table PERIODS_TABLE = new Table("periods")
    {
        String[][]    fields = {  { KEY_ROWID,                "integer primary key"   },
                                  { KEY_PERIOD_PERIODSET_ID,  "integer"               },
                                  { KEY_PERIOD_PVALUE,        "real"                  },
                                  { KEY_PERIOD_TYPE,          "integer"               },
                                  { KEY_PERIOD_DATA_TIME,     "blob"                  },
                                  { KEY_PERIOD_DATA_VALUE,    "blob"                  },
                                  { KEY_PERIOD_DATA_VARIANCE, "blob"                  },
                                  { KEY_LASTMODIFIED,         "integer"               },
                                  { KEY_SERVERKEY,            "text"                  } };
        { setFields(fields); }
    };

    /**
     * No column is unique, so one external id may be mapped to several local records; the index on
     * externalRecordId serves lookups by that id.
     */
    public static final Table EXTERNAL_DATA_MAPPINGS_TABLE = new Table("external_data_mappings")
    {
        String[][]    fields = {  { KEY_ROWID,                         "integer primary key autoincrement" },
                                  { KEY_DATASOURCE_ID,                "text"                              },
                                  { KEY_DATASOURCE_INT_RECORD_ID,     "integer"                           },
                                  { KEY_DATASOURCE_EXT_RECORD_ID,     "text"                              } };
        public String[]     indexes = { KEY_DATASOURCE_EXT_RECORD_ID + " DESC" };

        { setFields(fields); setIndexes(indexes); }
        // no extFields is set for this table
    };

    /**
     * Links glucose records to time labels and has no _id column.
     */
    public static final Table TIME_LABELS_FOR_GLUCOSERECORDS = new Table("time_labels_for_glucoserecords")
    {
        String[][]    fields = {  { "glucoseId",              "integer"                           },
                                  { "labelId",                "integer"                           }, };
        { setFields(fields); }

        // Overridden because the generic builder cannot express the unique (glucoseId, labelId)
        // pair. getFields still returns the fields array, so a column change has to be made in
        // both places. Inserting a pair that already exists fails on that constraint.
        @Override
        public String               getCreateSQL()
        {
            return "create table " + getName() + 
                    " (glucoseId integer, labelId integer, unique (glucoseId, labelId))";
        }
    };

    /**
     * Nine fixed labels seeded through initialData. If they are inserted in array order into an
     * empty table, autoincrement gives before_breakfast id 1 up to none id 9.
     */
    public static final Table TIME_LABELS = new Table("time_labels")
    {
        String[][]    fields = {  { KEY_ROWID,                        "integer primary key autoincrement" },
                                  { "label",                          "text not null"                     }, };
        String[][][]  initialData = {{{"label", "before_breakfast"}}, {{"label", "after_breakfast"}}, {{"label", "before_lunch"}}, {{"label", "after_lunch"}}, {{"label", "before_dinner"}}, {{"label", "after_dinner"}}, {{"label", "evening"}}, {{"label", "night"}}, {{"label", "none"}},};
        { setFields(fields); setInitialData(initialData); }
    };

}
