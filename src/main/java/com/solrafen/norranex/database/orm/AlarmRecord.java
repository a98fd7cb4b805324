package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * One stored alarm; repeatData means a weekday bitmask for ALARM, a period count for REPEATBLE and
 * nothing for ONE_SHOT.
 */
@DatabaseTable(tableName = "alarms")
public class AlarmRecord  implements Serializable {

    /**
     * Changing the fields without updating this id breaks reading back earlier serialized
     * instances.
     */
    private static final long serialVersionUID = -7842894900849495198L;

    /**
     * Id of alarm
     */
    public static final String ID_COLUMN = "_id";

    /**
     * Name of alarm
     */
    public static final String NAME_COLUMN =        "name";
    public static final String DESCRIPTION_COLUMN = "description";
    /**
     * Start time of alarm
     */
    public static final String START_TIME_COLUMN = "startTime";

    /**
     * Type of alarm
     */
    public static final String TYPE_COLUMN = "type";

    /**
     * Alarm data for repeat (ALARM data - days of week, REPEATABLE - repeat period)
     */
    public static final String REPEAT_UNIT_COLUMN =   "repeatUnit";
    public static final String REPEAT_DATA_COLUMN =   "repeatData";

    /**
     * Activity flag
     */
    public static final String IS_ACTIVE_COLUMN =   "isActive";

    /**
     * Alarm is been vibrate
     */
    public static final String VIBRATE_DATA_COLUMN =    "vibrate";

    /**
     * Ringtone Uri for notification
     */
    public static final String RINGTONE_URI_DATA_COLUMN =   "ringtoneUri";

    /**
     * Snooze duration in sec OR 0 if snooze is not avilable
     */
    public static final String SNOOZE_DURATION_COLUMN =     "snoozeDuraionInSec";

    /**
     * Application name that set this alarm
     */
    public static final String APP_NAME_COLUMN =    "appName";


