-- The tables and columns of the Campaign Manager database that CMDao's queries read.
CREATE TABLE IF NOT EXISTS exchanges (
  id INT PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  enum_value VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS campaign_exchanges (
  campaign_id INT NOT NULL,
  exchange_id INT NOT NULL,
  PRIMARY KEY (campaign_id, exchange_id)
);
CREATE TABLE IF NOT EXISTS data_centers (
  id INT PRIMARY KEY,
  name VARCHAR(64) NOT NULL,
  exchange_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS campaigns (
  id INT PRIMARY KEY,
  sub_account_id INT
);
CREATE TABLE IF NOT EXISTS ad_types (
  id INT PRIMARY KEY,
  name VARCHAR(64) NOT NULL
);
CREATE TABLE IF NOT EXISTS sizes (
  id INT PRIMARY KEY,
  width INT NOT NULL,
  height INT NOT NULL
);
CREATE TABLE IF NOT EXISTS creatives (
  id INT PRIMARY KEY,
  banner_hash VARCHAR(64),
  ad_type_id INT NOT NULL,
  type_size_id INT NOT NULL
);
CREATE TABLE IF NOT EXISTS placements (
  id INT PRIMARY KEY,
  campaign_id INT NOT NULL,
  creative_id INT NOT NULL
);
