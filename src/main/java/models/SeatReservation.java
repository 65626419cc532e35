/*
 * Persists seat reservations (leases) that link a RebelUser, a RebelClient and an AccessToken,
 * along with an active flag and two timestamps. Static helpers query through the shared finder or
 * through raw SQL: they list active rows, find a user's active lease, count active seats whose
 * user is also active, and rewrite the token reference in place. revoke() clears the flag and
 * saves. The lower half implements EntityBean: reads and writes through the getters and setters
 * pass through the entity's interceptor, while index-based methods let Ebean get, set and copy
 * fields by a fixed position order that has to match _ebean_getFieldNames().
 */
package models;

import com.avaje.ebean.Ebean;
import com.avaje.ebean.SqlQuery;
import com.avaje.ebean.SqlRow;
import com.avaje.ebean.SqlUpdate;
import com.avaje.ebean.bean.EntityBean;

import java.beans.PropertyChangeEvent;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.PersistenceException;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import play.core.enhancers.PropertiesEnhancer;
import play.db.ebean.Model;
import play.libs.F;

/**
 * The id and its accessors are inherited from KeyedEntity; the raw SQL below assumes the table is
 * seat_reservation.
 */
@Entity
@PropertiesEnhancer.GeneratedAccessor
@PropertiesEnhancer.RewrittenAccessor
public class SeatReservation
extends KeyedEntity
implements EntityBean
{
    /**
     * Used only by the non-unique fallback in findActive.
     */
    private static final Logger log = LoggerFactory.getLogger( SeatReservation.class );


    /**
     * Stored in column rebel_user_id, which both findActive and getReservedSeatCount filter on.
     */
    @OneToOne
    @JoinColumn( name = "rebel_user_id", insertable = true, updatable = true )
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public RebelUser rebelUser;

    /**
     * Stored in column rebel_client_id; no query in this class filters on it.
     */
    @OneToOne
    @JoinColumn( name = "rebel_client_id", insertable = true, updatable = true )
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public RebelClient rebelClient;

    /**
     * Stored in column access_token_id, which updateAccessToken overwrites with raw SQL.
     */
    @OneToOne
    @JoinColumn( name = "access_token_id", insertable = true, updatable = true )
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public AccessToken accessToken;

    /** True if someone is currently using this lease.
     * False once revoke() has been called. */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public boolean isActive;

    /** Date when lease was first activated */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public Date reservedAt;

    /**
     * No method in this class assigns it; callers set it through setUpdatedAt.
     */
    @PropertiesEnhancer.GeneratedGetAccessor
    @PropertiesEnhancer.GeneratedSetAccessor
    public Date updatedAt;

    /**
     * Finder keyed by the Long id; the lookups in findAllActive and findActive use it.
     */
    public static Model.Finder<Long, SeatReservation> find = new Model.Finder<Long, SeatReservation>( Long.class, SeatReservation.class );

    /**
     * Returns every row with the active flag set, whether or not its user is active, so its size
     * can exceed getReservedSeatCount(); returns an empty list when none match.
     */
    public static List<SeatReservation> findAllActive()
    {
        return SeatReservation.find
                               .where()
                               .eq( "isActive", true )
                               .findList();
    }

    /**
     * Returns null for a null user and, through findUnique, null when the user has no active
     * lease.
     */
    public static SeatReservation findActive( final RebelUser leasedUser )
    {
        if(leasedUser == null)
            return null;

        // findUnique throws PersistenceException when more than one row matches, which sends
        // control to the fallback below.
        try
        {
            return SeatReservation.find
                                      .where()
                                      .eq( "rebel_user_id", leasedUser.getId() )
                                      .eq( "is_active", true )
                                  .findUnique();
        }
        catch (PersistenceException ex)
        {
            // Wait, there's multiple Active leases for one RebelUser?
            log.warn( "WARNING! SeatReservation#findActive(rebelUser={}) did find a non-unique answer!!", leasedUser );

            // Runs the same filter again ordered by reservedAt ascending, so the earliest lease
            // wins: with active leases reserved at 09:00 and 10:00, the 09:00 one is returned.
            List<SeatReservation> nonUniqueLeases = SeatReservation.find
                                                                             .where()
                                                                             .eq( "rebel_user_id", leasedUser.getId() )
                                                                             .eq( "is_active", true )
                                                                             .setOrderBy( "reservedAt" )
                                                                             .findList();
            // Return the first lease
            return nonUniqueLeases.get( 0 );
        }
    }

    /**
     * Counts leases only when both the lease and its joined user are active; for example, three
     * active leases where one user is inactive give 2. COUNT always yields one row, so result is
     * never null here.
     */
    public static Integer getReservedSeatCount()
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "SELECT count(1) AS activeCount FROM seat_reservation sr " );
        sb.append( "JOIN rebel_user ru ON ru.id = sr.rebel_user_id " );
        sb.append( "WHERE sr.is_active = true AND ru.is_active = true" );

        SqlQuery   sqlQuery = Ebean.createSqlQuery( sb.toString() );
        SqlRow    result   = sqlQuery.findUnique();

        return result.getInteger( "activeCount" );
    }

    /**
     * Writes access_token_id with one SQL UPDATE, without loading or saving the entity, so the
     * accessToken field of the reservation in memory keeps its old value. Both arguments need ids.
     * Returns the affected row count, 1 when the id exists and 0 otherwise.
     */
    public static Integer updateAccessToken( final SeatReservation reservation, final AccessToken accessToken )
    {
        StringBuilder sb = new StringBuilder();
        sb.append( "UPDATE seat_reservation sr SET " );
        sb.append( "access_token_id =  " ).append( accessToken.getId() ).append( " " );
        sb.append( "WHERE sr.id = " ).append( reservation.getId() );

        SqlUpdate update = Ebean.createSqlUpdate( sb.toString() );

        return update.execute();
    }

    /**
     * The setter goes through the interceptor so the change is tracked, and save() then persists
     * it right away.
     */
    public void revoke() {
        setIsActive( false );
        save();
    }

    /**
     * Related entities are printed through their own toString and read through the intercepting
     * getters, so printing can load them.
     */
    @Override
    public String toString() {
        return new ToStringBuilder(this)
            .append("id", getId())
            .append("rebelUser", getRebelUser())
            .append("rebelClient", getRebelClient())
            .append("accessToken", getAccessToken())
            .append("isActive", getIsActive())
            .append("reservedAt", getReservedAt())
            .append("updatedAt", getUpdatedAt())
            .toString();
    }

    // The following accessors and entity bean methods are produced by bytecode enhancement.


    @PropertiesEnhancer.GeneratedAccessor
    public RebelUser getRebelUser() { return this._ebean_get_rebelUser(); }
    @PropertiesEnhancer.GeneratedAccessor
    public void setRebelUser(RebelUser d) { this._ebean_set_rebelUser(d); }

    @PropertiesEnhancer.GeneratedAccessor
    public RebelClient getRebelClient() { return this._ebean_get_rebelClient(); }
    @PropertiesEnhancer.GeneratedAccessor
    public void setRebelClient(RebelClient d) { this._ebean_set_rebelClient(d); }

    @PropertiesEnhancer.GeneratedAccessor
    public AccessToken getAccessToken() { return this._ebean_get_accessToken(); }
    @PropertiesEnhancer.GeneratedAccessor
    public void setAccessToken(AccessToken d) { this._ebean_set_accessToken(d); }

    @PropertiesEnhancer.GeneratedAccessor
    public boolean getIsActive() { return this._ebean_get_isActive(); }
    @PropertiesEnhancer.GeneratedAccessor
    public void setIsActive(boolean d) { this._ebean_set_isActive(d); }

    @PropertiesEnhancer.GeneratedAccessor
    public Date getReservedAt() { return this._ebean_get_reservedAt(); }
    @PropertiesEnhancer.GeneratedAccessor
    public void setReservedAt(Date d) { this._ebean_set_reservedAt(d); }

    @PropertiesEnhancer.GeneratedAccessor
    public Date getUpdatedAt() { return this._ebean_get_updatedAt(); }
    @PropertiesEnhancer.GeneratedAccessor
    public void setUpdatedAt(Date d) { this._ebean_set_updatedAt(d); }


    /**
     * Identifies this class to Ebean and is returned by _ebean_getMarker().
     */
    private static String _EBEAN_MARKER = "models.SeatReservation";


    @Override
    public String _ebean_getMarker() {
        return _EBEAN_MARKER;
    }


    // Methods for getting and setting properties of entity bean
    protected RebelUser _ebean_get_rebelUser() {
        // preGetter runs before the field is read, which lets the interceptor load the property
        // first if it is not yet loaded.
        _ebean_intercept.preGetter("rebelUser");
        return this.rebelUser;
    }
    protected void _ebean_set_rebelUser(RebelUser newValue) {
        // The old value is read before the assignment so preSetter can record old and new values;
        // postSetter completes the change notification once the field holds the new value.
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "rebelUser", _ebean_get_rebelUser(), newValue);
        this.rebelUser = newValue;
        _ebean_intercept.postSetter(evt);
    }
    /**
     * The getni/setni pair reads and writes the raw field and skips the interceptor;
     * _ebean_createCopy and _ebean_setField rely on this to avoid loading or change tracking.
     */
    protected RebelUser _ebean_getni_rebelUser() {
        return this.rebelUser;
    }
    protected void _ebean_setni_rebelUser(RebelUser _newValue) {
        this.rebelUser = _newValue;
    }

    protected RebelClient _ebean_get_rebelClient() {
        _ebean_intercept.preGetter("rebelClient");
        return this.rebelClient;
    }
    protected void _ebean_set_rebelClient(RebelClient newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "rebelClient", _ebean_get_rebelClient(), newValue);
        this.rebelClient = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected RebelClient _ebean_getni_rebelClient() {
        return this.rebelClient;
    }
    protected void _ebean_setni_rebelClient(RebelClient _newValue) {
        this.rebelClient = _newValue;
    }

    protected AccessToken _ebean_get_accessToken() {
        _ebean_intercept.preGetter("accessToken");
        return this.accessToken;
    }
    protected void _ebean_set_accessToken(AccessToken newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "accessToken", _ebean_get_accessToken(), newValue);
        this.accessToken = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected AccessToken _ebean_getni_accessToken() {
        return this.accessToken;
    }
    protected void _ebean_setni_accessToken(AccessToken _newValue) {
        this.accessToken = _newValue;
    }

    /**
     * Same intercept pattern as the fields above; the primitive boolean is boxed when passed to
     * preSetter.
     */
    protected boolean _ebean_get_isActive() {
        _ebean_intercept.preGetter("isActive");
        return this.isActive;
    }
    protected void _ebean_set_isActive(boolean newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "isActive", _ebean_get_isActive(), newValue);
        this.isActive = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected boolean _ebean_getni_isActive() {
        return this.isActive;
    }
    protected void _ebean_setni_isActive(boolean _newValue) {
        this.isActive = _newValue;
    }

    protected Date _ebean_get_reservedAt() {
        _ebean_intercept.preGetter("reservedAt");
        return this.reservedAt;
    }
    protected void _ebean_set_reservedAt(Date newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "reservedAt", _ebean_get_reservedAt(), newValue);
        this.reservedAt = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected Date _ebean_getni_reservedAt() {
        return this.reservedAt;
    }
    protected void _ebean_setni_reservedAt(Date _newValue) {
        this.reservedAt = _newValue;
    }

    protected Date _ebean_get_updatedAt() {
        _ebean_intercept.preGetter("updatedAt");
        return this.updatedAt;
    }
    protected void _ebean_set_updatedAt(Date newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(true, "updatedAt", _ebean_get_updatedAt(), newValue);
        this.updatedAt = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected Date _ebean_getni_updatedAt() {
        return this.updatedAt;
    }
    protected void _ebean_setni_updatedAt(Date _newValue) {
        this.updatedAt = _newValue;
    }


    /**
     * Shallow copy: related entities are shared, not cloned, and the id is copied through the
     * non-intercepting accessors.
     */
    @Override
    public Object _ebean_createCopy() {
        SeatReservation copy = new SeatReservation();
        copy._ebean_setni_id(_ebean_getni_id());
        copy.rebelUser = this.rebelUser;
        copy.rebelClient = this.rebelClient;
        copy.accessToken = this.accessToken;
        copy.isActive = this.isActive;
        copy.reservedAt = this.reservedAt;
        copy.updatedAt = this.updatedAt;
        return copy;
    }

    /**
     * Index order is 0 _idGetSet, 1 id, then the six fields as listed in _ebean_getFieldNames();
     * any other index throws RuntimeException. Reads are raw, with no interception.
     */
    @Override
    public Object _ebean_getField(int _ebean_fieldIndex, Object _ebean_bean) {
        SeatReservation target = (SeatReservation)_ebean_bean;
        switch (_ebean_fieldIndex) {
            case 0 : return target._ebean_getni__idGetSet();
            case 1 : return target._ebean_getni_id();
            case 2 : return target.rebelUser;
            case 3 : return target.rebelClient;
            case 4 : return target.accessToken;
            case 5 : return target.isActive;
            case 6 : return target.reservedAt;
            case 7 : return target.updatedAt;
            default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
        }
    }

    /**
     * Same indexes as _ebean_getField, but each read goes through an intercepting getter, which
     * can trigger loading.
     */
    @Override
    public Object _ebean_getFieldIntercept(int _ebean_fieldIndex, Object _ebean_bean) {
        SeatReservation target = (SeatReservation)_ebean_bean;
        switch (_ebean_fieldIndex) {
            case 0 : return target._ebean_get__idGetSet();
            case 1 : return target._ebean_get_id();
            case 2 : return target._ebean_get_rebelUser();
            case 3 : return target._ebean_get_rebelClient();
            case 4 : return target._ebean_get_accessToken();
            case 5 : return target._ebean_get_isActive();
            case 6 : return target._ebean_get_reservedAt();
            case 7 : return target._ebean_get_updatedAt();
            default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
        }
    }

    /**
     * Raw assignment with no change events; case 5 unboxes, so a null value there throws
     * NullPointerException.
     */
    @Override
    public void _ebean_setField(int _ebean_fieldIndex, Object _ebean_bean, Object _ebean_value) {
        SeatReservation target = (SeatReservation)_ebean_bean;
        switch (_ebean_fieldIndex) {
            case 0 : target._ebean_setni__idGetSet((F.Tuple)_ebean_value); return;
            case 1 : target._ebean_setni_id((Long)_ebean_value); return;
            case 2 : target.rebelUser = (RebelUser)_ebean_value; return;
            case 3 : target.rebelClient = (RebelClient)_ebean_value; return;
            case 4 : target.accessToken = (AccessToken)_ebean_value; return;
            case 5 : target.isActive = ((Boolean)_ebean_value).booleanValue(); return;
            case 6 : target.reservedAt = (Date)_ebean_value; return;
            case 7 : target.updatedAt = (Date)_ebean_value; return;
            default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
        }
    }

    /**
     * Same indexes, but each write goes through an intercepting setter so Ebean records the
     * change.
     */
    @Override
    public void _ebean_setFieldIntercept(int _ebean_fieldIndex, Object _ebean_bean, Object _ebean_value) {
        SeatReservation target = (SeatReservation)_ebean_bean;
        switch (_ebean_fieldIndex) {
            case 0 : target._ebean_set__idGetSet((F.Tuple)_ebean_value); return;
            case 1 : target._ebean_set_id((Long)_ebean_value); return;
            case 2 : target._ebean_set_rebelUser((RebelUser)_ebean_value); return;
            case 3 : target._ebean_set_rebelClient((RebelClient)_ebean_value); return;
            case 4 : target._ebean_set_accessToken((AccessToken)_ebean_value); return;
            case 5 : target._ebean_set_isActive(((Boolean)_ebean_value).booleanValue()); return;
            case 6 : target._ebean_set_reservedAt((Date)_ebean_value); return;
            case 7 : target._ebean_set_updatedAt((Date)_ebean_value); return;
            default: throw new RuntimeException("Invalid index "+_ebean_fieldIndex);
        }
    }

    /**
     * Positions in this array are the indexes used by the four switch methods; reordering it
     * without them would send values to the wrong fields.
     */
    @Override
    public String[] _ebean_getFieldNames() {
        return new String[] {"_idGetSet", "id", "rebelUser", "rebelClient", "accessToken", "isActive", "reservedAt", "updatedAt"};
    }

    /**
     * The entity has no embedded properties, so there is nothing to mark.
     */
    @Override
    public void _ebean_setEmbeddedLoaded() {
    }

    /**
     * With no embedded properties, there is never an embedded value that is new or dirty.
     */
    @Override
    public boolean _ebean_isEmbeddedNewOrDirty() {
        return false;
    }

    /**
     * Gives Ebean an empty instance to populate when it builds beans from query results.
     */
    @Override
    public Object _ebean_newInstance() {
        return new SeatReservation();
    }
}
