/*
 * Ebean entity linking a RebelClient to the random token of its confirmation link; the activation
 * controller looks rows up by that token.
 */
package models;

import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.ManyToOne;

import play.db.ebean.Model;

/**
 * The token of the link that confirms a RebelClient by e-mail.
 */
@Entity
public class RebelClientConfirmation
extends KeyedEntity
{
    @ManyToOne
    public RebelClient rebelClient;

    public String confirmationToken;

    public static Model.Finder<Long, RebelClientConfirmation> find = new Model.Finder<Long, RebelClientConfirmation>( Long.class, RebelClientConfirmation.class );

    /**
     * No-argument constructor, as JPA requires for instantiating entities when rows are loaded.
     */
    public RebelClientConfirmation()
    {
    }

    public RebelClientConfirmation( final RebelClient rebelClient )
    {
        this.rebelClient = rebelClient;
        // A random UUID with its hyphens removed gives 32 hex characters.
        this.confirmationToken = UUID.randomUUID().toString().replace( "-", "" );
    }

    public RebelClient getRebelClient()
    {
        return rebelClient;
    }

    public String getConfirmationToken()
    {
        return confirmationToken;
    }
}
