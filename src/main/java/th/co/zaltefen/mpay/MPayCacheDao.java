/*
 * Keeps a local SQLite cache of service groups, services, the user's favorite services
 * (my_service) and a single rabbit_cache row, and also acts as the schema listener that creates
 * and rebuilds those tables. onOpen must run before any read or write method, because they all use
 * the database handle it stores. Service lists are read by joining service and my_service by
 * column alias, turned into MPayServiceInfo objects, bucketed by group id and attached to the
 * groups read from service_group. Writes that replace several rows run inside one transaction, so
 * a failure rolls back and leaves the earlier rows in place.
 */
package th.co.zaltefen.mpay;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.github.sahasbhop.flog.FLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import th.co.zaltefen.mpay.protocol.model.MPayServiceGroupInfo;
import th.co.zaltefen.mpay.protocol.model.MPayServiceInfo;

public class MPayCacheDao implements  DatabaseManager.SchemaListener
{
    /**
     * Set only by onOpen and null until then. Every method below except onCreate and onUpgrade
     * uses it, so those methods depend on the database having been opened first.
     */
    private SQLiteDatabase db = null;

    /**
     * Values for a cleared cache row: empty strings for the text columns and zero for amount and
     * tx_datetime. The first insert and resetRabbitCache share this, so a fresh row and a reset
     * row are identical.
     */
    private ContentValues buildDefaultValues( )
    {
        ContentValues values = new ContentValues( );
        values.put( "card_id_12", "" );
        values.put( "card_id_13", "" );
        values.put( "iccid", "" );
        values.put( "tran_id", "" );
        values.put( "trace_id", "" );
        values.put( "amount", 0.0F );
        values.put( "tx_datetime", 0L );
        return values;
    }

    /**
     * Builds a table-qualified column reference, e.g. qualify("service", "id") gives service.id.
     * This is needed because both joined tables have id and group_id columns, and an unqualified
     * name would be ambiguous.
     */
    private String qualify( String tableName, String columnName )
    {
        return String.format( "%s.%s", tableName, columnName );
    }

    /**
     * Gives "service.id id" so the joined columns keep their plain names and fromCursor can
     * look them up by name.
     */
    private String qualifyWithAlias( String tableName, String columnName )
    {
        return String.format( "%s.%s %s", tableName, columnName, columnName );
    }

    /**
     * Treats null, empty and whitespace-only strings as blank. For example, "  " trims to length 0
     * and returns false.
     */
    private boolean isNotBlank( String s )
    {
        if ( s == null || s.trim( ).length( ) <= 0 )
        {
            return false;
        }
        return true;
    }

    /**
     * Seeds the one row that getRabbitCache, resetRabbitCache and updateRabbitCache work on. The
     * two update methods have no where clause and never insert, so without this row they change
     * nothing.
     */
    private void insertDefaultCache( SQLiteDatabase db )
    {
        ContentValues values = buildDefaultValues( );
        db.insert( "rabbit_cache", null, values );
    }

    @Override
    public void onOpen( SQLiteDatabase db )
    {
        this.db = db;
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // Any version change drops all four tables and recreates them, whatever the old and new
        // numbers are. Cached services, favorites and the cache row are lost, and a fresh default
        // cache row is seeded afterwards.
        FLog.j( "ENTER" );
        db.execSQL( SqlStatements.dropMyServiceTable );
        db.execSQL( SqlStatements.dropServiceTable );
        db.execSQL( SqlStatements.dropRabbitCacheTable );
        db.execSQL( SqlStatements.dropServiceGroupTable );
        db.execSQL( SqlStatements.createServiceGroupTable );
        db.execSQL( SqlStatements.createServiceTable );
        db.execSQL( SqlStatements.createMyServiceTable );
        db.execSQL( SqlStatements.createRabbitCacheTable );
        insertDefaultCache( db );
        FLog.j( "EXIT" );
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
        FLog.j( "ENTER" );
        // Creates the same four tables as onUpgrade and seeds the default cache row, so later
        // updates have a row to change.
        db.execSQL( SqlStatements.createServiceGroupTable );
        db.execSQL( SqlStatements.createServiceTable );
        db.execSQL( SqlStatements.createMyServiceTable );
        db.execSQL( SqlStatements.createRabbitCacheTable );
        insertDefaultCache( db );
        FLog.j( "EXIT" );
    }

