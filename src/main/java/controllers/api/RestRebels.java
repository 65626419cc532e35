/*
 * Serves a read-only JSON API over RebelClient records, and every request passes through
 * ApiAuthentication first. list() parses optional paging and filter parameters, builds an Ebean
 * query and turns each row into JSON through serialize(). getById() uses the same serialize() for
 * a single record, and status() returns one count taken from RebelClient. A numeric parameter that
 * does not parse ends the request with a 400 before any query runs.
 */
package controllers.api;

import com.avaje.ebean.ExpressionList;
import com.avaje.ebean.Query;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Calendar;
import java.util.List;

import models.RebelClient;

import play.data.DynamicForm;
import play.db.ebean.Transactional;
import play.libs.Json;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.With;

/**
 * Public REST API for Rebels
 */
@With( ApiAuthentication.class )
public class RestRebels
extends RestApiController
{
    /**
     * Request parameter names read by list(); each one is optional and has a default when absent.
     */
    private static final String PARAM_OFFSET = "offset";
    private static final String PARAM_LIMIT = "limit";
    private static final String PARAM_LAST_ACTIVE_WITHIN_DAYS = "lastActiveWithinDays";
    private static final String PARAM_SHOW_BLOCKED = "showBlocked";

    /**
     * JSON keys shared by serialize(), list() and status(); they are public so other code can use
     * the same names.
     */
    public static final String JSON_KEY_ITEMS = "items";
    public static final String JSON_KEY_ID = "id";
    public static final String JSON_KEY_NAME = "name";
    public static final String JSON_KEY_IP = "ip";
    public static final String JSON_KEY_VERSION = "version";
    public static final String JSON_KEY_JREBEL_CLIENTS_COUNT = "jrebelClientsCount";
    public static final String JSON_KEY_BLOCKED = "blocked";

    /**
     * Returns {"items":[...]} with one serialized object per matching client, and an empty array
     * when nothing matches; the block below binds the parameters and parses them in order.
     */
    @Transactional
    public static Result list()
    {
        DynamicForm params = new DynamicForm().bindFromRequest();

        int offset = 0;
        Integer limit = null;
        Integer lastActiveWithinDays = null;
        boolean showBlocked = false;

        // A non-numeric value such as "abc" returns 400 "Malformed offset."; negative numbers
        // parse and are passed on unchecked.
        if(params.get( PARAM_OFFSET ) != null)
            try
            {
                offset = Integer.valueOf( params.get( PARAM_OFFSET ) );
            }
            catch (NumberFormatException e)
            {
                return error( Http.Status.BAD_REQUEST, "Malformed offset." );
            }

        if(params.get( PARAM_LIMIT ) != null)
            try
            {
                limit = Integer.valueOf( params.get( PARAM_LIMIT ) );
            }
            catch (NumberFormatException e)
            {
                return error( Http.Status.BAD_REQUEST, "Malformed limit." );
            }

        if(params.get( PARAM_LAST_ACTIVE_WITHIN_DAYS ) != null)
            try
            {
                lastActiveWithinDays = Integer.valueOf( params.get( PARAM_LAST_ACTIVE_WITHIN_DAYS ) );
            }
            catch (NumberFormatException e)
            {
                return error( Http.Status.BAD_REQUEST, "Malformed value for argument '"+PARAM_LAST_ACTIVE_WITHIN_DAYS+"'." );
            }

        // Boolean.parseBoolean gives true only for "true" in any letter case, so values like "yes"
        // or "1" leave blocked clients hidden.
        if(params.get( PARAM_SHOW_BLOCKED ) != null)
            showBlocked = Boolean.parseBoolean( params.get( PARAM_SHOW_BLOCKED ) );

        //
        // Fetch all applicable RebelClient objects
        //

        ExpressionList<RebelClient> rebelsExpressionList = RebelClient.find.where();

        if(lastActiveWithinDays != null)
        {
            // Cutoff is now minus N days at the same time of day; with lastActiveWithinDays=7, ge
            // keeps clients whose lastActiveAt falls within the last week, and 0 keeps only those
            // active from this moment on.
            Calendar lastActiveAt = Calendar.getInstance();
            lastActiveAt.add( Calendar.DATE, -1 * lastActiveWithinDays );

            rebelsExpressionList = rebelsExpressionList.ge( "lastActiveAt", lastActiveAt.getTime() );
        }

        // unless otherwise instructed, strip all blocked clients away
        if(!showBlocked)
            rebelsExpressionList.eq( "rebelUser.isActive", true );

        // setFirstRow turns the expression list into a Query, and offset 0 starts at the first
        // row.
        Query<RebelClient> query = rebelsExpressionList.setFirstRow( offset );

        // A given limit caps the rows returned; with no limit and offset 0 the query stays
        // uncapped.
        if(limit != null)
            query = query.setMaxRows( limit );
        else if(offset > 0)
            // Ebean writes an offset without a row cap as "limit 0", which returns no rows
            query = query.setMaxRows( Integer.MAX_VALUE );

        List<RebelClient> rebels = query.findList();

        //
        // Build JSON response object
        //

        ObjectNode result = Json.newObject();
        // putArray attaches the new array to result before returning it, so items added afterwards
        // appear in the response.
        ArrayNode items = result.putArray( JSON_KEY_ITEMS );

        for(RebelClient rebel : rebels)
            items.add( serialize( rebel ) );

        return ok( result );
    }

    /**
     * Reports a single count under the clients-count key; no parameters are read.
     */
    public static Result status()
    {
        ObjectNode result = Json.newObject();
        result.put( JSON_KEY_JREBEL_CLIENTS_COUNT, RebelClient.getUniqueRebelsCount() );

        return ok( result );
    }

    /**
     * Answers 404 with a message when no RebelClient has this id, and otherwise the same object
     * shape as one list() item.
     */
    public static Result getById( final Long id )
    {
        RebelClient rebel = RebelClient.find.byId( id );

        if(rebel == null)
            return error( Http.Status.NOT_FOUND, "RebelClient not found." );

        return ok( serialize( rebel ) );
    }

    //
    // PRIVATE
    //

    private static JsonNode serialize( final RebelClient jrebelClient )
    {
        // blocked is the inverse of the owning RebelUser's isActive flag, so each client passed in
        // must have a rebel user; name comes from getUsername().
        ObjectNode
                node = Json.newObject();

        node.put( JSON_KEY_ID, jrebelClient.getId() );
        node.put( JSON_KEY_NAME, jrebelClient.getUsername() );
        node.put( JSON_KEY_IP, jrebelClient.getIp() );
        node.put( JSON_KEY_BLOCKED, !jrebelClient.getRebelUser().getIsActive() );
        node.put( JSON_KEY_VERSION, jrebelClient.getVersion() );

        return node;
    }

}
