package models;

import javax.persistence.Entity;

/**
 * A user of the licenses; a blocked user is one that is not active.
 */
@Entity
public class RebelUser
extends KeyedEntity
{
    public String email;

    /** False once the user is blocked. */
    public boolean isActive;

    public String getEmail()
    {
        return email;
    }

    public boolean getIsActive()
    {
        return isActive;
    }
}
