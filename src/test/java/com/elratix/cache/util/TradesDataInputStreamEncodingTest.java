/*
 * Builds a TradesDataInputStream by hand, giving it the column order and the column types, queues
 * two trades and sorts them, then reads it byte by byte. The result must match the exact text that
 * the LOAD DATA reads. Unset values, blank text and a zero timestamp each become a bare NULL, and
 * other values are quoted.
 */
package com.elratix.cache.util;

import static org.junit.Assert.assertEquals;

import com.elratix.generated.V1TradeMsg;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The rows that FasterTradeSchemaMapper's LOAD DATA reads: tab-separated, quoted text, NULL for
 * what is unset, blank or a zero time, in the order that sortQueue gives.
 */
public class TradesDataInputStreamEncodingTest {

    @Test
    public void encodesTheSortedQueueAsRows() throws Exception {
        // Keys are column names, and the type names are given in mixed letter case.
        Map<String, String> fieldType = new HashMap<>();
        fieldType.put("TradeId", "VARCHAR");
        fieldType.put("Side", "char");
        fieldType.put("SecurityName", "TEXT");
        fieldType.put("TradeQuantity", "DECIMAL");
        fieldType.put("TradeTimestamp", "DATETIME");
        TradesDataInputStream stream = new TradesDataInputStream();
        // The order of this list is the order of the columns in each row.
        stream.setFields(new ArrayList<>(Arrays.asList("TradeId", "Side", "SecurityName", "TradeQuantity", "TradeTimestamp")));
        stream.setFieldType(fieldType);

        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-05-19 09:01:10").getTime();
        V1TradeMsg nine = new V1TradeMsg();
        nine.setTradeId("9");
        nine.setSide("S");
        // A zero timestamp is expected to encode as NULL rather than a date.
        nine.setTradeTimestamp(0);
        V1TradeMsg ten = new V1TradeMsg();
        ten.setTradeId("10");
        // A side of only spaces is expected to encode as NULL.
        ten.setSide("  ");
        ten.setSecurityName("Bond 2030");
        ten.setTradeQuantity("1000");
        // The extra 999 ms is dropped, because the encoded time has whole seconds.
        ten.setTradeTimestamp(time + 999);
        stream.addTradeMsg(nine);
        stream.addTradeMsg(ten);
        // "9" was queued before "10", but "10" is written first, so the row order comes from
        // sortQueue and not from the order of addTradeMsg calls.
        stream.sortQueue();

        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        // read returns one byte at a time and -1 at the end.
        for (int b = stream.read(); b != -1; b = stream.read()) {
            rows.write(b);
        }
        assertEquals("\"10\"\tNULL\t\"Bond 2030\"\t\"1000\"\t\"2019-05-19 09:01:10\"\n"
                + "\"9\"\t\"S\"\tNULL\tNULL\tNULL\n", rows.toString());
        // Reading drains the queue.
        assertEquals(-1, stream.read());
    }
}