    /**
     * Overwrites every column of every cache row with the defaults and returns how many rows
     * changed, which is 1 with the single seeded row.
     */
    public int resetRabbitCache( )
    {
        ContentValues values = buildDefaultValues( );
        return db.update( "rabbit_cache", values, null, null );
    }

    /**
     * A null group filter means every group that has at least one service is returned, subject
     * only to the showCIMBT filter.
     */
    public List<MPayServiceGroupInfo> getServiceGroups( boolean showCIMBT )
    {
        return queryServiceGroups( null, showCIMBT );
    }

    /**
     * Starts from my_service and left-joins service on both id and group_id, so each favorite
     * yields one row carrying favorite_order. A favorite whose service row is gone still yields a
     * row with null service columns, unless showCIMBT is set, because a null show_cimbt_user never
     * equals 1. There is no ORDER BY, so the rows come back in SQLite's own order.
     */
    public List<MPayServiceInfo> getMyServices( boolean showCIMBT )
    {
        String sql = "select " +
                qualifyWithAlias( "service", "id" ) + ", " +
                qualifyWithAlias( "service", "group_id" ) + ", " +
                qualifyWithAlias( "service", "name_en" ) + ", " +
                qualifyWithAlias( "service", "name_th" ) + ", " +
                qualifyWithAlias( "service", "name_my" ) + ", " +
                qualifyWithAlias( "service", "name_zh_cn" ) + ", " +
                qualifyWithAlias( "service", "service_id" ) + ", " +
                qualifyWithAlias( "service", "service_group" ) + ", " +
                qualifyWithAlias( "service", "url" ) + ", " +
                qualifyWithAlias( "service", "icon" ) + ", " +
                qualifyWithAlias( "service", "item_order" ) + ", " +
                qualifyWithAlias( "service", "show_cimbt_user" ) + ", " +
                qualifyWithAlias( "my_service", "favorite_order" ) +
                " from my_service" +
                " left join service on " +
                qualify( "service", "id" ) + " = " + qualify( "my_service", "id" ) +
                " and " + qualify( "service", "group_id" ) + " = " + qualify( "my_service", "group_id" );
        if ( showCIMBT )
        {
            if ( sql.contains( "where" ) )
            {
                sql += " and (" + qualify( "service", "show_cimbt_user" ) + "= 1)";
            }
            else
            {
                sql += " where " + qualify( "service", "show_cimbt_user" ) + "= 1";
            }
        }
        // fromCursor reads the columns by the plain names that qualifyWithAlias gives them. A null
        // cursor yields an empty list.
        Cursor cursor = db.rawQuery( sql, null );
        List<MPayServiceInfo> myServices = new ArrayList<MPayServiceInfo>( );
        if ( cursor != null )
        {
            while ( cursor.moveToNext( ) )
            {
                MPayServiceInfo serviceInfo = new MPayServiceInfo( );
                serviceInfo.fromCursor( cursor );
                myServices.add( serviceInfo );
            }
            cursor.close( );
        }
        return myServices;
    }

    /**
     * Returns the first row of rabbit_cache, or null when the table is empty.
     */
    public RabbitCache getRabbitCache( )
    {
        Cursor cursor = db.query( "rabbit_cache", null, null, null, null, null, null );
        RabbitCache rabbitCache = null;
        if ( cursor != null )
        {
            if ( cursor.moveToNext( ) )
            {
                rabbitCache = new RabbitCache( );
                rabbitCache.readFromCursor( cursor );
            }
            cursor.close( );
        }
        return rabbitCache;
    }

