/*
 * Queues V1TradeMsg objects and serves them through read() as a byte stream of tab-separated text
 * lines, one per message, each built only when the previous one has been fully read. Callers must
 * set the field list and the field-type map before the first read, and each field's type decides
 * whether its value is written as quoted text, a formatted timestamp or NULL. sortQueue orders the
 * pending messages by TradeId text, and clone copies the queue so two streams can drain it
 * separately.
 */
package com.elratix.cache.util;

import com.elratix.generated.V1TradeMsg;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TradesDataInputStream extends InputStream implements Cloneable {
    private static final Logger logger = LogManager.getLogger(TradesDataInputStream.class);

    static private final String FIELD_ENCLOSER = "\"";
    static private final String FIELD_TERMINATOR = "\t";
    static private final String LINE_TERMINATOR = "\n";
    static private final DateTimeFormatter MYSQL_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    /**
     * Formats TIME-typed fields to whole seconds in the JVM default time zone.
     */
    private DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * A single builder reused for every line; it is emptied before each new line is built.
     */
    private StringBuilder statementString = new StringBuilder(1000);
    private List<V1TradeMsg> listOfDataEvents = new LinkedList<>();
    /**
     * Holds the bytes of the line being served; null means the next read must take the next
     * message from the queue.
     */
    private byte[] currentString;
    private int currentByteIndex = 0;
    private ArrayList<String> fields;
    private Map<String,String> fieldType;

    public void setFields(ArrayList<String> fields) {
        this.fields = fields;
    }

    @Override
    public int read() {
        if (currentString == null) {
            if (listOfDataEvents.size() == 0) {
                return -1;
            }
            // Each message is removed as it is converted, so it is turned into bytes once and
            // cannot be read again.
            currentString = generatePayloadInsertString(listOfDataEvents.remove(0));
            currentByteIndex = 0;
        }

        // Handle the case of an empty input file. This really should not happen.
        // In any case, the empty string should still have the LINE_TERMINATOR.
        if (currentString.length == 0)
            return -1;

        int d = currentString[currentByteIndex];
        currentByteIndex++;
        // Dropping the array after its last byte makes the next call move on to the next message;
        // a 5-byte line serves indexes 0 to 4, and the fifth call sets it to null.
        if (currentByteIndex >= currentString.length) {
            currentString = null;
        }
        return d;
    }

    public static Logger getLogger() {
        return logger;
    }

    public void addTradeMsg(V1TradeMsg payload) {
        listOfDataEvents.add(payload);
    }

    private byte[] generatePayloadInsertString(V1TradeMsg msg) {
        if (statementString.length() > 0) {
            statementString.delete(0, statementString.length());
        }

        // Fields are written in list order with a tab between them and none after the last, so
        // three fields give a\tb\tc\n.
        for (int j = 0; j < fields.size(); j++) {
            String fieldName = fields.get(j);
            if (logger.isDebugEnabled())
                logger.debug("1. Fieldname: " + fieldName);

            Object dataField = msg.getFieldValue(V1TradeMsg._Fields.findByName(fieldName));
            if (logger.isDebugEnabled())
                logger.debug("2. Fieldname value: " + dataField);

            // Every listed field needs an entry in fieldType, because a missing one makes get
            // return null and toUpperCase then throws NullPointerException.
            String upperCaseFieldType = fieldType.get(fieldName).toUpperCase(Locale.ENGLISH);
            if (logger.isDebugEnabled())
                logger.debug("3. Fieldtype value: " + upperCaseFieldType);

            if (dataField != null) {
                // Types ending in CHAR or TEXT, such as VARCHAR, are quoted unless blank, and
                // whitespace-only values become NULL; the cast means these values must be Strings.
                if (upperCaseFieldType.endsWith("CHAR") || upperCaseFieldType.endsWith("TEXT")) {
                    if (!dataField.equals("") && !((String) dataField).trim().equals("") && ((String) dataField).trim().length() != 0) {
                        statementString.append(FIELD_ENCLOSER).append(dataField.toString()).append(FIELD_ENCLOSER);
                    } else {
                        statementString.append("NULL");
                    }
                } else if (upperCaseFieldType.endsWith("TIME")) {
                    // Types ending in TIME, such as DATETIME, read the value as epoch
                    // milliseconds; zero or a negative value becomes NULL, and non-numeric text
                    // throws NumberFormatException.
                    if(Long.parseLong(dataField.toString()) > 0) {
                        Date date = new Date(Long.parseLong(dataField.toString()));
                        statementString.append(FIELD_ENCLOSER).append(format.format(date)).append(FIELD_ENCLOSER);
                    } else {
                        statementString.append("NULL");
                    }
                } else {
                    statementString.append(FIELD_ENCLOSER).append(dataField.toString()).append(FIELD_ENCLOSER);
                }
            } else {
                statementString.append("NULL");
            }
            if (j != (fields.size() - 1)) {
                statementString.append(FIELD_TERMINATOR);
            }
        }
        statementString.append(LINE_TERMINATOR);

        if (logger.isDebugEnabled())
            logger.debug("Successfully executed SQL : " + statementString);
        // The bytes come from the platform default charset.
        return statementString.toString().getBytes();
    }

    public void clearDataEvents() {
        listOfDataEvents.clear();
    }

    public void sortQueue() {
        // The order is text order, so a TradeId of SE-10 sorts before SE-9.
        Collections.sort(listOfDataEvents, new V1TradeMsgComparator());
    }

    public void setFieldType(Map<String,String> fieldType) {
        this.fieldType = fieldType;
    }

    private static class V1TradeMsgComparator implements Comparator<V1TradeMsg> {
        /**
         * compare calls toString on each TradeId, so every queued message needs a non-null TradeId
         * before sortQueue runs.
         */
        private final V1TradeMsg._Fields TRADE_ID_FIELD =  V1TradeMsg._Fields.findByName("TradeId");
        @Override
        public int compare(V1TradeMsg o1, V1TradeMsg o2) {
            return o1.getFieldValue(TRADE_ID_FIELD).toString()
                    .compareTo(o2.getFieldValue(TRADE_ID_FIELD).toString());
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        try {
            // Shallow clone
            TradesDataInputStream obj = (TradesDataInputStream) super.clone();
            // Copy the list so the clone gets its own queue of messages.
            obj.listOfDataEvents = new LinkedList<V1TradeMsg>(listOfDataEvents);
            // The clone still shares statementString, format, fields and fieldType with the
            // original, so both streams build their lines in the same builder.
            return obj;
        } catch (Exception e) {
            logger.error("Failed to clone TradesDataInputStream. listOfDataEvents:" + listOfDataEvents);
            // Rethrow the exception
            throw e;
        }
    }
}
