/*
 * Exercises SeatReservationUtil.prepareAndReserveSeat and the SeatReservation queries against an
 * in-memory database in a fake Play application. Every test starts from one active RebelUser, one
 * LS_MANAGED AccessToken and an ACTIVE holder client, created in createHolder along with a current
 * request context. The reserve helper runs a reservation with the shared token and returns only
 * the status string, which the tests compare with the SimpleJsonResponse constants. Time-dependent
 * cases are staged by moving reservedAt or updatedAt into the past through hoursAgo rather than by
 * waiting.
 */
package com.talnolio.ls.util;

import static com.talnolio.ls.dto.json.SimpleJsonResponse.STATUS_CONFIRMATION_MAIL_FAILED;
import static com.talnolio.ls.dto.json.SimpleJsonResponse.STATUS_SEAT_RESERVED;
import static com.talnolio.ls.dto.json.SimpleJsonResponse.STATUS_SEAT_RESERVED_LESS_THAN_HOUR_AGO;
import static com.talnolio.ls.dto.json.SimpleJsonResponse.STATUS_SEAT_RESERVED_OFFLINE_LEASE_EXISTS;
import static com.talnolio.ls.dto.json.SimpleJsonResponse.STATUS_SUCCESS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static play.test.Helpers.GET;
import static play.test.Helpers.fakeApplication;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.inMemoryDatabase;
import static play.test.Helpers.route;
import static play.test.Helpers.status;

import com.talnolio.licensing.LicenseType;
import com.talnolio.ls.enums.RebelClientState;

import java.util.Calendar;
import java.util.Date;

import models.AccessToken;
import models.Lease;
import models.RebelClient;
import models.RebelClientConfirmation;
import models.RebelUser;
import models.SeatReservation;

import org.junit.Before;
import org.junit.Test;

import play.core.j.JavaHelpers$;
import play.mvc.Http;
import play.test.FakeApplication;
import play.test.WithApplication;

