/*
 * Ebean entity for one client installation that belongs to a RebelUser. It holds the client's
 * address, version, installation GUID, confirmation state and last activity time. The static
 * finder and the raw SQL count read these rows, and updateState persists a state change
 * immediately.
 */
package models;

import com.avaje.ebean.Ebean;
import com.talnolio.ls.enums.RebelClientState;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.ManyToOne;

import play.db.ebean.Model;

/**
 * One client installation of a RebelUser.
 */
@Entity
public class RebelClient
extends KeyedEntity
{
    @ManyToOne
    public RebelUser rebelUser;

    public String username;

    public String ip;

    public String version;

    public String installationGuid;

    @Enumerated( EnumType.STRING )
    public RebelClientState state;

    public Date lastActiveAt;

    public static Model.Finder<Long, RebelClient> find = new Model.Finder<Long, RebelClient>( Long.class, RebelClient.class );

    /**
     * Counts installations, not rows: clients that share an installation GUID count once.
     */
    public static Integer getUniqueRebelsCount()
    {
        // Raw SQL against the rebel_client table: three rows with GUIDs a, a and b give 2, and
        // rows with a null GUID are not counted by count(DISTINCT).
        return Ebean.createSqlQuery( "SELECT count(DISTINCT installation_guid) AS uniqueCount FROM rebel_client" )
                    .findUnique()
                    .getInteger( "uniqueCount" );
    }

    /**
     * Saves at once, so the caller needs no separate save.
     */
    public void updateState( final RebelClientState state )
    {
        this.state = state;
        save();
    }

    public RebelUser getRebelUser()
    {
        return rebelUser;
    }

    public String getUsername()
    {
        return username;
    }

    public String getIp()
    {
        return ip;
    }

    public String getVersion()
    {
        return version;
    }

    public String getInstallationGuid()
    {
        return installationGuid;
    }

    public RebelClientState getState()
    {
        return state;
    }
}
