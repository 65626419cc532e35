package models;

import java.beans.PropertyChangeEvent;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import play.db.ebean.Model;

/**
 * Superclass of every model: the generated primary key.
 *
 * Written in Ebean's enhanced form, whose id accessors the committed, already enhanced
 * SeatReservation calls; the marker keeps the enhancer from touching this class.
 */
@MappedSuperclass
public abstract class KeyedEntity
extends Model
{
    @Id
    public Long id;

    public Long getId()
    {
        return _ebean_get_id();
    }


    private static String _EBEAN_MARKER = "models.KeyedEntity";


    protected Long _ebean_get_id() {
        return this.id;
    }
    protected void _ebean_set_id(Long newValue) {
        PropertyChangeEvent evt = _ebean_intercept.preSetter(false, "id", _ebean_get_id(), newValue);
        this.id = newValue;
        _ebean_intercept.postSetter(evt);
    }
    protected Long _ebean_getni_id() {
        return this.id;
    }
    protected void _ebean_setni_id(Long _newValue) {
        this.id = _newValue;
    }
}