public class SeatReservationUtilTest
extends WithApplication
{
    private RebelUser user;
    private AccessToken token;
    private RebelClient holder;

    @Override
    protected FakeApplication provideFakeApplication()
    {
        return fakeApplication( inMemoryDatabase() );
    }

    @Before
    public void createHolder()
    {
        // The confirmation mail builds its link from the current request.
        Http.Context.current.set( JavaHelpers$.MODULE$.createJavaContext( fakeRequest( GET, "/" ).getWrappedRequest() ) );
        user = user( true );
        token = token( LicenseType.LS_MANAGED );
        holder = client( user, RebelClientState.ACTIVE );
    }

    @Test
    public void firstRequestTakesTheSeatAndTheHolderKeepsItAlive()
    {
        // With no seat held yet, the first request of an ACTIVE client takes it, and findActive
        // then returns that reservation.
        assertEquals( STATUS_SUCCESS, reserve( true, holder ) );
        SeatReservation seat = SeatReservation.findActive( user );
        assertEquals( holder.getId(), seat.getRebelClient().getId() );

        Date anHourAgo = hoursAgo( 1 );
        // Backdating updatedAt by an hour lets the assertion after the next call detect that a
        // non-first request from the holder refreshed it.
        seat.setUpdatedAt( anHourAgo );
        seat.save();
        assertEquals( STATUS_SUCCESS, reserve( false, holder ) );
        assertTrue( SeatReservation.find.byId( seat.getId() ).getUpdatedAt().after( anHourAgo ) );

        // A non-first request from another client of the same user does not take over, and no
        // second active reservation appears.
        assertEquals( STATUS_SEAT_RESERVED, reserve( false, client( user, RebelClientState.ACTIVE ) ) );
        assertEquals( 1, SeatReservation.findAllActive().size() );
    }

    @Test
    public void anotherActiveClientTakesTheSeatOnlyAfterAnHour()
    {
        reserve( true, holder );
        RebelClient other = client( user, RebelClientState.ACTIVE );
        // The holder reserved just now, so another ACTIVE client is turned away. Once reservedAt
        // is moved two hours back, the same request succeeds and the seat changes hands without a
        // second active reservation.
        assertEquals( STATUS_SEAT_RESERVED_LESS_THAN_HOUR_AGO, reserve( true, other ) );

        reservedHoursAgo( 2 );
        assertEquals( STATUS_SUCCESS, reserve( true, other ) );
        assertEquals( other.getId(), SeatReservation.findActive( user ).getRebelClient().getId() );
        assertEquals( 1, SeatReservation.findAllActive().size() );
    }

    @Test
    public void aNewClientConfirmsByMailThroughTheLinkBeforeItTakesTheSeat()
    {
        reserve( true, holder );
        reservedHoursAgo( 2 );
        RebelClient newcomer = client( user, RebelClientState.NEW );

        // No SMTP server is set here, so the mail fails: the client is not left pending and may ask again.
        assertEquals( STATUS_CONFIRMATION_MAIL_FAILED, reserve( true, newcomer ) );
        assertEquals( RebelClientState.NEW, RebelClient.find.byId( newcomer.getId() ).getState() );
        assertEquals( STATUS_CONFIRMATION_MAIL_FAILED, reserve( true, RebelClient.find.byId( newcomer.getId() ) ) );

        // The failed attempts still stored a confirmation row, so its token can drive the
        // activation route. An unknown token answers 404; the real one answers 200 and sets the
        // client to ACTIVE.
        RebelClientConfirmation confirmation = RebelClientConfirmation.find.where().eq( "rebelClient.id", newcomer.getId() ).findList().get( 0 );
        assertEquals( 404, status( route( fakeRequest( GET, "/rebels/activate/unknown" ) ) ) );
        assertEquals( 200, status( route( fakeRequest( GET, "/rebels/activate/" + confirmation.getConfirmationToken() ) ) ) );
        // The client is reloaded so that the object carries the ACTIVE state written by the
        // controller.
        assertEquals( STATUS_SUCCESS, reserve( true, RebelClient.find.byId( newcomer.getId() ) ) );
        assertEquals( newcomer.getId(), SeatReservation.findActive( user ).getRebelClient().getId() );
    }

    @Test
    public void onlyAnOfflineLeaseThatIsStillValidBlocksTheTakeover()
    {
        reserve( true, holder );
        reservedHoursAgo( 2 );
        RebelClient other = client( user, RebelClientState.ACTIVE );

        // A holder's offline lease that is valid for one more hour blocks the takeover. Replacing
        // it with one that expired an hour ago lets the same request succeed.
        Lease valid = offlineLease( holder, 1 );
        assertEquals( STATUS_SEAT_RESERVED_OFFLINE_LEASE_EXISTS, reserve( true, other ) );

        valid.delete();
        offlineLease( holder, -1 );
        assertEquals( STATUS_SUCCESS, reserve( true, other ) );
    }

    @Test
    public void aTokenThatIsNotManagedIsRefused()
    {
        try
        {
            // token(null) gives a token without a license type, which the util rejects with
            // exactly this RuntimeException message.
            SeatReservationUtil.prepareAndReserveSeat( true, token( null ), holder );
            fail();
        }
        catch (RuntimeException e)
        {
            assertEquals( "can't reserve a seat for non managed license", e.getMessage() );
        }
    }

    @Test
    public void seatReservationQueries()
    {
        SeatReservation later = reservation( user, 1 );
        SeatReservation earlier = reservation( user, 2 );
        // Of two active reservations of one user, findActive returns the one reserved two hours
        // ago, not the one from an hour ago.
        assertEquals( earlier.getId(), SeatReservation.findActive( user ).getId() );

        // A third active reservation, belonging to a blocked user, leaves the reserved count at 2,
        // so the count skips users who are not active.
        reservation( user( false ), 1 );
        assertEquals( 2, SeatReservation.getReservedSeatCount().intValue() );

        AccessToken other = token( LicenseType.LS_MANAGED );
        // updateAccessToken reports one changed row, and the reloaded reservation points at the
        // new token.
        assertEquals( 1, SeatReservation.updateAccessToken( later, other ).intValue() );
        assertEquals( other.getId(), SeatReservation.find.byId( later.getId() ).getAccessToken().getId() );
    }

    private String reserve( final boolean isFirstReserveReq, final RebelClient rebelClient )
    {
        return SeatReservationUtil.prepareAndReserveSeat( isFirstReserveReq, token, rebelClient ).getStatus();
    }

    private void reservedHoursAgo( final int hours )
    {
        SeatReservation seat = SeatReservation.findActive( user );
        seat.setReservedAt( hoursAgo( hours ) );
        seat.save();
    }

    private SeatReservation reservation( final RebelUser rebelUser, final int hoursAgo )
    {
        SeatReservation reservation = new SeatReservation();
        reservation.setRebelUser( rebelUser );
        reservation.setRebelClient( client( rebelUser, RebelClientState.ACTIVE ) );
        reservation.setAccessToken( token );
        reservation.setIsActive( true );
        reservation.setReservedAt( hoursAgo( hoursAgo ) );
        reservation.save();
        return reservation;
    }

    private static Date hoursAgo( final int hours )
    {
        // The long literal makes the last multiplication long; for example, hoursAgo(2) subtracts
        // 7,200,000 ms from now.
        return new Date( System.currentTimeMillis() - hours * 60 * 60 * 1000L );
    }

    private static Lease offlineLease( final RebelClient rebelClient, final int validForHours )
    {
        Lease lease = new Lease();
        lease.rebelClient = rebelClient;
        lease.isActive = true;
        lease.offline = true;
        lease.validUntil = Calendar.getInstance();
        // A negative hour count moves validUntil into the past, giving an expired lease.
        lease.validUntil.add( Calendar.HOUR, validForHours );
        lease.save();
        return lease;
    }

    private static RebelUser user( final boolean isActive )
    {
        RebelUser user = new RebelUser();
        user.email = "user@example.com";
        user.isActive = isActive;
        user.save();
        return user;
    }

    private static RebelClient client( final RebelUser rebelUser, final RebelClientState state )
    {
        RebelClient client = new RebelClient();
        client.rebelUser = rebelUser;
        client.state = state;
        client.save();
        return client;
    }

    private static AccessToken token( final LicenseType licenseType )
    {
        AccessToken token = new AccessToken();
        token.licenseType = licenseType;
        token.save();
        return token;
    }
}
