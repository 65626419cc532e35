/*
 * Play controller for editing an AccessToken's name and restrictions. subnetMaskPopup renders the
 * edit form, and ajaxUpdate validates and stores what that form posts. Both look the token up by
 * id and answer 404 when it is missing.
 */
package controllers;

import java.util.regex.Pattern;

import models.AccessToken;

import play.data.DynamicForm;
import play.data.Form;
import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Result;

public class AccessTokens
extends Controller
{
    /** An IPv4 address range such as 192.168.1.1/18. */
    private static final Pattern SUBNET_MASK = Pattern.compile( "((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)/(3[0-2]|[12]?\\d)" );

    public static Result subnetMaskPopup( final Long id )
    {
        AccessToken token = AccessToken.find.byId( id );

        if(token == null)
            return notFound( "AccessToken not found." );

        return ok( views.html.tokens.subnetMaskPopup.render( token ) );
    }

    /**
     * The POST of the popup's form. A restriction whose field is absent is switched off. A malformed
     * field answers 400 with {"field": "message"}, and nothing is saved.
     */
    public static Result ajaxUpdate( final Long id )
    {
        AccessToken token = AccessToken.find.byId( id );

        if(token == null)
            return notFound( "AccessToken not found." );

        DynamicForm form = Form.form().bindFromRequest();
        String subnetMask = form.get( "subnetMask" );
        Integer maxUsers = null;

        // Both checks run before any setter, so a rejection leaves the stored token unchanged.
        // matches() requires the whole string to fit the pattern, so an octet of 300 fails because
        // it matches none of the octet alternatives.
        if(subnetMask != null && !SUBNET_MASK.matcher( subnetMask ).matches())
            return badRequest( Json.newObject().put( "subnetMask", "Enter an IP address range such as 192.168.1.1/18." ) );

        if(form.get( "maxUsers" ) != null)
            try
            {
                maxUsers = Integer.valueOf( form.get( "maxUsers" ) );
            }
            catch (NumberFormatException e)
            {
                return badRequest( Json.newObject().put( "maxUsers", "Enter a whole number of users." ) );
            }

        // An absent field yields null, which clears that restriction; an absent name likewise
        // clears the name.
        token.setName( form.get( "name" ) );
        token.setSubnetMask( subnetMask );
        token.setMaxUsers( maxUsers );
        token.save();

        return ok();
    }
}
