-- The trade cache's database, its user and the trades table. Load as the database's root:
--   mysql < src/main/resources/schema.sql
-- Columns are named exactly as V1TradeMsg's fields.
CREATE DATABASE IF NOT EXISTS tradecache;
CREATE USER IF NOT EXISTS 'tradecache'@'localhost' IDENTIFIED BY 'tradecache';
GRANT ALL PRIVILEGES ON tradecache.* TO 'tradecache'@'localhost';

CREATE TABLE IF NOT EXISTS tradecache.trades (
    TradeId        VARCHAR(64)   NOT NULL PRIMARY KEY,
    MsgType        VARCHAR(16),
    SecurityType   VARCHAR(16),
    SecurityID     VARCHAR(64),
    SecurityName   VARCHAR(255),
    Ticker         VARCHAR(64),
    Issuer         VARCHAR(255),
    Side           VARCHAR(8),
    TradeQuantity  DECIMAL(20,4),
    MasterAccount  VARCHAR(64),
    TradeTimestamp DATETIME
);
