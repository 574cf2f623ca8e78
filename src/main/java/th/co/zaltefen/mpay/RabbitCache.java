/*
 * Holds one row of rabbit_cache: two card id strings, an iccid, transaction and trace ids, an
 * amount and a transaction time. readFromCursor fills it from a cursor row. MPayCacheDao reads the
 * getters when writing the object back, skipping blank strings and non-positive numbers.
 */
package th.co.zaltefen.mpay;

import android.database.Cursor;

public class RabbitCache
{
    private String cardId12;
    private String cardId13;
    private String iccid;
    private String traceId;
    private String tranId;
    /**
     * Read with getFloat; a value of 0 or below counts as unset when MPayCacheDao writes the cache
     * back.
     */
    private float amount;
    /**
     * A value of 0 or below counts as unset when written back, matching the default row's 0.
     */
    private long txDatetime;

    public float getAmount( )
    {
        return amount;
    }

    public String getCardId12( )
    {
        return cardId12;
    }

    public String getCardId13( )
    {
        return cardId13;
    }

    public long getTxDatetime( )
    {
        return txDatetime;
    }

    public String getIccid( )
    {
        return iccid;
    }

    public String getTraceId( )
    {
        return traceId;
    }

    public String getTranId( )
    {
        return tranId;
    }

    /**
     * Reads the cursor's current row, so the caller must have moved onto a row first. Each column
     * is looked up by name, so the query must include all seven columns.
     */
    public void readFromCursor( Cursor cursor )
    {
        cardId12 = cursor.getString( cursor.getColumnIndex( "card_id_12" ) );
        cardId13 = cursor.getString( cursor.getColumnIndex( "card_id_13" ) );
        iccid = cursor.getString( cursor.getColumnIndex( "iccid" ) );
        tranId = cursor.getString( cursor.getColumnIndex( "tran_id" ) );
        traceId = cursor.getString( cursor.getColumnIndex( "trace_id" ) );
        amount = cursor.getFloat( cursor.getColumnIndex( "amount" ) );
        txDatetime = cursor.getLong( cursor.getColumnIndex( "tx_datetime" ) );
    }

    public void setAmount( float amount )
    {
        this.amount = amount;
    }

    public void setCardId12( String cardId12 )
    {
        this.cardId12 = cardId12;
    }

    public void setCardId13( String cardId13 )
    {
        this.cardId13 = cardId13;
    }

    public void setTxDatetime( long txDatetime )
    {
        this.txDatetime = txDatetime;
    }

    public void setIccid( String iccid )
    {
        this.iccid = iccid;
    }

    public void setTraceId( String traceId )
    {
        this.traceId = traceId;
    }

    public void setTranId( String tranId )
    {
        this.tranId = tranId;
    }
}
