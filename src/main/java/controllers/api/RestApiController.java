package controllers.api;

import com.fasterxml.jackson.databind.node.ObjectNode;

import play.libs.Json;
import play.mvc.Controller;
import play.mvc.Result;

/**
 * Base of the REST API controllers.
 */
public class RestApiController
extends Controller
{
    /**
     * Answers the given status with the JSON object {"error": message}.
     */
    public static Result error( final int status, final String message )
    {
        ObjectNode result = Json.newObject();
        result.put( "error", message );

        return status( status, result );
    }
}
