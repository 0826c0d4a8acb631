// The messages and services of the trade cache. Field names are looked up by name
// (_Fields.findByName) and match the trades table's column names.
namespace java com.elratix.generated

enum ControlEventTypeEnum {
  START_OF_DAY = 1,
  END_OF_DAY = 2
}

struct ControlMessage {
  1: ControlEventTypeEnum EventType,
  // yyyyMMdd
  2: string BusinessDate
}

struct ProcessMessageResponse {
  1: i64 Uid,
  2: string Status
}

struct FixOrderMsg {}
struct FixExecutionMsg {}
struct V1OrderMsg {}
struct V1ExecutionMsg {}
struct V1TransactionMsg {}

struct V1TradeMsg {
  1: string TradeId,
  2: string MsgType,
  3: string SecurityType,
  4: string SecurityID,
  5: string SecurityName,
  6: string Ticker,
  7: string Issuer,
  8: string Side,
  9: string TradeQuantity,
  10: string MasterAccount,
  // epoch milliseconds
  11: i64 TradeTimestamp
}

struct V1TradeQueryMsg {
  1: i64 StartTime,
  2: i64 StopTime,
  3: i64 TradeTimestamp,
  4: string EntityName,
  5: string QueryTicker,
  6: string QuerySide,
  7: string QuerySecurityID,
  8: string QueryMasterAccount,
  9: string TradeId,
  10: string SecurityID,
  11: string Side,
  12: string MasterAccount
}

service FixLifeCycleEventProcessorService {
  ProcessMessageResponse processOrderMessage(1: i64 uid, 2: FixOrderMsg msg),
  ProcessMessageResponse processExecutionMessage(1: i64 uid, 2: FixExecutionMsg msg),
  ProcessMessageResponse processV1OrderMessage(1: i64 uid, 2: V1OrderMsg msg),
  ProcessMessageResponse processV1ExecutionMessage(1: i64 uid, 2: V1ExecutionMsg msg),
  ProcessMessageResponse processV1TransactionMessage(1: i64 uid, 2: V1TransactionMsg msg),
  ProcessMessageResponse processControlMessage(1: i64 uid, 2: ControlMessage msg),
  ProcessMessageResponse processV1TradeMessage(1: i64 uid, 2: V1TradeMsg msg)
}

service V1TradeQueryService {
  list<V1TradeQueryMsg> queryInsiderTrading(1: i64 uid, 2: V1TradeQueryMsg msg),
  list<V1TradeQueryMsg> queryTradInsiderTrading(1: i64 uid, 2: V1TradeQueryMsg msg),
  list<V1TradeQueryMsg> queryMarkUpDown(1: i64 uid, 2: V1TradeQueryMsg msg),
  list<V1TradeQueryMsg> queryParking(1: i64 uid, 2: V1TradeQueryMsg msg)
}
