package controllers;

import com.talnolio.ls.enums.RebelClientState;

import models.RebelClient;
import models.RebelClientConfirmation;

import play.mvc.Controller;
import play.mvc.Result;

public class RebelUsers
extends Controller
{
    /**
     * The link of the confirmation mail: the client of the token becomes ACTIVE, so that its next
     * first reserve request takes the seat.
     */
    public static Result activateRebelClient( final String token )
    {
        RebelClientConfirmation confirmation = RebelClientConfirmation.find.where().eq( "confirmationToken", token ).findUnique();

        if(confirmation == null)
            return notFound( "Unknown confirmation token." );

        RebelClient rebelClient = confirmation.getRebelClient();
        rebelClient.updateState( RebelClientState.ACTIVE );

        return ok( "The client " + rebelClient.getInstallationGuid() + " is confirmed: it takes the seat on its next request." );
    }
}
