package models;

import com.talnolio.licensing.LicenseType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;

import play.db.ebean.Model;

/**
 * A token that clients use to take seats, optionally limited to an IP address range and to a
 * number of concurrent users.
 */
@Entity
public class AccessToken
extends KeyedEntity
{
    public String name;

    @Enumerated( EnumType.STRING )
    public LicenseType licenseType;

    /** IP address range such as 192.168.1.1/18; null when the token has no IP restriction. */
    public String subnetMask;

    /** Null when the number of concurrent users is not restricted. */
    public Integer maxUsers;

    public static Model.Finder<Long, AccessToken> find = new Model.Finder<Long, AccessToken>( Long.class, AccessToken.class );

    public boolean hasSubnetMask()
    {
        return subnetMask != null;
    }

    public boolean hasMaxUsersRestriction()
    {
        return maxUsers != null;
    }

    public String getName()
    {
        return name;
    }

    public void setName( final String name )
    {
        this.name = name;
    }

    public LicenseType getLicenseType()
    {
        return licenseType;
    }

    public String getSubnetMask()
    {
        return subnetMask;
    }

    public void setSubnetMask( final String subnetMask )
    {
        this.subnetMask = subnetMask;
    }

    public Integer getMaxUsers()
    {
        return maxUsers;
    }

    public void setMaxUsers( final Integer maxUsers )
    {
        this.maxUsers = maxUsers;
    }
}
