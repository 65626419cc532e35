package models;

import java.util.Calendar;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import play.db.ebean.Model;

/**
 * A seat lease of one RebelClient; an offline lease holds its seat until validUntil.
 */
@Entity
public class Lease
extends KeyedEntity
{
    @ManyToOne
    public RebelClient rebelClient;

    public boolean isActive;

    public boolean offline;

    public Calendar validUntil;

    public static Model.Finder<Long, Lease> find = new Model.Finder<Long, Lease>( Long.class, Lease.class );

    /**
     * Returns the client's one active lease, or null when it has none.
     */
    public static Lease findUniqueActiveByRebel( final Long rebelClientId )
    {
        return find.where()
                   .eq( "rebelClient.id", rebelClientId )
                   .eq( "isActive", true )
                   .findUnique();
    }

    public boolean getOffline()
    {
        return offline;
    }

    public Calendar getValidUntil()
    {
        return validUntil;
    }
}
