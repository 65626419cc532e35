/*
 * Drives the AccessTokens routes through Play's router against an in-memory database. The tests
 * cover the popup's rendered HTML, the saving and clearing of restrictions, and the rejection of
 * malformed fields. Tokens are inserted directly by the token helper, and post sends a URL-encoded
 * form whose fields come as alternating name and value arguments.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static play.test.Helpers.GET;
import static play.test.Helpers.POST;
import static play.test.Helpers.contentAsString;
import static play.test.Helpers.fakeApplication;
import static play.test.Helpers.fakeRequest;
import static play.test.Helpers.inMemoryDatabase;
import static play.test.Helpers.route;
import static play.test.Helpers.status;

import java.util.HashMap;
import java.util.Map;

import models.AccessToken;

import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.FakeApplication;
import play.test.WithApplication;

public class AccessTokensTest
extends WithApplication
{
    @Override
    protected FakeApplication provideFakeApplication()
    {
        return fakeApplication( inMemoryDatabase() );
    }

    @Test
    public void thePopupShowsTheTokensRestrictions()
    {
        AccessToken restricted = token( "team \"A\"", "192.168.1.1/18", 10 );
        String popup = popup( restricted.getId() );
        assertTrue( popup.contains( "action=\"/tokens/" + restricted.getId() + "/ajaxUpdate\"" ) );
        // The quotes in the name must come out HTML-escaped as &quot; in the input's value.
        assertTrue( popup.contains( "name=\"name\" value=\"team &quot;A&quot;\"" ) );
        assertTrue( popup.contains( "class=\"restrict-subnet\" checked=\"checked\"" ) );
        assertTrue( popup.contains( "value=\"192.168.1.1/18\"" ) );
        assertTrue( popup.contains( "value=\"10\"" ) );
        assertFalse( popup.contains( "disabled" ) );

        String open = popup( token( "open", null, null ).getId() );
        assertFalse( open.contains( "checked" ) );
        // Splitting on two occurrences of the disabled marker yields three pieces, so the
        // unrestricted token's form has exactly two disabled inputs.
        assertEquals( 3, open.split( "disabled=\"disabled\"" ).length );

        // No token has id 999 in the fresh database, so the popup route answers 404.
        assertEquals( 404, status( route( fakeRequest( GET, "/tokens/999/subnetMaskPopup" ) ) ) );
    }

    @Test
    public void ajaxUpdateSetsAndClearsTheRestrictions()
    {
        AccessToken token = token( "open", null, null );

        assertEquals( 200, status( post( token, "name", "renamed", "subnetMask", "10.0.0.0/8", "maxUsers", "5" ) ) );
        AccessToken saved = AccessToken.find.byId( token.getId() );
        assertEquals( "renamed", saved.getName() );
        assertEquals( "10.0.0.0/8", saved.getSubnetMask() );
        assertEquals( 5, saved.getMaxUsers().intValue() );

        // Posting only the name switches both restrictions off, since absent fields are stored as
        // null.
        assertEquals( 200, status( post( token, "name", "renamed" ) ) );
        saved = AccessToken.find.byId( token.getId() );
        assertFalse( saved.hasSubnetMask() );
        assertFalse( saved.hasMaxUsersRestriction() );
    }

    @Test
    public void malformedFieldsAnswer400AndSaveNothing()
    {
        AccessToken token = token( "team", "192.168.1.1/18", 10 );

        // Each malformed field answers 400 with a JSON object keyed by that field's name.
        Result result = post( token, "name", "renamed", "maxUsers", "abc" );
        assertEquals( 400, status( result ) );
        assertTrue( Json.parse( contentAsString( result ) ).has( "maxUsers" ) );

        // An octet of 300 fits none of the pattern's octet alternatives, so the range is rejected.
        result = post( token, "name", "renamed", "subnetMask", "10.0.0.300/8" );
        assertEquals( 400, status( result ) );
        assertTrue( Json.parse( contentAsString( result ) ).has( "subnetMask" ) );

        // After both rejected posts, the stored name and both restrictions are unchanged.
        AccessToken saved = AccessToken.find.byId( token.getId() );
        assertEquals( "team", saved.getName() );
        assertEquals( "192.168.1.1/18", saved.getSubnetMask() );
        assertEquals( 10, saved.getMaxUsers().intValue() );
    }

    private static String popup( final Long id )
    {
        return contentAsString( route( fakeRequest( GET, "/tokens/" + id + "/subnetMaskPopup" ) ) );
    }

    private static Result post( final AccessToken token, final String... fields )
    {
        Map<String, String> form = new HashMap<String, String>();
        form.put( "id", String.valueOf( token.getId() ) );
        // Fields pair up by index, so post(token, "name", "x") puts name=x into the form.
        for(int i = 0; i < fields.length; i += 2)
            form.put( fields[i], fields[i + 1] );
        return route( fakeRequest( POST, "/tokens/" + token.getId() + "/ajaxUpdate" ).withFormUrlEncodedBody( form ) );
    }

    private static AccessToken token( final String name, final String subnetMask, final Integer maxUsers )
    {
        AccessToken token = new AccessToken();
        token.name = name;
        token.subnetMask = subnetMask;
        token.maxUsers = maxUsers;
        token.save();
        return token;
    }
}