    /**
     * Starts from service and left-joins my_service, so every stored service is returned, and
     * favorite_order is filled in only for services that are favorites.
     */
    public List<MPayServiceGroupInfo> queryServiceGroups( String serviceGroup, boolean showCIMBT )
    {
        Map<Integer, ArrayList<MPayServiceInfo>> serviceMap = new HashMap<Integer, ArrayList<MPayServiceInfo>>( );
        String sql = "select " +
                qualifyWithAlias( "service", "id" ) + ", " +
                qualifyWithAlias( "service", "group_id" ) + ", " +
                qualifyWithAlias( "service", "name_en" ) + ", " +
                qualifyWithAlias( "service", "name_th" ) + ", " +
                qualifyWithAlias( "service", "name_my" ) + ", " +
                qualifyWithAlias( "service", "name_zh_cn" ) + ", " +
                qualifyWithAlias( "service", "service_id" ) + ", " +
                qualifyWithAlias( "service", "service_group" ) + ", " +
                qualifyWithAlias( "service", "url" ) + ", " +
                qualifyWithAlias( "service", "icon" ) + ", " +
                qualifyWithAlias( "service", "item_order" ) + ", " +
                qualifyWithAlias( "service", "show_cimbt_user" ) + ", " +
                qualifyWithAlias( "my_service", "favorite_order" ) +
                " from service" +
                " left join my_service on " +
                qualify( "service", "id" ) + " = " + qualify( "my_service", "id" ) +
                " and " + qualify( "service", "group_id" ) + " = " + qualify( "my_service", "group_id" );
        String[] selectionArgs = null;
        // A null or blank serviceGroup skips the filter. Otherwise it is a substring match: "bill"
        // becomes the pattern %bill%, which also matches "paybill".
        if ( serviceGroup != null && serviceGroup.trim( ).length( ) > 0 )
        {
            // The group filter is bound as an argument rather than spliced into the SQL
            sql = String.format( "%s where (%s like ?)", sql, qualify( "service", "service_group" ) );
            selectionArgs = new String[] { "%" + serviceGroup + "%" };
        }
        if ( showCIMBT )
        {
            // After the group filter the SQL already has a where clause, so the show_cimbt_user
            // condition is joined with and. Without the filter, a where clause is started instead.
            if ( sql.contains( "where" ) )
            {
                sql += " and (" + qualify( "service", "show_cimbt_user" ) + "= 1)";
            }
            else
            {
                sql += " where " + qualify( "service", "show_cimbt_user" ) + "= 1";
            }
        }
        Cursor serviceCursor = db.rawQuery( sql, selectionArgs );
        if ( serviceCursor != null )
        {
            try
            {
                while ( serviceCursor.moveToNext( ) )
                {
                    MPayServiceInfo serviceInfo = new MPayServiceInfo( );
                    serviceInfo.fromCursor( serviceCursor );
                    // Services are bucketed by group id so that each group below finds its list
                    // with one map lookup. Inside a bucket, the order follows the cursor.
                    int groupId = serviceInfo.getGroupId( );
                    ArrayList<MPayServiceInfo> serviceList;
                    if ( serviceMap.containsKey( groupId ) )
                    {
                        serviceList = serviceMap.get( groupId );
                    }
                    else
                    {
                        serviceList = new ArrayList<MPayServiceInfo>( );
                        serviceMap.put( groupId, serviceList );
                    }
                    serviceList.add( serviceInfo );
                }
            }
            catch ( SQLiteException exp )
            {
                // A query error stops reading, but the services bucketed so far are kept and the
                // groups are still read below.
                FLog.n( "Error: %s", exp.toString( ) );
            }
            finally
            {
                serviceCursor.close( );
            }
        }
        List<MPayServiceGroupInfo> groupList = new ArrayList<MPayServiceGroupInfo>( );
        // The groups come from service_group in that table's own order. A group row with no
        // matching services is dropped, and services whose group_id has no group row are never
        // returned.
        Cursor groupCursor = db.query( "service_group", null, null, null, null, null, null );
        if ( groupCursor != null )
        {
            try
            {
                while ( groupCursor.moveToNext( ) )
                {
                    MPayServiceGroupInfo serviceGroupInfo = new MPayServiceGroupInfo( );
                    serviceGroupInfo.fromCursor( groupCursor );
                    // Only groups that have at least one matching service are returned
                    if ( serviceMap.containsKey( serviceGroupInfo.getGroupId( ) ) )
                    {
                        serviceGroupInfo.setServices( serviceMap.get( serviceGroupInfo.getGroupId( ) ) );
                        groupList.add( serviceGroupInfo );
                    }
                }
            }
            catch ( SQLiteException exp )
            {
                FLog.n( "Error: %s", exp.toString( ) );
            }
            finally
            {
                groupCursor.close( );
            }
        }
        return groupList;
    }