    @DatabaseField(generatedId = true, columnName = ID_COLUMN)
    private long id;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = TYPE_COLUMN)
    private Type type;

    /**
     * Defaults to NONE, which makes getRepeatPeriodInSec throw until setRepeating is called.
     */
    @DatabaseField(columnName = REPEAT_UNIT_COLUMN)
    private RepeatUnit repeatUnit = RepeatUnit.NONE;

    @DatabaseField(columnName = REPEAT_DATA_COLUMN)
    private int repeatData = 0;

    @DatabaseField(columnName =  IS_ACTIVE_COLUMN)
    private boolean isActive;

    @DatabaseField(columnName =  VIBRATE_DATA_COLUMN)
    private boolean vibrate;

    @DatabaseField(columnName =  RINGTONE_URI_DATA_COLUMN)
    private String ringtoneUri;

    @DatabaseField(columnName =  SNOOZE_DURATION_COLUMN)
    private int snoozeDuraionInSec;

    @DatabaseField(columnName =  APP_NAME_COLUMN)
    private String appName;


    /**
     * Create new Alarm record with one-shot type
     */
    public static AlarmRecord createOnce()
    {
        return create(Type.ONE_SHOT);
    }

    /**
     * Create new Alarm record with simple alarm type
     */
    public static AlarmRecord createAlarm()
    {
        return create(Type.ALARM);
    }

    /**
     * Create new Alarm record with repeatable type
     */
    public static AlarmRecord createRepeatable()
    {
        return create(Type.REPEATBLE);
    }

    /**
     * The constructor is private, so the factory methods are the only way to set type, and type
     * has no setter.
     */
    private static AlarmRecord create(Type type)
    {
        AlarmRecord result = new AlarmRecord();
        result.type = type;
        return result;
    }

    private AlarmRecord()
    {

    }

    /**
     * The primitive id is boxed on return; setId unboxes and throws on null.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     *
     * @return Start date
     */
    public Date getStartTime()
    {
        return startTime;
    }

    /**
     * Set start time, first time in day
     * @param startTime
     */
    public void setStartTime(Date startTime)
    {
        this.startTime = startTime;
    }

    /**
     *
     * @return Type of alarm. @see Type
     */
    public Type getType()
    {
        return type;
    }

    public RepeatUnit getRepeatUnit()
    {
        return repeatUnit;
    }

    /**
     *
     * Get repeat period. Apply only for REPEATBLE type.
     * For all other type return 0
     */
    public int getRepeatPeriod()
    {
        // repeatData holds a day mask for ALARM, so it is hidden here to avoid reading that mask
        // as a period.
        if (getType() != Type.REPEATBLE) {
            return 0;
        }
        return repeatData;
    }


    /**
     * Return Repeat period in SECONDS. For ONE_SHOT and ALARM return 0.
     * Also if alarm repeat in months - throws IllegalStateException
     */
    public int getRepeatPeriodInSec()
    {
        if (getType() != Type.REPEATBLE) {
            return 0;
        }
        // Example: a period of 2 with HOURLY gives 7200 seconds. A large period overflows int,
        // since one WEEKLY unit alone is 604800 seconds.
        switch (getRepeatUnit()) {
            case MINUTE:
                return 60*getRepeatPeriod();
            case HOURLY:
                return 3600*getRepeatPeriod();
            case DAILY:
                return 24*3600*getRepeatPeriod();
            case WEEKLY:
                return 24*7*3600*getRepeatPeriod();
            case MONTHLY:
                throw new IllegalStateException("Not implemented Yet");
            case NONE:
            default:
                throw new IllegalStateException("Unknown repeat period");
        }
    }

    /**
     *
     * Set repeat period only for REPEATBLE type.
     * @param period
     * @throws IllegalStateException - if repeatable type is not REPEATBLE
     */
    public void setRepeating(int period, RepeatUnit repeatUnits) throws IllegalStateException
    {
        // Only REPEATBLE records accept a period, so the ALARM day mask is never overwritten here.
        if (getType() != Type.REPEATBLE) {
            throw new IllegalStateException("Type of alarm is not REPEATABLE");
        }
        this.repeatData = period;
        this.repeatUnit = repeatUnits;
    }

    /**
     *
     * Return set of days for ALARM type of alarm.
     * For other type of Alarm return empty set.
     *
     * Each bit represent day of week, where LSB bit is a Sunday :<br />
     * [07654321]<br />
     * where:
     * <ul>
     * <li>0 - Sunday</li>
     * <li>1 - Monday</li>
     * <li>...</li>
     * <li>6 - Saturday</li>
     * <li>7 - Reserved</li>
     * </ul>
     */
    public Set<Integer> getActiveDays()
    {
        // A new set is built on each call; the empty set returned for other types cannot be
        // modified.
        if (type != Type.ALARM) {
            return Collections.emptySet();
        }

        Set<Integer> result = new HashSet<Integer>();

        for (int i = 0; i<7; i++) {
            // Example: repeatData 0b0100010 gives {1, 5}, Monday and Friday.
            if ( (repeatData & (1<<i)) != 0) {
                result.add(Integer.valueOf(i));
            }
        }

        return result;
    }

    /**
     * Set days of week. Set dos hot affect type of alarm.
     * Use for  simple ALARM alarms OR WeekDay repeat.
     * @param days - set of days. Days specified as integer:
     * <ul>
     * <li>07654321</li>
     * <li>0 - Sunday</li>
     * <li>1 - Monday</li>
     * <li>...</li>
     * <li>6 - Saturday</li>
     * <li>7 - Reserved</li>
     * @throws IllegalStateException - if type of alarm is not ALARM, then throws IllegalStateException
     */
    public void setActiveDays(Set<Integer> days) throws IllegalStateException
    {
        if (getType() != Type.ALARM) {
            throw new IllegalStateException("Type of alarm is not ALARM");
        }

        int daysMask = 0;
        // Only values 0 to 6 are read; other numbers in the set are ignored, and a null set
        // throws.
        for (int i=0; i<7; i++) {
            daysMask |= (days.contains(Integer.valueOf(i))) ? (1<<i) : 0;
        }
        this.repeatData = daysMask;
    }


    public boolean isActive()
    {
        return isActive;
    }

    /**
     * Set active flag
     * @param isActive
     */
    public void setActive(boolean isActive)
    {
        this.isActive = isActive;
    }


    public boolean isVibrate()
    {
        return vibrate;
    }

    /**
     * Set vibration of alarm
     * @param vibrate
     */
    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public String getRingtoneUri()
    {
        return ringtoneUri;
    }

    /**
     * Set ringtone Uri. Set to null, to use default
     * @param ringtoneUri
     */
    public void setRingtoneUri(String ringtoneUri)
    {
        this.ringtoneUri = ringtoneUri;
    }


    /**
     * Get duration in second, when snooze is valid.
     * If return value <= 0 - snooze is disabled
     */
    public int getSnoozeDuraionInSec()
    {
        return snoozeDuraionInSec;
    }

    /**
     * Set snooze duration in seconds; a value <= 0 disables snooze
     * @param snoozeDuraionInSec
     */
    public void setSnoozeDuraionInSec(int snoozeDuraionInSec)
    {
        this.snoozeDuraionInSec = snoozeDuraionInSec;
    }

    public boolean canSnooze()
    {
        // Zero or a negative duration means snooze is off.
        return snoozeDuraionInSec > 0;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public enum Type  {

        /**
         * One-Shot alarm. Set only date in startTime
         * For this alarm following fields should has default value:
         * repeatUnit, repeatData, isActive, vibrate, ringtoneUri, snoozeDuraionInSec
         */
        ONE_SHOT,

        /**
         * Set date and time in startTime and day/s of week in repeatData (bitmap)
         */
        ALARM,

        /**
         * Normal repeat. Set start time IN startTime field,
         * repeat period IN repeatData field, and repeatability
         * IN repeatUnit field
         */
        REPEATBLE

    }

    public enum RepeatUnit
    {
        NONE,
        MINUTE,
        HOURLY,
        DAILY,
        WEEKLY,
        MONTHLY,
    }


}
