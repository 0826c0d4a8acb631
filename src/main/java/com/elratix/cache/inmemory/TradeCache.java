/*
 * Keeps an in-memory store of trades read from a database and answers filtered lookups over it. A
 * start-of-day control message triggers a full reload: the cache is cleared, the query is run for
 * a date window ending on the business date, and each row becomes both a full trade message and a
 * query message. Query messages are kept in a flat list and indexed by issuer and by ticker, and
 * the lookup methods scan one index bucket within a time window. addTradeToCache appends single
 * trades to the same structures between reloads. The setters and init must run before doProcess,
 * since they supply the query, the field list and the JDBC template.
 */
package com.elratix.cache.inmemory;

import com.elratix.cache.persistence.MessagePersistence;
import com.elratix.generated.ControlEventTypeEnum;
import com.elratix.generated.ControlMessage;
import com.elratix.generated.V1TradeMsg;
import com.elratix.generated.V1TradeQueryMsg;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * This class is used to store only trades into cache,
 * From data feeds with specified configuration trades are taken into memory
 * For Ex. Fields like Security ID, Issuer , Ticker etc
 */
public class TradeCache implements MessagePersistence {

	/**
	 * Length of the load window in calendar days, counted back from the business date; zero makes
	 * the start and end the same day.
	 */
	private int numberOfDays;

	/**
	 * Query text with two positional parameters, bound to the start and end dates in that order;
	 * on load each '*' in it is replaced by the cached field list, and the result is stored back
	 * here.
	 */
	private String SQL;

	/**
	 * Static, so every instance shares this list and a reload on any instance clears it for all;
	 * holds the full trade messages in load order.
	 */
	private static List<V1TradeMsg> tradesList = new ArrayList<V1TradeMsg>();

	private DataSource dataSource;

	private JdbcTemplate jdbcTemplate;

	private static final Logger logger = LogManager.getLogger(TradeCache.class);

	/**
	 * Parses the business date and formats the window start; both bound dates use this yyyyMMdd
	 * form.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

    /**
     * Used only to render the query window in log lines.
     */
    private DateFormat displayFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * Same trades as tradesList but as query messages, in the same order; getAllTrades returns it
	 * as-is, so callers see later changes.
	 */
	private List<V1TradeQueryMsg> v1TradeQueryMsgList = new ArrayList<V1TradeQueryMsg>();
	// Map with Key as Entity Name and value as set of V1TradeQueryMsg
	private Map<String, HashSet<V1TradeQueryMsg>> tradesBasedOnIssuer = new HashMap<String, HashSet<V1TradeQueryMsg>>();

	// Map with Key as Ticker and value as set of V1TradeQueryMsg
	private Map<String, HashSet<V1TradeQueryMsg>> tradesBasedOnTicker = new HashMap<String, HashSet<V1TradeQueryMsg>>();

	/**
	 * Column names to select and cache; addTradeToCache matches against it after upper-casing the
	 * column name, so entries must be upper case for that path.
	 */
	private List<String> fieldsToBeCached;
	
	
	
	/**
	 * @param fieldsToBeCached the fieldsToBeCached to set
	 */
	public void setFieldsToBeCached(List<String> fieldsToBeCached) {
		this.fieldsToBeCached = fieldsToBeCached;
	}



	/**
	 * Builds the JDBC template from the data source, so setDataSource must be called first and
	 * this must run before any load.
	 */
	public void init() throws Exception {
		jdbcTemplate = new JdbcTemplate(dataSource);
	}