    /**
     * A null or empty list leaves the stored groups and services as they are instead of clearing
     * them.
     */
    public void saveServiceGroups( ArrayList<MPayServiceGroupInfo> info )
    {
        if ( info == null || info.size( ) == 0 )
        {
            return;
        }
        db.beginTransaction( );
        try
        {
            // Both tables are cleared and refilled in one transaction. On any exception
            // setTransactionSuccessful is skipped, so endTransaction rolls back and the old rows
            // survive. my_service is not touched here.
            db.delete( "service_group", null, null );
            db.delete( "service", null, null );
            for ( MPayServiceGroupInfo serviceGroupInfo : info )
            {
                ContentValues values = serviceGroupInfo.toContentValues( );
                db.insert( "service_group", null, values );
                // A group without a service list is still stored, just with no service rows.
                if ( serviceGroupInfo.getServices( ) != null )
                {
                    for ( MPayServiceInfo serviceInfo : serviceGroupInfo.getServices( ) )
                    {
                        values = serviceInfo.toContentValues( );
                        db.insert( "service", null, values );
                    }
                }
            }
            db.setTransactionSuccessful( );
        }
        catch ( Exception exp )
        {
            FLog.n( "Error: %s", exp.toString( ) );
        }
        finally
        {
            db.endTransaction( );
        }
    }

    /**
     * Only non-blank strings and positive numbers are written. A field cannot be cleared back to
     * empty or zero through this method; use resetRabbitCache for that. If every field is blank,
     * nothing is written and 0 is returned.
     */
    public int updateRabbitCache( RabbitCache rabbitCache )
    {
        ContentValues values = new ContentValues( );
        if ( isNotBlank( rabbitCache.getCardId12( ) ) )
        {
            values.put( "card_id_12", rabbitCache.getCardId12( ) );
        }
        if ( isNotBlank( rabbitCache.getCardId13( ) ) )
        {
            values.put( "card_id_13", rabbitCache.getCardId13( ) );
        }
        if ( isNotBlank( rabbitCache.getIccid( ) ) )
        {
            values.put( "iccid", rabbitCache.getIccid( ) );
        }
        if ( isNotBlank( rabbitCache.getTranId( ) ) )
        {
            values.put( "tran_id", rabbitCache.getTranId( ) );
        }
        if ( isNotBlank( rabbitCache.getTraceId( ) ) )
        {
            values.put( "trace_id", rabbitCache.getTraceId( ) );
        }
        if ( rabbitCache.getAmount( ) > 0f )
        {
            values.put( "amount", rabbitCache.getAmount( ) );
        }
        if ( rabbitCache.getTxDatetime( ) > 0 )
        {
            values.put( "tx_datetime", rabbitCache.getTxDatetime( ) );
        }
        if ( values.size( ) == 0 )
        {
            return 0;
        }
        // The update has no where clause and relies on the table holding the single seeded row.
        // The return value is the number of rows changed.
        return db.update( "rabbit_cache", values, null, null );
    }

