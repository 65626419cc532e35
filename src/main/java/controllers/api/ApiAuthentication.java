package controllers.api;

import play.Play;
import play.libs.F;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

/**
 * Lets an API request through only when its X-Api-Token header equals the setting api.token. While
 * api.token is not set, every API request is refused.
 */
public class ApiAuthentication
extends Action.Simple
{
    public static final String HEADER_API_TOKEN = "X-Api-Token";

    @Override
    public F.Promise<Result> call( final Http.Context ctx ) throws Throwable
    {
        String apiToken = Play.application().configuration().getString( "api.token" );

        if(apiToken == null || !apiToken.equals( ctx.request().getHeader( HEADER_API_TOKEN ) ))
            return F.Promise.pure( RestApiController.error( Http.Status.UNAUTHORIZED, "Missing or invalid API token." ) );

        return delegate.call( ctx );
    }
}