	/**
	 * Loads only on a START_OF_DAY control message; anything else is logged and ignored, and the
	 * cache is left unchanged. All failures after these checks are caught and printed, so a failed
	 * query leaves the cache cleared or partly filled.
	 */
	@Override
	public void doProcess(Object msg) {
		try {
			logger.debug("TradeCache :: doProcess() :: Starts.. :: Msg=" + msg);

			if (msg == null || !(msg instanceof ControlMessage)) {
				logger.error("TradeCache :: doProcess() :: Message is null or Not Control Message");
				return;
			}

			if (!((ControlMessage) msg).getEventType().equals(ControlEventTypeEnum.START_OF_DAY)) {
				logger.error("TradeCache :: doProcess() :: Message event type is not Start Of Day");
				return;
			}
			String endDate = ((ControlMessage) msg).getBusinessDate();

			Date end = null;
			try {
				// A date that does not parse as yyyyMMdd ends the call before anything is cleared.
				end = this.dateFormat.parse(endDate);
			} catch (ParseException e) {
				logger.error("TradeCache :: doProcess() :: Error while parsing Business Date : "+endDate, e);
				return;
			}

			Calendar endCal = GregorianCalendar.getInstance();
			endCal.setTime(end);

			Calendar startCal = GregorianCalendar.getInstance();
			startCal.setTime(end);
			// Example: with numberOfDays 5 the start date is five calendar days before the
			// business date; Calendar handles month and year roll-over.
			startCal.add(Calendar.DATE, (-1) * this.numberOfDays);

			String startDate = this.dateFormat.format(startCal.getTime());
			
			// Clearing happens before the query, so readers see an empty cache until rows are
			// added again.
			tradesList.clear();
			v1TradeQueryMsgList.clear();
			tradesBasedOnIssuer.clear();
			tradesBasedOnTicker.clear();
			logger.debug("TradeCache :: doProcess() :: Loading Cache for Start Date: " + startDate 
					+ " and End Date: " + endDate);

			String commaSeparatedFields = fieldsToBeCached.stream().collect(Collectors.joining(","));
			// Because the replaced text is written back, a later load reuses the query with the
			// field list already in place.
			this.SQL = this.SQL.replace("*",commaSeparatedFields);

			SqlRowSet rowSet =  jdbcTemplate.queryForRowSet(this.SQL, 
					new Object[] { startDate, endDate });
			while (rowSet.next()) {
				V1TradeMsg v1TradeMsg = new V1TradeMsg();
				V1TradeQueryMsg v1TradeQueryMsg = new V1TradeQueryMsg();
				
				// Columns are mapped by name, and columns with no matching message field are
				// skipped. The conversion is chosen by the suffix of the SQL type name: TIME types
				// become epoch milliseconds, CHAR and TEXT stay strings, DECIMAL becomes the
				// string form of a double (for example 12.5 becomes "12.5"), and everything else
				// is read as a long.
				for (int i=1;i<=rowSet.getMetaData().getColumnCount();i++) {
					String columnName = rowSet.getMetaData().getColumnName(i);
					V1TradeMsg._Fields thField = V1TradeMsg._Fields.findByName(columnName);
					if(thField!=null) {
						String columnType = rowSet.getMetaData().getColumnTypeName(i).toUpperCase();
						
						if(columnType.endsWith("TIME")) {
							// A null time value leaves the field unset and, through continue,
							// skips the debug log for that column.
							if(rowSet.getDate(i)==null)
								continue;
							else
								v1TradeMsg.setFieldValue(thField, rowSet.getDate(i).getTime());
						} else if(columnType.endsWith("CHAR") || columnType.endsWith("TEXT")) {
							v1TradeMsg.setFieldValue(thField, rowSet.getString(i));
						} else if(columnType.endsWith("DECIMAL")) {
							v1TradeMsg.setFieldValue(thField, String.valueOf(rowSet.getDouble(i)));
						} else {
							v1TradeMsg.setFieldValue(thField, rowSet.getLong(i));
						}
						logger.debug(rowSet.getMetaData().getColumnName(i)+" : "+rowSet.getString(i));
					}
				}
				// Same mapping as above, applied to the query message, so both views of the row
				// carry the same values where field names match.
				for (int i=1;i<=rowSet.getMetaData().getColumnCount();i++) {
					String columnName = rowSet.getMetaData().getColumnName(i);
					V1TradeQueryMsg._Fields thField = V1TradeQueryMsg._Fields.findByName(columnName);
					if(thField!=null) {
						String columnType = rowSet.getMetaData().getColumnTypeName(i).toUpperCase();
						
						if(columnType.endsWith("TIME")) {
							if(rowSet.getDate(i)==null)
								continue;
							else
								v1TradeQueryMsg.setFieldValue(thField, rowSet.getDate(i).getTime());
						} else if(columnType.endsWith("CHAR") || columnType.endsWith("TEXT")) {
							v1TradeQueryMsg.setFieldValue(thField, rowSet.getString(i));
						} else if(columnType.endsWith("DECIMAL")) {
							v1TradeQueryMsg.setFieldValue(thField, String.valueOf(rowSet.getDouble(i)));
						} else {
							v1TradeQueryMsg.setFieldValue(thField, rowSet.getLong(i));
						}
					}
				}
				
				v1TradeQueryMsgList.add(v1TradeQueryMsg);

				tradesList.add(v1TradeMsg);

				// HashMap accepts a null key, so trades without an issuer are grouped under null.
				// The set collapses query messages that are equal, while the list above keeps
				// every row.
				if (tradesBasedOnIssuer.containsKey(v1TradeMsg.getIssuer())) {
					tradesBasedOnIssuer.get(v1TradeMsg.getIssuer()).add(v1TradeQueryMsg);
				}else {
					HashSet<V1TradeQueryMsg> tradesSet =  new HashSet<V1TradeQueryMsg>();
					tradesSet.add(v1TradeQueryMsg);
					tradesBasedOnIssuer.put(v1TradeMsg.getIssuer(),tradesSet);
				}

				if (tradesBasedOnTicker.containsKey(v1TradeMsg.getTicker())) {
					tradesBasedOnTicker.get(v1TradeMsg.getTicker()).add(v1TradeQueryMsg);
				}else {
					HashSet<V1TradeQueryMsg> tradesSet =  new HashSet<V1TradeQueryMsg>();
					tradesSet.add(v1TradeQueryMsg);
					tradesBasedOnTicker.put(v1TradeMsg.getTicker(),tradesSet);
				}
			}

			logger.info(tradesList.size() + " Trades taken into memory between Date " + startDate + " and " + endDate);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void setSQL(String SQL) {
		this.SQL = SQL;
	}

	public void setNumberOfDays(int numberOfDays) {
		this.numberOfDays = numberOfDays;
	}

	public static List<V1TradeMsg> getTradesList() {
		return tradesList;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Returns query messages for one issuer whose trade timestamp lies in (startTime, stopTime]:
	 * for a window of 1000 to 2000, a trade at 1000 is excluded and one at 2000 is included. An
	 * unknown issuer gives an empty list; an empty index logs an error and also gives an empty
	 * list.
	 */
	public List<V1TradeQueryMsg> getTradesByEntity(long startTime, long stopTime, String entityName) {
		List<V1TradeQueryMsg> list = new ArrayList<V1TradeQueryMsg>();
		logger.debug("Inside getTradesByEntity()");
		logger.debug("tradesBasedOnIssuer: " +tradesBasedOnIssuer);
		if (null !=  tradesBasedOnIssuer && !tradesBasedOnIssuer.isEmpty()) {
			logger.debug("entityName: " + entityName);
			logger.debug("tradesBasedOnIssuer.containsKey(entityName): " + tradesBasedOnIssuer.containsKey(entityName));
			logger.debug("startTime: " + startTime);
			logger.debug("stopTime: " + stopTime);
			if (tradesBasedOnIssuer.containsKey(entityName)) {
				for (V1TradeQueryMsg v1TradeMsg : tradesBasedOnIssuer.get(entityName)) {
					if (v1TradeMsg.getTradeTimestamp() > startTime && v1TradeMsg.getTradeTimestamp() <= stopTime) {
						list.add(v1TradeMsg);
					}
				}
			}
			logger.debug("list.size(): " + list.size());
			logger.info(list.size() + " Trades is sent by getTradesByEntity " 
					+ "entityName : "+entityName+" between Date "
			+ (this.displayFormat.format(new Date(startTime))) + " and "
			+ (this.displayFormat.format(new Date(stopTime))));
			return list;
		}
		
		logger.error("TradeCache :: getTradesByEntity() :: "
				+ "TradesBasedOnIssuer cache is null or empty");
		return list;
	}

	/**
	 * Same window rule over the ticker index, also requiring an exact, case-sensitive match on
	 * side.
	 */
	public List<V1TradeQueryMsg> getTradesByTicker(long startTime, long stopTime, String ticker,String side) {
		List<V1TradeQueryMsg> list = new ArrayList<V1TradeQueryMsg>();
		
		if (null !=  tradesBasedOnTicker && !tradesBasedOnTicker.isEmpty()) {
			if(tradesBasedOnTicker.containsKey(ticker)) {
				for (V1TradeQueryMsg v1TradeMsg : tradesBasedOnTicker.get(ticker)) {
					if (v1TradeMsg.getTradeTimestamp() > startTime && v1TradeMsg.getTradeTimestamp() <= stopTime 
							&& v1TradeMsg.getSide().equals(side)) {
						list.add(v1TradeMsg);
					}
				}
			}
			logger.info(list.size() + " Trades is sent by getTradesByTicker " 
					+ "ticker : "+ticker+" side : "+side+" between Date "
			+ (this.displayFormat.format(new Date(startTime))) + " and "
			+ (this.displayFormat.format(new Date(stopTime))));
			return list;
		}
		
		logger.error("TradeCache :: getTradesByTicker() :: "
				+ "TradesBasedOnTicker cache is null or empty");
		return list;
	}

	/**
	 * Adds a security ID filter to the ticker lookup; security IDs are compared ignoring case, but
	 * side is not.
	 */
	public List<V1TradeQueryMsg> getTradesByTickerAndSymbol(long startTime, long stopTime, String ticker,String side, String securityID) {
		List<V1TradeQueryMsg> list = new ArrayList<V1TradeQueryMsg>();

		if (null !=  tradesBasedOnTicker && !tradesBasedOnTicker.isEmpty()) {
			if(tradesBasedOnTicker.containsKey(ticker)) {
				for (V1TradeQueryMsg v1TradeMsg : tradesBasedOnTicker.get(ticker)) {
					if (v1TradeMsg.getTradeTimestamp() > startTime && v1TradeMsg.getTradeTimestamp() <= stopTime && v1TradeMsg.getSide().equals(side) 
							&& v1TradeMsg.getSecurityID().equalsIgnoreCase(securityID)) {
						list.add(v1TradeMsg);
					}
				}
			}
			logger.info(list.size() + " Trades is sent by getTradesByTickerAndSymbol " 
					+ "ticker : "+ticker+" side : "+side+" securityID : "+securityID+" between Date "
			+ (this.displayFormat.format(new Date(startTime))) + " and "
			+ (this.displayFormat.format(new Date(stopTime))));
			return list;
		}

		logger.error("TradeCache :: getTradesByTickerAndSymbol() :: "
				+ "TradesBasedOnTicker cache is null or empty");
		return list;
	}

	/**
	 * Ticker lookup filtered by the window and a case-insensitive security ID; a null or blank
	 * master account turns off the account filter, otherwise the account must match exactly.
	 */
	public List<V1TradeQueryMsg> getTradInsiderTrading(long startTime, long stopTime, String ticker, String masterAccount,
			String securityID) {
		List<V1TradeQueryMsg> list = new ArrayList<V1TradeQueryMsg>();
		
		logger.debug("Inside getTradInsiderTrading()");
		logger.debug("tradesBasedOnTicker: " +tradesBasedOnTicker);
		if (null !=  tradesBasedOnTicker && !tradesBasedOnTicker.isEmpty()) {
			if(tradesBasedOnTicker.containsKey(ticker)) {
				for (V1TradeQueryMsg v1TradeMsg : tradesBasedOnTicker.get(ticker)) {
					if (masterAccount == null || masterAccount.trim().length() == 0) {
						logger.debug("v1TradeMsg.getTradeTimestamp(): " + v1TradeMsg.getTradeTimestamp());
						logger.debug("startTime: " + startTime + " stopTime: " +stopTime + "v1TradeMsg.getSecurityID(): " + v1TradeMsg.getSecurityID() + " securityID: " + securityID);
						if (v1TradeMsg.getTradeTimestamp() > startTime && 
								v1TradeMsg.getTradeTimestamp() <= stopTime && v1TradeMsg.getSecurityID().equalsIgnoreCase(securityID)) {
							list.add(v1TradeMsg);
						}
					} else {
						if (v1TradeMsg.getTradeTimestamp() > startTime && v1TradeMsg.getTradeTimestamp() <= stopTime 
								&& masterAccount.equals(v1TradeMsg.getMasterAccount()) 
								&& v1TradeMsg.getSecurityID().equalsIgnoreCase(securityID)) {
							list.add(v1TradeMsg);
						}
					}
				}
			}
			logger.info(list.size() + " Trades is sent by getTradInsiderTrading " 
					+ "ticker : "+ticker+" masterAccount : "+masterAccount+" securityID : "+securityID+" between Date "
			+ (this.displayFormat.format(new Date(startTime))) + " and "
			+ (this.displayFormat.format(new Date(stopTime))));
			return list;
		}

		logger.error("TradeCache :: getTradInsiderTrading() :: "
				+ "TradesBasedOnTicker cache is null or empty");
		return list;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<V1TradeQueryMsg> getAllTrades() {
		return v1TradeQueryMsgList;
	}

	/**
	 * Adds one trade between loads without clearing anything. The column map supplies the names to
	 * copy and their type names; a type name is only checked for being non-empty, and values are
	 * copied from msg unchanged rather than converted. Columns not in fieldsToBeCached, without a
	 * matching field, or with a null value are skipped.
	 */
	public void addTradeToCache(V1TradeMsg msg, Map<String, String> columnDetails) {
		logger.debug("TradeCache :: addTradeToCache() :: Starts.. :: Msg=" + msg);
		if (msg == null || !(msg instanceof V1TradeMsg)) {
			logger.error("TradeCache :: addTradeToCache() :: Message is null or Not V1TradeMsg");
			return ;
		}
		
		if (columnDetails == null || columnDetails.size() == 0) {
			logger.error("TradeCache :: addTradeToCache() :: Column details are null or empty");
			return ;
		}
		
		V1TradeMsg v1TradeMsg = new V1TradeMsg();
        V1TradeQueryMsg v1TradeQueryMsg = new V1TradeQueryMsg();
        
		for (String columnName : columnDetails.keySet()) {
			if(fieldsToBeCached.contains(columnName.toUpperCase())) {
				V1TradeMsg._Fields tradeMsgField = V1TradeMsg._Fields.findByName(columnName);
				String columnType = columnDetails.get(columnName);
				Object fieldValue = tradeMsgField == null ? null : msg.getFieldValue(tradeMsgField);

				if (tradeMsgField != null && fieldValue != null) {
					if (StringUtils.isEmpty(columnType)) {
						logger.error("TradeCache :: addTradeToCache() :: "
								+ "ColumnTypeName is empty for Column [" + columnName
								+ "] in Column Details");
					} else {
						v1TradeMsg.setFieldValue(tradeMsgField, msg.getFieldValue(tradeMsgField));
					}
				}

				V1TradeQueryMsg._Fields queryMsgField = V1TradeQueryMsg._Fields.findByName(columnName);
				if (queryMsgField != null && fieldValue != null) {
					if (StringUtils.isEmpty(columnType)) {
						logger.error("TradeCache :: addTradeToCache() :: "
								+ "ColumnTypeName is empty for Column [" + columnName
								+ "] in Column Details");
					} else {
						v1TradeQueryMsg.setFieldValue(queryMsgField, fieldValue);
					}
				}
				logger.debug(columnName+" : "+fieldValue);
			}
		}
		
		// Added to the flat lists and both indexes in the same way as a loaded row, so lookups see
		// the trade immediately.
		v1TradeQueryMsgList.add(v1TradeQueryMsg);
		tradesList.add(v1TradeMsg);
		
		if (tradesBasedOnIssuer.containsKey(v1TradeMsg.getIssuer())) {
			tradesBasedOnIssuer.get(v1TradeMsg.getIssuer()).add(v1TradeQueryMsg);
		}else {
			HashSet<V1TradeQueryMsg> tradesSet =  new HashSet<V1TradeQueryMsg>();
			tradesSet.add(v1TradeQueryMsg);
			tradesBasedOnIssuer.put(v1TradeMsg.getIssuer(),tradesSet);
		}
		
		if (tradesBasedOnTicker.containsKey(v1TradeMsg.getTicker())) {
			tradesBasedOnTicker.get(v1TradeMsg.getTicker()).add(v1TradeQueryMsg);
		}else {
			HashSet<V1TradeQueryMsg> tradesSet =  new HashSet<V1TradeQueryMsg>();
			tradesSet.add(v1TradeQueryMsg);
			tradesBasedOnTicker.put(v1TradeMsg.getTicker(),tradesSet);
		}
		logger.debug("After adding new trade [" + v1TradeMsg.getTradeId() + "] trade cache size is: " + tradesList.size());
	}
}
