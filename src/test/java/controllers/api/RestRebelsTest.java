/*
 * Exercises the rebels REST API end to end through Play's fake application, backed by an in-memory
 * database with an API token in its configuration. Three clients are saved before each test, and
 * each test routes GET requests and checks status codes and JSON bodies. The helpers chain
 * together: get adds the token header, json parses the body, names flattens the items' names, and
 * assertError checks a status code together with its error message.
 */
package controllers.api;

import static org.junit.Assert.assertEquals;
import static play.test.Helpers.GET;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeApplication;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.inMemoryDatabase;
import static play.test.Helpers.route;
import static play.test.Helpers.status;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import models.RebelClient;
import models.RebelUser;

import org.junit.Before;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.FakeApplication;
import play.test.WithApplication;

public class RestRebelsTest
extends WithApplication
{
    private RebelClient annRecent;

    @Override
    protected FakeApplication provideFakeApplication()
    {
        // The in-memory database settings are copied into a mutable map so the token can be added.
        // The token must equal the header value that get sends, or every request answers 401.
        Map<String, String> config = new HashMap<String, String>( inMemoryDatabase() );
        config.put( "api.token", "test-token" );
        return fakeApplication( config );
    }

    @Before
    public void createClients()
    {
        // Ann is active and bob is not. At offset 2, bob's only client comes back with blocked
        // true, and the default listing leaves it out.
        RebelUser ann = user( true );
        RebelUser bob = user( false );
        // Ann has two clients sharing guid-a, last active 1 and 30 days ago. Bob's client, with
        // guid-b, was last active 2 days ago.
        annRecent = client( ann, "ann-recent", "guid-a", 1 );
        client( ann, "ann-old", "guid-a", 30 );
        client( bob, "bob", "guid-b", 2 );
    }

    @Test
    public void listFiltersAndPagesClients()
    {
        assertEquals( "[ann-recent, ann-old]", names( "/api/rebels" ) );
        assertEquals( "[ann-recent, ann-old, bob]", names( "/api/rebels?showBlocked=true" ) );
        // A 7-day window drops ann-old, last active 30 days ago, while keeping bob's client from 2
        // days ago.
        assertEquals( "[ann-recent, bob]", names( "/api/rebels?showBlocked=true&lastActiveWithinDays=7" ) );
        // The default list is [ann-recent, ann-old], so skipping one and taking one leaves
        // ann-old.
        assertEquals( "[ann-old]", names( "/api/rebels?offset=1&limit=1" ) );
        // The raw body is compared here, so an empty result must still carry an items array.
        assertEquals( "{\"items\":[]}", contentAsString( get( "/api/rebels?lastActiveWithinDays=-1" ) ) );
        assertEquals( true, json( get( "/api/rebels?showBlocked=true&offset=2" ) ).get( "items" ).get( 0 ).get( "blocked" ).asBoolean() );
    }

    @Test
    public void malformedListParametersAnswer400()
    {
        assertError( 400, "Malformed offset.", get( "/api/rebels?offset=x" ) );
        assertError( 400, "Malformed limit.", get( "/api/rebels?limit=1.5" ) );
        assertError( 400, "Malformed value for argument 'lastActiveWithinDays'.", get( "/api/rebels?lastActiveWithinDays=week" ) );
    }

    @Test
    public void statusCountsDistinctInstallations()
    {
        // Three clients exist but only two distinct installation guids, guid-a and guid-b.
        assertEquals( 2, json( get( "/api/rebels/status" ) ).get( "jrebelClientsCount" ).asInt() );
    }

    @Test
    public void getByIdAnswersClientOr404()
    {
        JsonNode rebel = json( get( "/api/rebels/" + annRecent.getId() ) );
        assertEquals( "ann-recent", rebel.get( "name" ).asText() );
        assertEquals( "10.0.0.1", rebel.get( "ip" ).asText() );
        assertEquals( "6.0", rebel.get( "version" ).asText() );
        assertEquals( false, rebel.get( "blocked" ).asBoolean() );

        // Id 999 is assumed to match none of the three saved clients.
        assertError( 404, "RebelClient not found.", get( "/api/rebels/999" ) );
    }

    @Test
    public void requestsWithoutTheApiTokenAnswer401()
    {
        // The first request carries no token header and the second carries a wrong one.
        assertEquals( 401, status( route( fakeRequest( GET, "/api/rebels/status" ) ) ) );
        assertEquals( 401, status( route( fakeRequest( GET, "/api/rebels" ).withHeader( "X-Api-Token", "wrong" ) ) ) );
    }

    private static RebelUser user( final boolean isActive )
    {
        RebelUser user = new RebelUser();
        user.isActive = isActive;
        user.save();
        return user;
    }

    private static RebelClient client( final RebelUser user, final String username, final String guid, final int daysAgo )
    {
        // The current time is moved back by daysAgo days; for example, 30 gives a date a month
        // earlier.
        Calendar lastActiveAt = Calendar.getInstance();
        lastActiveAt.add( Calendar.DATE, -daysAgo );

        RebelClient client = new RebelClient();
        client.rebelUser = user;
        client.username = username;
        client.ip = "10.0.0.1";
        client.version = "6.0";
        client.installationGuid = guid;
        client.lastActiveAt = lastActiveAt.getTime();
        client.save();
        return client;
    }

    private static Result get( final String uri )
    {
        return route( fakeRequest( GET, uri ).withHeader( "X-Api-Token", "test-token" ) );
    }

    private static JsonNode json( final Result result )
    {
        return Json.parse( contentAsString( result ) );
    }

    private static String names( final String uri )
    {
        StringBuilder names = new StringBuilder();
        // Names are joined with ", " inside brackets, so an empty items array yields "[]".
        for(JsonNode item : json( get( uri ) ).get( "items" ))
            names.append( names.length() == 0 ? "" : ", " ).append( item.get( "name" ).asText() );
        return "[" + names + "]";
    }

    private static void assertError( final int status, final String message, final Result result )
    {
        assertEquals( status, status( result ) );
        assertEquals( message, json( result ).get( "error" ).asText() );
    }
}