    /**
     * A favorite_order above 0 inserts the service into my_service, and 0 or less deletes the row
     * that matches its group_id and id. Errors are logged and rolled back, not thrown, so the
     * caller cannot tell whether the change was stored.
     */
    public void setFavorite( MPayServiceInfo service )
    {
        db.beginTransaction( );
        try
        {
            ContentValues values = new ContentValues( );
            values.put( "id", service.getId( ) );
            values.put( "group_id", service.getGroupId( ) );
            values.put( "favorite_order", service.getFavoriteOrder( ) );
            if ( service.getFavoriteOrder( ) > 0 )
            {
                db.insert( "my_service", null, values );
            }
            else
            {
                String whereArgs[] = { String.valueOf( service.getGroupId( ) ), String.valueOf( service.getId( ) ) };
                db.delete( "my_service", "group_id = ? and id = ?", whereArgs );
            }
            db.setTransactionSuccessful( );
        }
        catch ( Exception exp )
        {
            FLog.n( "Error: %s", exp.toString( ) );
        }
        finally
        {
            db.endTransaction( );
        }
    }

    /**
     * Rebuilds my_service from a list of service_id strings, numbering the matches by position.
     * For example, ids A, X, B with X unknown store A with favorite_order 1 and B with 2. Lookup
     * uses all stored services without the show_cimbt_user filter, and a null list clears every
     * favorite.
     */
    void saveMyServiceOrder( List<String> apiMyServices )
    {
        List<MPayServiceInfo> actualMyServices = new ArrayList<MPayServiceInfo>( );
        if ( apiMyServices != null )
        {
            List<MPayServiceGroupInfo> serviceGroups = getServiceGroups( false );
            // Keep only the ids that match a known service, in the given order
            for ( String serviceId : apiMyServices )
            {
                MPayServiceInfo serviceInfo = null;
                for ( MPayServiceGroupInfo serviceGroup : serviceGroups )
                {
                    // The search stops at the first group that holds the id, so a service_id
                    // present in two groups resolves to the earlier group's service.
                    if ( serviceInfo != null )
                    {
                        break;
                    }
                    if ( serviceGroup.getServices( ) != null )
                    {
                        for ( MPayServiceInfo tmpService : serviceGroup.getServices( ) )
                        {
                            if ( serviceId.equals( tmpService.getServiceId( ) ) )
                            {
                                serviceInfo = tmpService;
                                break;
                            }
                        }
                    }
                }
                if ( serviceInfo != null )
                {
                    actualMyServices.add( serviceInfo );
                }
            }
        }
        db.beginTransaction( );
        try
        {
            // The clear and the inserts form one transaction, so a failure rolls back and keeps
            // the previous favorites.
            db.delete( "my_service", null, null );
            for ( int i = 0; i < actualMyServices.size( ); i++ )
            {
                MPayServiceInfo serviceInfo = actualMyServices.get( i );
                ContentValues values = new ContentValues( );
                values.put( "id", serviceInfo.getId( ) );
                values.put( "group_id", serviceInfo.getGroupId( ) );
                values.put( "favorite_order", i + 1 );
                db.insert( "my_service", null, values );
            }
            db.setTransactionSuccessful( );
        }
        catch ( Exception exp )
        {
            FLog.n( "Error: %s", exp.toString( ) );
        }
        finally
        {
            db.endTransaction( );
        }
    }

    /**
     * Stores the given list as the whole favorites table, using each service's own favorite_order
     * rather than renumbering. Returns false only when an SQLiteException is caught, and the
     * rollback then keeps the old favorites; other exceptions are not caught here.
     */
    boolean replaceMyServices( List<MPayServiceInfo> myServices )
    {
        boolean result = true;
        db.beginTransaction( );
        try
        {
            db.delete( "my_service", null, null );
            for ( MPayServiceInfo serviceInfo : myServices )
            {
                ContentValues values = new ContentValues( );
                values.put( "id", serviceInfo.getId( ) );
                values.put( "group_id", serviceInfo.getGroupId( ) );
                values.put( "favorite_order", serviceInfo.getFavoriteOrder( ) );
                db.insert( "my_service", null, values );
            }
            db.setTransactionSuccessful( );
        }
        catch ( SQLiteException exp )
        {
            FLog.n( "Error: %s", exp.toString( ) );
            result = false;
        }
        finally
        {
            db.endTransaction( );
        }
        return result;
    }
}
