/*
 * Builds two trade messages that differ only in Side, queues them, then sorts and clones the
 * stream. It then sets a three-field layout and reads one byte with debug logging on. No output is
 * checked, so the test passes as long as building the first line throws nothing.
 */
package com.elratix.cache.util;

import com.elratix.generated.V1TradeMsg;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Logger;
import org.junit.Before;
import org.junit.Test;

public class TradesDataInputStreamTest {

    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private TradesDataInputStream inputStream;
    private ArrayList<String> fields;
    private Map<String,String> fieldType;

    @Before
    public void setUp() throws Exception {
        this.fields = new ArrayList<String>();
        fields.add("Side");
        fields.add("TradeTimestamp");
        fields.add("SecurityName");
        // TradeTimestamp is typed DATETIME so it takes the epoch-milliseconds path, while the
        // other two fields are quoted as CHAR text.
        this.fieldType = new HashMap<String, String>();
        fieldType.put("Side", "CHAR");
        fieldType.put("TradeTimestamp", "DATETIME");
        fieldType.put("SecurityName", "CHAR");
    }

    private V1TradeMsg getInputMessage() {
        V1TradeMsg input = new V1TradeMsg();
        input.setSecurityType("FI");
        input.setTradeId("SE-4402");
        input.setMsgType("D");
        input.setSide("B");
        input.setTradeQuantity("1000");
        input.setTicker("TICKER_X");
        input.setSecurityID("ES00000123X3");

        try {
            // The time is parsed in the default zone, and the stream formats it back in that same
            // zone, so the line shows 2019-05-19 09:01:10.
            Date date = format.parse("2019-05-19 09:01:10");
            long milliseconds = date.getTime();
            input.setTradeTimestamp(milliseconds);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return input;
    }

    @Test
    public void testReadTradesDataInputStream() throws Exception {
        // The cast to the log4j core Logger allows the level to be set, which turns on the debug
        // branches in line building.
        Logger l = (Logger)TradesDataInputStream.getLogger();
        l.setLevel(Level.DEBUG);
        V1TradeMsg input = getInputMessage();
        V1TradeMsg input2 = getInputMessage();
        input2.setSide("S");

        inputStream = new TradesDataInputStream();
        inputStream.addTradeMsg(input);
        inputStream.addTradeMsg(input2);

        // Both messages share TradeId SE-4402, and Collections.sort is stable, so input stays
        // ahead of input2.
        inputStream.sortQueue();
        inputStream.clone();

        // Fields and types are set only after sorting and cloning, because lines are built only
        // when read is called.
        inputStream.setFields(fields);
        inputStream.setFieldType(fieldType);
        // The first read builds the whole line for input; Side B is non-blank CHAR, so the byte
        // returned is the opening quote, 34.
        inputStream.read();
    }
}
