/*
 * Stores server-side values as string rows keyed by the Key enum; the keys here are the times of
 * the last seats-exhausted notifications. The public accessors delegate to getLong and setLong,
 * which look up the row for a key with findUnique. That lookup expects at most one row per key,
 * and setLong keeps it so by updating an existing row rather than adding one.
 */
package models;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import play.db.ebean.Model;

/**
 * A value the server keeps for itself, one row per key.
 */
@Entity
public class Setting
extends KeyedEntity
{
    public enum Key
    {
        LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED,
        LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON
    }

    /**
     * Stored as the constant's name, so renaming a Key constant orphans the rows saved under the
     * old name.
     */
    @Enumerated( EnumType.STRING )
    public Key name;

    public String value;

    public static Model.Finder<Long, Setting> find = new Model.Finder<Long, Setting>( Long.class, Setting.class );

    public static Long getLastNotificationTimestampAllSeatsExhausted()
    {
        return getLong( Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED );
    }

    public static void setLastNotificationTimestampAllSeatsExhausted( final long timestamp )
    {
        setLong( Key.LAST_NOTIFICATION_TIMESTAMP_ALL_SEATS_EXHAUSTED, timestamp );
    }

    public static Long getLastNotificationTimestampSeatsExhaustedSoon()
    {
        return getLong( Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON );
    }

    public static void setLastNotificationTimestampSeatsExhaustedSoon( final long timestamp )
    {
        setLong( Key.LAST_NOTIFICATION_TIMESTAMP_SEATS_EXHAUSTED_SOON, timestamp );
    }

    /** Null when the key was never set. */
    private static Long getLong( final Key key )
    {
        Setting setting = find.where().eq( "name", key ).findUnique();
        // A stored value that is not a decimal long makes Long.valueOf throw
        // NumberFormatException.
        return setting != null ? Long.valueOf( setting.value ) : null;
    }

    private static void setLong( final Key key, final long value )
    {
        Setting setting = find.where().eq( "name", key ).findUnique();
        // Creates the row on first write, so a later read of that key returns the number instead
        // of null.
        if(setting == null)
        {
            setting = new Setting();
            setting.name = key;
        }
        setting.value = String.valueOf( value );
        setting.save();
    }
}
